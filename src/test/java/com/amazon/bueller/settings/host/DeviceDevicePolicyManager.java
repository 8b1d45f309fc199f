package com.amazon.bueller.settings.host;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The host's part of the device's policy service, beside what Robolectric's shadow does: the
 * platform's own call that activates an admin without asking the user. Named in
 * robolectric.properties.
 */
@Implements(DevicePolicyManager.class)
public class DeviceDevicePolicyManager extends ShadowDevicePolicyManager {
    @Implementation
    protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
        setActiveAdmin(admin);
    }
}
