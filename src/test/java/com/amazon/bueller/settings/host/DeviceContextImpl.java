/*
 * Intercepts getSystemService on every context and answers three names (the audio-video settings
 * manager, the ethernet manager and a wrapped notification manager) with objects it builds on
 * first request. It caches them per application context, so each one is built once per application
 * and every later request gets the same instance. Any other name goes to Robolectric's own shadow
 * and is not cached here.
 */
package com.amazon.bueller.settings.host;

import android.app.NotificationManager;
import android.content.Context;
import android.net.eth.TIEthernetManager;

import com.amazon.device.notification.AmazonNotificationManager;
import com.amazon.device.settings.DeviceAudioVideoSettingsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part of the device: the system services that the device's platform registers and this
 * host lacks, handed out by getSystemService under the device's names. Each application (each test)
 * gets its own. Named in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DeviceContextImpl extends ShadowContextImpl {
    /**
     * Weak keys let a finished test's application, with its services, be collected; a plain map
     * would keep them all alive.
     */
    private static final Map<Context, Map<String, Object>> sServices = new WeakHashMap<Context, Map<String, Object>>();

    /**
     * Robolectric injects the context this shadow stands for; it may be an activity or service
     * context, not only the application.
     */
    @RealObject
    private Context mRealContext;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        // Every context is mapped to its application, so an activity and the application share one
        // instance of each service.
        Context app = mRealContext.getApplicationContext();
        // Both maps are unsynchronized collections, and getSystemService may be called from
        // background threads, so all lookups and inserts happen under this one lock.
        synchronized (sServices) {
            Map<String, Object> services = sServices.get(app);
            if (services == null) {
                services = new HashMap<String, Object>();
                sServices.put(app, services);
            }
            Object service = services.get(name);
            if (service == null) {
                if ("amazon_audio_video".equals(name)) {
                    service = new DeviceAudioVideoSettingsManager(app.getContentResolver());
                } else if ("ethernet".equals(name)) {
                    service = new TIEthernetManager(app);
                } else if (Context.NOTIFICATION_SERVICE.equals(name)) {
                    // The wrapper is built around the base shadow's notification manager, so
                    // notifications still reach Robolectric's recording of them.
                    service = new AmazonNotificationManager((NotificationManager) super.getSystemService(name));
                } else {
                    // Returning here skips the put below, so names not handled above are never
                    // stored in this cache.
                    return super.getSystemService(name);
                }
                // Caching keeps state between calls: the network test writes an ethernet
                // configuration through the screen and reads it back from the same
                // TIEthernetManager instance.
                services.put(name, service);
            }
            return service;
        }
    }
}
