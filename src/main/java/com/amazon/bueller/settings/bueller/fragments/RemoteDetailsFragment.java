/*
 * Shows one paired device's battery state, firmware version, serial and, optionally, its address,
 * along with unpair and update controls. The flags passed to newInstance are read back in
 * onActivityCreated, after the views are looked up. update() fills every view from the current
 * Device and runs on each onResume and each setDevice call, doing nothing until both an activity
 * and a device exist. The other setters only store values, so they take effect at the next update.
 * confirmUnpair and showError change what update shows, and the next update hides the confirmation
 * text again.
 */
package com.amazon.bueller.settings.bueller.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.bueller.launcher.ui.view.IconTextView;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.Utils;
import com.amazon.bueller.settings.bueller.bluetooth.Device;

/**
 * Displays details about the remote like Battery level and firmware/serial.
 */
public class RemoteDetailsFragment extends Fragment {

    /**
     * Tag used for the debug-level check and for the log line in update().
     */
    private final static String TAG = RemoteDetailsFragment.class.getSimpleName();
    private TextView mBattery;
    private TextView mVersion;
    private TextView mVersionTitle;
    private TextView mSerial;
    private TextView mSerialTitle;
    private Device mDevice;
    private IconTextView mUnpair;
    private TextView mUnpairConfirm;
    private IconTextView mUpdate;
    /**
     * Both flags stay false unless arguments were supplied through newInstance.
     */
    private boolean mShowMacAddress;
    private boolean mReadOnly;
    private static final String SHOW_MAC_ADDRESS_EXTRA = "show_mac_address";
    private static final String READ_ONLY_EXTRA = "read_only";

    private TextView mMacAddress;

    /**
     * When true, update() hides the unpair control.
     */
    private boolean mSingleDevice;
    /**
     * A value of zero means update() leaves the view's current text in place; the same holds for
     * the next field.
     */
    private int mUpdateResId;
    private int mUnpairConfirmResId;

    /**
     * The flags go into the arguments Bundle, which the framework keeps when the fragment is
     * recreated, and onActivityCreated reads them back.
     */
    public static RemoteDetailsFragment newInstance(boolean showMacAddress, boolean readOnly) {
        RemoteDetailsFragment f = new RemoteDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_MAC_ADDRESS_EXTRA, showMacAddress);
        bundle.putBoolean(READ_ONLY_EXTRA, readOnly);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.remote_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view is the one returned by onCreateView, so every lookup below finds its views in
        // that layout.
        final View view = getView();

        mBattery = (TextView) view.findViewById(R.id.remote_battery);
        mVersion = (TextView) view.findViewById(R.id.remote_version);
        mVersionTitle = (TextView) view.findViewById(R.id.remote_version_title);
        mSerial = (TextView) view.findViewById(R.id.remote_serial);
        mSerialTitle = (TextView) view.findViewById(R.id.remote_serial_title);
        mUnpair = (IconTextView) view.findViewById(R.id.remote_unpair);
        mMacAddress = (TextView) view.findViewById(R.id.remote_mac_address);
        mUnpairConfirm = (TextView) view.findViewById(R.id.remote_unpair_confirm);
        mUpdate = (IconTextView) view.findViewById(R.id.remote_update);
        Bundle arguments = getArguments();
        // Arguments are null when the fragment was created through its constructor instead of
        // newInstance, and then both features stay off.
        if (arguments != null) {
            mShowMacAddress = arguments.getBoolean(SHOW_MAC_ADDRESS_EXTRA, false);
            mReadOnly =  arguments.getBoolean(READ_ONLY_EXTRA, false);
        } else {
            mShowMacAddress = false;
            mReadOnly = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes from mDevice, which may have changed while the fragment was paused.
        update();
    }

    /**
     * If this runs before an activity is attached, update() returns early and onResume fills the
     * views later.
     */
    public void setDevice(Device device) {
        mDevice = device;
        update();
    }

    /**
     * Like the two string setters below, this only stores the value, which update() applies on its
     * next run.
     */
    public void setSingleDevice(boolean b) {
        mSingleDevice = b;
    }

    public void setUpdateString(int updateResId) {
        mUpdateResId = updateResId;
    }

    public void setUnpairString(int resId) {
        mUnpairConfirmResId = resId;
    }

    /**
     * update() runs first because it hides the confirmation text; the swap below must come after
     * it, or it would be undone.
     */
    public void confirmUnpair() {
        this.update();
        mUnpair.setVisibility(View.GONE);
        mUnpairConfirm.setVisibility(View.VISIBLE);
        mUpdate.setVisibility(View.GONE);
    }

    private void update() {
        // getString and the view lookups need an attached activity, and every field read below
        // needs a device.
        if (getActivity() == null || mDevice == null) {
            return;
        }
        if (mUnpairConfirmResId != 0) {
            mUnpairConfirm.setText(mUnpairConfirmResId);
        }
        if (mUpdateResId != 0) {
            mUpdate.setText(mUpdateResId);
        }
        boolean devSync = mDevice.versionSynced;
        boolean devOnline = mDevice.online;
        int devVersion = mDevice.version;

        // Update the battery level
        if (!devOnline) {
            mBattery.setText(R.string.remote_battery_offline);
        } else if (mDevice.type == Device.TYPE_GAMEPAD) {
            // No battery level is shown for this device type, only that it is online.
            mBattery.setText(R.string.remote_battery_online);
        } else {
            // Above BATTERY_LOW is good. At or below it, it is bad only once the version has
            // synced, otherwise pending. For example, battery 0 before sync shows pending.
            mBattery.setText(mDevice.battery > Device.BATTERY_LOW ? R.string.remote_battery_good
                    : devSync ? R.string.remote_battery_bad : R.string.remote_pending);
        }

        // Update the firmware version
        if (mDevice.type == Device.TYPE_GAMEPAD) {
            // This device type shows no firmware version or serial.
            mVersion.setVisibility(View.GONE);
            mSerial.setVisibility(View.GONE);
        } else {
            this.mVersion.setVisibility(View.VISIBLE);
            // The serial row appears only when the device reports hasDSN.
            this.mSerial.setVisibility(mDevice.hasDSN ? View.VISIBLE : View.GONE);
            String fw;
            String serial;
            // Known values are shown when the device is synced, offline, or has a sync error; only
            // an online, unsynced device without an error gets placeholders.
            if (devSync || !devOnline || mDevice.versionSyncError != null) {
                // No further info is expected, so show what is known.
                fw = getString(R.string.remote_unknown);
                serial = fw;

                // A version of 0 counts as unknown, so an offline device with version 0 shows the
                // unknown string, while version 12 shows "12".
                if (devVersion != 0) {
                    fw = Integer.toString(devVersion);
                }

                if(mDevice.serial != null) {
                    serial = mDevice.serial;
                }

            } else {
                // We're waiting for info to update, so just display placeholders.
                fw = getString(R.string.remote_pending);
                serial = fw;
            }

            mVersion.setText(fw);
            mSerial.setText(serial);
        }

        // Each title copies its value's visibility, so a hidden value never leaves a label behind.
        mVersionTitle.setVisibility(mVersion.getVisibility());
        mSerialTitle.setVisibility(mSerial.getVisibility());

        String address = mDevice.address;

        // When the flag is false, these views are not touched here.
        if (mShowMacAddress) {
            final View macAddressTitle = getView().findViewById(R.id.remote_mac_address_title);
            macAddressTitle.setVisibility(View.VISIBLE);
            mMacAddress.setText(address);
            mMacAddress.setVisibility(View.VISIBLE);
        }

        // Unpair is hidden in single-device or read-only mode.
        mUnpair.setVisibility(!mSingleDevice && !mReadOnly? View.VISIBLE : View.GONE);
        // Clears any confirmation or error text left by confirmUnpair or showError.
        mUnpairConfirm.setVisibility(View.GONE);
        // The message is built only when debug logging is enabled, and the address is masked
        // before it is logged.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            boolean devUpdate = mDevice.update;
            Log.d(TAG, "update() [" + Utils.maskMACAddress(address) + "]"
                    + " devVersion = " + devVersion + " devUpdate = "
                    + devUpdate + " devOnline = " + devOnline + " devSync = "
                    + devSync + " readOnly = " + mReadOnly);
        }

        // The update control needs both write access and a device that reports itself as
        // updateable.
        mUpdate.setVisibility(!mReadOnly && mDevice.isUpdateable() ? View.VISIBLE : View.GONE);
    }

    /**
     * The confirmation text view is reused to show the error in place of the unpair control, and
     * the visibility of the update control is left as it is.
     */
    public void showError(int string) {
        mUnpairConfirm.setVisibility(View.VISIBLE);
        mUnpairConfirm.setText(string);
        mUnpair.setVisibility(View.GONE);
    }
}
