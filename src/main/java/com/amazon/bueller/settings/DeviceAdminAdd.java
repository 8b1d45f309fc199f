/*
 * Handles the add-device-admin intent without any user prompt, but only for one white-listed
 * package. The intent must request silent activation and must not carry the new-task flag. Both
 * the calling package and the package owning the admin receiver must match the white-list. When
 * every check passes, the receiver becomes an active admin and the activity result reports whether
 * activation took effect. The activity finishes in every case.
 */
package com.amazon.bueller.settings;

import android.app.Activity;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.amazon.bueller.UnhandledException;
import com.amazon.policy.AmazonPolicyManager;

/**
 * Stub activity that allow Amazon developed apps to silently handle
 * the {@link DevicePolicyManager#ACTION_ADD_DEVICE_ADMIN} intent.
 */
public class DeviceAdminAdd extends Activity
{
    DeviceAdminInfo mDeviceAdmin;
    DevicePolicyManager mDPM;

    static final String TAG = DeviceAdminAdd.class.getSimpleName();

    /**
     * Both the caller and the admin receiver's package are compared against this single name.
     */
    static final String PACKAGE_WHITE_LIST = "com.amazon.parentalcontrols";

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        try
        {
            super.onCreate(savedInstance);

            // Each rejected check only logs and returns. The finally block still finishes the
            // activity, and the result stays at the Activity default of RESULT_CANCELED.
            if (!DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(getIntent().getAction())) {
                Log.w(TAG, "onCreate: Action not supported ");
                return;
            }

            if (!getIntent().getBooleanExtra(AmazonPolicyManager.EXTRA_SILENT_ACTIVATION, false)) {
                Log.w(TAG, "onCreate: Only silent activation supported");
                return;
            }
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                Log.w(TAG, "onCreate: Cannot start ADD_DEVICE_ADMIN as a new task");
                return;
            }
            // getCallingPackage reports a caller only when the activity was started for a result,
            // so any other launch gives null and fails this check.
            if (!PACKAGE_WHITE_LIST.equals(getCallingPackage())) {
                Log.w(TAG, "onCreate: calling package not in white-list " + getCallingPackage());
                return;
            }

            ComponentName cn = (ComponentName)getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            if (cn == null) {
                Log.w(TAG, "onCreate: No component specified");
                return;
            }

            // An unknown component makes getReceiverInfo throw NameNotFoundException, which the
            // Throwable handler below catches. GET_META_DATA supplies the receiver meta-data that
            // DeviceAdminInfo parses.
            ActivityInfo ai = getPackageManager().getReceiverInfo(cn , PackageManager.GET_META_DATA);
            if (!PACKAGE_WHITE_LIST.equals(ai.packageName)) {
                Log.w(TAG, "onCreate: activation component not in white-list " + ai.packageName);
                return;
            }

            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = ai;
            // The DeviceAdminInfo constructor throws if the receiver's device-admin meta-data is
            // missing or invalid, which also ends in the catch block.
            mDeviceAdmin = new DeviceAdminInfo(this, ri);

            mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            ComponentName admin = mDeviceAdmin.getComponent();
            if (Log.isLoggable(TAG, Log.DEBUG))
            {
                Log.d(TAG, "onCreate: Silently activating the admin " + ai);
            }
            // The false argument asks for a fresh activation rather than a refresh. The result is
            // then read back with isAdminActive instead of being assumed.
            mDPM.setActiveAdmin(admin, false);
            setResult(mDPM.isAdminActive(admin) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }
        catch(Throwable t)
        {
            // Any failure is reported here, and finish still runs afterwards.
            UnhandledException.onException(TAG, t);
        }
        finally
        {
            finish();
        }
    }
}
