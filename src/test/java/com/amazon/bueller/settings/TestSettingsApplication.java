package com.amazon.bueller.settings;

import android.Manifest;
import android.app.admin.DeviceAdminReceiver;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.amazon.device.controllermanager.ControllerProvider;
import com.amazon.tv.music.MusicTermsProvider;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The application as the host starts it (Robolectric takes this class in place of
 * SettingsApplication): the content providers that other parts of the device serve are put in
 * place first. They run in this process here, so it holds the permission that the controller
 * service sends its broadcasts with. The parental-controls application is installed with its
 * device admin, whose policies are the host's resource xml/parental_controls_admin.
 */
public class TestSettingsApplication extends SettingsApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(ControllerProvider.class, ControllerProvider.AUTHORITY);
        Robolectric.setupContentProvider(MusicTermsProvider.class, MusicTermsProvider.AUTHORITY);
        Shadows.shadowOf(this).grantPermissions("com.amazon.device.permission.SEND_BLUETOOTH_STATUS");
        installParentalControls();
        super.onCreate();
    }

    private void installParentalControls() {
        PackageInfo parental = new PackageInfo();
        parental.packageName = "com.amazon.parentalcontrols";
        parental.applicationInfo = new ApplicationInfo();
        parental.applicationInfo.packageName = parental.packageName;
        ActivityInfo admin = new ActivityInfo();
        admin.packageName = parental.packageName;
        admin.name = parental.packageName + ".Admin";
        admin.applicationInfo = parental.applicationInfo;
        admin.permission = Manifest.permission.BIND_DEVICE_ADMIN;
        admin.metaData = new Bundle();
        admin.metaData.putInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA,
                getResources().getIdentifier("parental_controls_admin", "xml", getPackageName()));
        parental.receivers = new ActivityInfo[] { admin };
        Shadows.shadowOf(getPackageManager()).installPackage(parental);
        ShadowPackageManager.resources.put(parental.packageName, getResources());
    }
}
