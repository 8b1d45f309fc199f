package com.amazon.bueller.settings;

import com.amazon.device.controllermanager.ControllerProvider;

import org.robolectric.Robolectric;

/**
 * The application as the host starts it (Robolectric takes this class in place of
 * SettingsApplication): the content providers that other parts of the device serve are put in
 * place first.
 */
public class TestSettingsApplication extends SettingsApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ControllerProvider.class, ControllerProvider.AUTHORITY);
        super.onCreate();
    }
}
