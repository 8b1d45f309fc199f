package com.amazon.bueller.settings;

import com.amazon.device.controllermanager.ControllerProvider;
import com.amazon.tv.music.MusicTermsProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The application as the host starts it (Robolectric takes this class in place of
 * SettingsApplication): the content providers that other parts of the device serve are put in
 * place first. They run in this process here, so it holds the permission that the controller
 * service sends its broadcasts with.
 */
public class TestSettingsApplication extends SettingsApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ControllerProvider.class, ControllerProvider.AUTHORITY);
        Robolectric.setupContentProvider(MusicTermsProvider.class, MusicTermsProvider.AUTHORITY);
        Shadows.shadowOf(this).grantPermissions("com.amazon.device.permission.SEND_BLUETOOTH_STATUS");
        super.onCreate();
    }
}
