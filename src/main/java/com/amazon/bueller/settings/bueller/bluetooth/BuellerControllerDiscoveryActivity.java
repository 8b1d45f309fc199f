/*
 * Lists discoverable controllers of one device type, read from the controller content provider,
 * beside a progress pane, and pairs the device the user clicks. Each finished load rebuilds the
 * preference screen from the cursor, re-adds the cancel entry, refreshes the pane and restarts the
 * loader, so the list keeps polling until the activity pauses, the user clicks a device, or the
 * time limit passes. Clicking a device stops the loader and hands the device to
 * BuellerControllerPairing. Its onPairingFinished callback either finishes the activity on
 * success, or posts a failure notification and resumes discovery. Subclasses supply the device
 * type and all pane strings.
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

import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.fragments.SimpleProgressFragment;
import com.amazon.device.notification.AmazonNotification;
import com.amazon.device.notification.AmazonNotificationManager;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * This is the activity that pairs bluetooth devices.
 *
 */
public abstract class BuellerControllerDiscoveryActivity extends DoublePaneSettingsActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, IPairingListener {
    /**
     * Discovery time limit of 300000 ms (five minutes), measured from mStartTime by checkTimeout.
     */
    private static final int MAX_ACTIVITY_TIME_MS = 300000;
    private static final int LOADER_DISCOVERY = 1;
    private static final int NOTIFICATION_ID = 1;
    private static final String KEY_CANCEL = "cancel";

    /**
     * Set from the cursor row count on each load; refreshDetailsPane uses it to pick the pane
     * description.
     */
    protected boolean mDevicesFound;
    protected final SimpleProgressFragment mProgressFragment = new SimpleProgressFragment();

    /**
     * Reset in onResume and again when a pairing attempt starts, so each of these restarts the
     * time limit.
     */
    private long mStartTime;

    private final Uri mBase = Uri.parse("content://com.amazon.device.controller.provider/device");
    /**
     * Built in onCreate as mBase/discovered/<device type>; for example, type 4 gives
     * .../device/discovered/4.
     */
    private Uri mDiscoverUri;

    protected abstract int getNoNameTextId();
    protected abstract int getPairingMessage();
    protected abstract int getSearchingTitleId();
    protected abstract int getSearchTextId();
    protected abstract int getSearchTextFoundId();
    protected abstract int getCancelPairingTextId();
    protected abstract int getDeviceType();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives the list a cancel entry before the first load arrives; each load's removeAll drops
        // it, and onLoadFinished adds it back.
        addCancel();

        mDiscoverUri = mBase.buildUpon().appendPath("discovered")
                .appendPath(Integer.toString(getDeviceType())).build();

        // Show the progress fragment in the details pane.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, mProgressFragment);
        ft.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Destroying the loader ends the polling chain that onLoadFinished keeps restarting.
        getLoaderManager().destroyLoader(LOADER_DISCOVERY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        mStartTime = System.currentTimeMillis();
        // After the destroy in onPause, this creates a fresh loader through onCreateLoader.
        getLoaderManager().initLoader(LOADER_DISCOVERY, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
        case LOADER_DISCOVERY:
            loader = new CursorLoader(this, mDiscoverUri, null, null, null, null);
            break;
        }
        // Returns null for any id other than LOADER_DISCOVERY.
        return loader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case LOADER_DISCOVERY:
            // Check for timeout before adding new prefs.
            if (!checkTimeout()) {
                PreferenceScreen screen = getPreferenceScreen();
                // Clearing everything, including the cancel entry, keeps the screen a mirror of
                // the latest cursor with no duplicate entries.
                screen.removeAll();
                mDevicesFound = data.getCount() > 0;

                while (data.moveToNext()) {
                    Device device = new Device(data, getString(getNoNameTextId()));
                    BluetoothDevicePreference pref = new BluetoothDevicePreference(this);
                    pref.setTitle(device.name);
                    pref.setDevice(device);
                    onPreferenceAdded(pref);
                    screen.addPreference(pref);
                }

                // Added after the device entries, so cancel appears below them.
                addCancel();
                refreshDetailsPane();
                // Forces a new query each time, turning discovery into a poll that runs until a
                // timeout, onPause or a device click destroys the loader.
                getLoaderManager().restartLoader(LOADER_DISCOVERY, null, this);
            }
            break;
        }
    }

    /**
     * Add the cancel option to the pair list.
     */
    private void addCancel() {
        Preference cancelPref = new Preference(this);
        cancelPref.setKey(KEY_CANCEL);
        cancelPref.setTitle(R.string.pair_searching_cancel);
        cancelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BuellerControllerDiscoveryActivity.this.finish();
                return true;
            }
        });

        onPreferenceAdded(cancelPref);
        getPreferenceScreen().addPreference(cancelPref);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleIconId() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleTextId() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.fragment_pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_controllers_discovery;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void refreshDetailsPane() {
        int mesgId;

        mProgressFragment.setTitle(getSearchingTitleId());

        if (mDevicesFound) {
            Preference sel = getSelectedPreference();
            // Devices found with a device selected shows the found text; devices found with
            // nothing or cancel selected shows the cancel-pairing text; none found shows the
            // search text.
            if (sel != null && !KEY_CANCEL.equals(sel.getKey())) {
                mesgId = getSearchTextFoundId();
            } else {
                mesgId = getCancelPairingTextId();
            }
        } else {
            mesgId = getSearchTextId();
        }

        mProgressFragment.setDescription(mesgId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = true;

        if (preference instanceof BluetoothDevicePreference) {
            // Stops polling so the list is not rebuilt during the attempt; discovery restarts only
            // from onPairingFinished on failure.
            getLoaderManager().destroyLoader(LOADER_DISCOVERY);
            BluetoothDevicePreference btpref = (BluetoothDevicePreference)preference;
            BuellerControllerPairing pairing = new BuellerControllerPairing(btpref.getDevice(), this, this);
            // Restart the timer so the user gets the full time again after a pairing attempt.
            mStartTime = System.currentTimeMillis();
            pairing.start();

            // Locks the list on the chosen device until onPairingFinished re-enables navigation
            // after a failure.
            PreferenceNavigationHelper.disableNavigation(preferenceScreen, btpref);
            mProgressFragment.setTitle(getPairingMessage());
            mProgressFragment.setDescription("");

            playNavSound();
        } else {
            result = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPairingFinished(boolean success, Device device) {
        // Ignores results that arrive after the activity has begun finishing, for example after a
        // timeout or a cancel.
        if (!isFinishing()) {
            if (success) {
                finish();
            } else {
                AmazonNotification.Builder builder = new AmazonNotification.Builder(
                        getApplicationContext());
                builder.setContentTitle(getString(R.string.pairing_failed_title));
                builder.setContentText(String.format(getString(R.string.pairing_failed_message),
                        device.name));
                builder.setType(2);

                // Only remotes and thunder controllers get a small icon; other types are sent
                // without one.
                switch (device.type) {
                case Device.TYPE_HURLEY:
                    builder.setSmallIcon(R.drawable.hurley_115);
                    break;
                case Device.TYPE_THUNDER:
                    builder.setSmallIcon(R.drawable.thunder_115);
                    break;
                default:
                    break;
                }

                AmazonNotificationManager notificationManager = (AmazonNotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
                PreferenceNavigationHelper.enableNavigation(getPreferenceScreen());
                refreshDetailsPane();
                // Recreates the loader destroyed at click time; the limit counts from the click,
                // because mStartTime was reset then.
                getLoaderManager().initLoader(LOADER_DISCOVERY, null, this);
            }
        }
    }

    /**
     * Check if number of minutes has passed since scanning of bluetooth devices was started. If so,
     * finish this activity.
     *
     * @return true if timed out, false otherwise.
     */
    private boolean checkTimeout() {
        // Example: mStartTime 1,000,000 and now 1,300,000 give 300000, which is not below the
        // limit, so this reports a timeout. The isFinishing guard keeps finish from being called
        // twice, and true is still returned.
        boolean timedOut = (System.currentTimeMillis() - mStartTime >= MAX_ACTIVITY_TIME_MS);
        if (timedOut && !isFinishing()) {
            finish();
        }

        return timedOut;
    }
}
