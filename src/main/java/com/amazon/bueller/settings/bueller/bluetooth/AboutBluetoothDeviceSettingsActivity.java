/*
 * Shows the devices reported by a controller content provider as a list of preferences, with
 * details of the selected one in a second pane. Each resume restarts a CursorLoader on the device
 * URI. When its cursor arrives, onLoadFinished clears the screen and adds one
 * BluetoothDevicePreference per row. refreshDetailsPane then passes the selected preference's
 * Device to a single shared RemoteDetailsFragment, and the row count is kept so the fragment can
 * show a single-device layout.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.fragments.RemoteDetailsFragment;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * This is the activity to display information about bluetooth devices.
 */
public class AboutBluetoothDeviceSettingsActivity extends DoublePaneSettingsActivity
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String BASE_URI = "content://com.amazon.device.controller.provider/device";

    // Loader ids
    private static final int LOADER_PAIRED = 1;

    /**
     * Row count from the last non-null cursor; a null cursor leaves the previous value in place.
     */
    private int mDeviceCount;

    private final Uri mDevicesUri = Uri.parse(BASE_URI);

    /**
     * One fragment instance is reused for every selection; each refresh updates it and replaces
     * the container with it.
     */
    private final RemoteDetailsFragment mDescriptionFragment = RemoteDetailsFragment.newInstance(true, true);

    @Override
    protected int getTitleIconId() {
        return R.drawable.hurley_35;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.about_pane_controllers_title;
    }

    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.fragment_pane;
    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.about_bluetooth_settings_preferences;
    }

    @Override
    protected void refreshDetailsPane() {
        Preference preference = getSelectedPreference();
        if (preference != null) {

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // onLoadFinished removes every other preference and adds only
            // BluetoothDevicePreference items.
            BluetoothDevicePreference btpref = (BluetoothDevicePreference) preference;
            Device dev = btpref.getDevice();
            // Tells the fragment whether exactly one device is listed; a count of 1 gives true and
            // any other count gives false.
            mDescriptionFragment.setSingleDevice(mDeviceCount == 1);
            mDescriptionFragment.setDevice(dev);

            ft.replace(R.id.fragment_container, mDescriptionFragment);
            ft.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        getRemoteInfo();
    }

    private void getRemoteInfo() {
        // restartLoader drops any previous cursor and queries the provider again, so the list
        // shows its current rows after each resume.
        getLoaderManager().restartLoader(LOADER_PAIRED, null, this);
        // The load is asynchronous, so this refresh uses whatever preference is selected from the
        // previous list; the new rows appear only when onLoadFinished runs.
        refreshDetailsPane();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        switch (id) {

            case LOADER_PAIRED:
                loader = new CursorLoader(this, mDevicesUri, null, null, null, null);
                break;
            default:
                // Any id other than LOADER_PAIRED gets no loader.
                loader = null;
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            switch (loader.getId()) {
                case LOADER_PAIRED:
                    // Clear all existing preferences in the screen
                    PreferenceScreen root = getPreferenceScreen();
                    // Removing index 0 until the screen is empty clears the whole list, including
                    // any preferences inflated from the XML resource.
                    while (root.getPreferenceCount() > 0) {
                        root.removePreference(root.getPreference(0));
                    }

                    // Add new preference entries based on Loader data
                    if (data != null) {
                        mDeviceCount = data.getCount();
                        while (data.moveToNext()) {
                            Device device = new Device(data);

                            BluetoothDevicePreference pref = new BluetoothDevicePreference(this);
                            pref.setTitle(device.name);
                            // Using the cursor position as the order keeps the provider's row
                            // order, so rows 0, 1 and 2 are listed top to bottom.
                            pref.setOrder(data.getPosition());
                            pref.setDevice(device);
                            onPreferenceAdded(pref);

                            getPreferenceScreen().addPreference(pref);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "onLoadFinished: unknown cursor id " + loader.getId());
                    break;
            }
        } catch (Throwable t) {
            // Errors while building the list are reported instead of crashing the activity.
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Centre presses are consumed here so selecting a device opens nothing; other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // ignore selection events
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
