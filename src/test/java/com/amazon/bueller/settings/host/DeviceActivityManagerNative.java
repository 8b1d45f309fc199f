/*
 * Stands in for the activity manager's static getDefault with a dynamic proxy of IActivityManager
 * whose handler chooses by method name. Reads of the configuration copy the application's resource
 * configuration, and updates set the JVM default locale and then apply the new configuration to
 * those resources. Every other method answers a neutral value for its return type. No state is
 * held here: each call looks up the current application, so each test sees its own resources.
 */
package com.amazon.bueller.settings.host;

import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.content.res.Configuration;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of the device's activity manager service: the system configuration, read with
 * getConfiguration and changed with updateConfiguration (the locale becomes the default one).
 * Its other calls do nothing. Named in robolectric.properties.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class DeviceActivityManagerNative {
    @Implementation
    protected static IActivityManager getDefault() {
        // Each getDefault call builds a new proxy, but all proxies share the application's
        // resources as their only state, so they behave alike.
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] { IActivityManager.class }, (proxy, method, args) -> {
                    // The application is looked up on every call, not captured once, so a proxy
                    // kept past one test still acts on the current application.
                    Application app = RuntimeEnvironment.getApplication();
                    switch (method.getName()) {
                        case "getConfiguration":
                            // A copy is returned, so a caller that edits it changes nothing until
                            // it passes it back through updateConfiguration.
                            return new Configuration(app.getResources().getConfiguration());
                        case "updateConfiguration":
                            Configuration config = (Configuration) args[0];
                            // The default locale is set before the resources are updated, so code
                            // that formats with Locale.getDefault matches the new configuration.
                            Locale.setDefault(config.getLocales().get(0));
                            app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
                            return true;
                        default:
                            Class<?> type = method.getReturnType();
                            // A proxy must not return null for a primitive result, so boolean
                            // methods get false, other primitives get 0, and void or object
                            // methods get null.
                            return type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
                    }
                });
    }
}
