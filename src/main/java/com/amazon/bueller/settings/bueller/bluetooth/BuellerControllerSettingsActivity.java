package com.amazon.bueller.settings.bueller.bluetooth;

import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.MutableInt;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.fragments.RemoteDetailsFragment;
import com.amazon.bueller.settings.bueller.fragments.SimpleProgressFragment;
import com.amazon.bueller.settings.bueller.fragments.SimpleTextFragment;
import com.amazon.device.settings.DoublePaneSettingsActivity;

import java.util.HashMap;

/**
 * This is the activity that handles listing the bluetooth devices that are paired.
 *
 */
public abstract class BuellerControllerSettingsActivity extends DoublePaneSettingsActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, IUnpairListener {

    private final RemoteDetailsFragment mDescriptionFragment = new RemoteDetailsFragment();
    private final SimpleTextFragment mSimpleTextFragment = new SimpleTextFragment();
    private final SimpleProgressFragment mProgressFragment = new SimpleProgressFragment();

    private final Uri mBase = Uri.parse("content://com.amazon.device.controller.provider/device");
    /**
     * The paired list queries the base device URI itself.
     */
    private final Uri mPairedUri = mBase;
    /**
     * This is the same action as ACTION_DFU. The intent is reused, so each update click overwrites
     * its extras.
     */
    private final Intent mUpdateIntent = new Intent("com.amazon.device.bluetoothdfu.action.DFU");

    private static final int LOADER_PAIRED = 1;
    private static final String ACTION_DFU = "com.amazon.device.bluetoothdfu.action.DFU";

    private static final int REQ_UPDATE = 1;

    private BuellerControllerUnpairing mUnpairing;

    public static final String ACTION_DEVICES_UPDATED = "com.amazon.device.controllermanager.DEVICES_UPDATED";
    /**
     * Only broadcasts from senders holding this permission reach mUpdateReceiver.
     */
    private static final String SEND_BLUETOOTH_STATUS = "com.amazon.device.permission.SEND_BLUETOOTH_STATUS";

    private final ControllersUpdatedReceiver mUpdateReceiver = new ControllersUpdatedReceiver();

    // Log tags are limited to 23 characters.
    private static final String S_TAG = BuellerControllerSettingsActivity.class.getSimpleName()
            .substring(0, 23);
    /**
     * This is set by a menu key on a device entry and cleared when refreshDetailsPane runs with a
     * selection. While set, a click unpairs the device.
     */
    private boolean mConfirmationMode;
    /**
     * This is set when menu comes from the selected controller itself and more than one device is
     * listed. It blocks the click until the next key up.
     */
    private boolean mRejectUnpair;
    /**
     * This counts every row, including rows skipped for a different device type.
     */
    private int mTotalDeviceCount;

    private static final String EXTRA_DEVICE_TYPE = "type";
    private static final String EXTRA_ADDRESS = "address";

    private final LoaderManager mLoaderManager;

    /**
     * Class constructor
     */
    public BuellerControllerSettingsActivity() {
        super();
        // getLoaderManager below always returns this instance.
        mLoaderManager = super.getLoaderManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Add a listener for capturing keys while the list has focus.
        ListKeyListener listKeyListener = new ListKeyListener();
        // The listener is set here and removed in onPause.
        getListView().setOnKeyListener(listKeyListener);

        getRemoteInfo();

        IntentFilter filter = new IntentFilter(ACTION_DEVICES_UPDATED);
        // This must stay paired with unregisterReceiver in onPause, which throws if the receiver
        // was not registered.
        registerReceiver(mUpdateReceiver, filter, SEND_BLUETOOTH_STATUS, null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Cancel any unpair operation that is still in progress.
        if (mUnpairing != null) {
            // Navigation was disabled when the unpair started, so it is turned back on here.
            mUnpairing.cancel();
            mUnpairing = null;

            PreferenceNavigationHelper.enableNavigation(getPreferenceScreen());
        }
        getListView().setOnKeyListener(null);
        unregisterReceiver(mUpdateReceiver);
        getLoaderManager().destroyLoader(LOADER_PAIRED);
    }

    /**
     * Retrieves the loader associated with this Activity.
     *
     * @return the loader associated with this Activity.
     */
    @Override
    public LoaderManager getLoaderManager() {
        return mLoaderManager;
    }

    /**
     * Get the current remote information for displaying status.
     */
    private void getRemoteInfo() {
        initLoader(LOADER_PAIRED, null, this, getLoaderManager());
        refreshDetailsPane();
    }

    /**
     * Initialize the loader for the bluetooth devices.
     *
     * @param loaderId the id of the loader that is to be created.
     * @param args bundle of arguments that is passed to the loader.
     * @param callbacks reference to the {@link LoaderManager.LoaderCallbacks} for this loader
     * @param loadManager the loader manager used for creating the loader.
     */
    public static <Cursor> void initLoader(int loaderId, Bundle args, LoaderManager.LoaderCallbacks<Cursor> callbacks,
            LoaderManager loadManager) {
        // Here Cursor is this method's own type parameter, so the helper accepts any loader data
        // type.
        Loader<Cursor> loader = loadManager.getLoader(loaderId);
        if (loader != null) {
            // An existing loader is reset and then restarted, so every call runs a fresh query.
            // initLoader alone would only redeliver the old result.
            loader.reset();
        }

        if (loader != null && loader.isReset()) {
            if (Log.isLoggable(S_TAG, Log.DEBUG)) {
                Log.d(S_TAG, "initLoader: restartLoader");
            }

            loadManager.restartLoader(loaderId, args, callbacks);
        } else {
            if (Log.isLoggable(S_TAG, Log.DEBUG)) {
                Log.d(S_TAG, "initLoader: initLoader");
            }

            loadManager.initLoader(loaderId, args, callbacks);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onCreateLoader");
        }

        CursorLoader loader = null;
        switch (id) {
            case LOADER_PAIRED:
                loader = new CursorLoader(this, mPairedUri, null, null, null, null);
                break;
        }
        return loader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onLoadFinished");
            }

            switch (loader.getId()) {
                case LOADER_PAIRED:
                    // remove devices from previous cursor but leave everything else there
                    while (getPreferenceScreen().getPreferenceCount() > 0) {
                        Preference pref = getPreferenceScreen().getPreference(0);
                        if (pref instanceof BluetoothDevicePreference) {
                            getPreferenceScreen().removePreference(pref);
                        } else {
                            // assume that all the BluetoothDevicePreferences will be at the top.
                            break;
                        }
                    }

                    if (data != null && data.getCount() > 0) {
                        // Track the amount of times we see a particular controller name.
                        HashMap<String, MutableInt> nameCount = new HashMap<String, MutableInt>(
                                data.getCount());
                        mTotalDeviceCount = data.getCount();

                        while (data.moveToNext()) {
                            Device device = new Device(data);

                            // if the device type does not match ours, continue
                            if ((device.type & getDeviceType()) == 0) {
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, "onLoadFinished: skipping device " + device);
                                }
                                continue;
                            } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Adding pref for device " + device);
                            }

                            BluetoothDevicePreference pref = new BluetoothDevicePreference(this);
                            // First of a name: title getTitle(d,1,1). Second: the first entry is
                            // retitled getTitle(d,1,2) and this one is getTitle(d,2,2). Third:
                            // getTitle(d,3,3), and earlier entries are not retitled.
                            MutableInt count = nameCount.get(device.name);
                            if (count == null) {
                                count = new MutableInt(1);
                                nameCount.put(device.name, count);
                            } else {
                                // Keep track of the max number of times we've seen
                                // a particular controller name.
                                if (count.get() == 1) {
                                    // Update that first pref now that we've seen a second controller
                                    // of the same name.
                                    Preference prefFirst = getPreferenceScreen().findPreference(
                                            device.name);
                                    if (prefFirst == null) {
                                        // If the first entry is missing, the new entry is still
                                        // added.
                                        Log.e(TAG,
                                                "onLoadFinished: that's funny, this pref was here a second ago...");
                                    } else {
                                        String titleFirst = getTitle(device, 1, count.get() + 1);
                                        prefFirst.setTitle(titleFirst);
                                        prefFirst.setKey(titleFirst);
                                    }
                                }
                                count.inc();
                            }

                            String title = getTitle(device, count.get(), count.get());

                            pref.setTitle(title);
                            // The order follows the cursor position, so the provider's row order
                            // is kept.
                            pref.setOrder(data.getPosition());
                            pref.setDevice(device);
                            // The key equals the title, and findPreference above depends on that.
                            pref.setKey(title);
                            onPreferenceAdded(pref);
                            getPreferenceScreen().addPreference(pref);
                        }
                    } else {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "onLoadFinished: no data");
                        }
                        mTotalDeviceCount = 0;
                    }
                    break;
                default:
                    Log.e(TAG, "onLoadFinished: unknown cursor id " + loader.getId());
                    break;
            }
        } catch (Throwable t) {
            // Exceptions are reported here and not rethrown.
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Return the title of a device based on how many more of the same device
     * we've seen previously. Because we can't have two prefs with the same title, having
     * a method to override this allow the subclass to set a unique title and a separate
     * display title if needed.
     *
     * @param device
     *            The device to get the title for.
     * @param current
     *            The current count of device remotes.
     * @param total
     *            The total number of remotes for a particular device name.
     *
     * @return A string that can be used to both key and title the preference.
     */
    protected String getTitle(Device device, int current, int total) {
        // The default returns the bare name, so controllers with the same name share a title and
        // key unless a subclass overrides this.
        return device.name;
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle the menu key ourselves so that it doesn't popup the system menu
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // handle the menu key ourselves so that it doesn't popup the system menu
        return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyUp(keyCode, event);
    }

    /**
     * This class handles the menu and center keys while the device list has focus.
     *
     */
    private class ListKeyListener implements View.OnKeyListener {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean handled = false;

            // only handle the first key down or last key up events
            if (event.getRepeatCount() <= 0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Preference preference = getSelectedPreference();
                    BluetoothDevicePreference btpref = null;

                    if (preference instanceof BluetoothDevicePreference) {
                        btpref = (BluetoothDevicePreference) preference;
                    }

                    if (btpref != null) {
                        Device device = btpref.getDevice();
                        if (keyCode == KeyEvent.KEYCODE_MENU) {
                            // if it's the device we're listening for, then
                            // we can't unpair it, so we handle the key to swallow it.
                            if (rejectButton(event)) {
                                // if we have more than one pref, do not send menu to system
                                if (mTotalDeviceCount > 1) {
                                    mDescriptionFragment.showError(getUnpairDeniedResId());
                                    mRejectUnpair = true;
                                }

                                handled = true;
                            } else {
                                // The next click on a device entry unpairs it through
                                // onPreferenceTreeClick.
                                mConfirmationMode = true;
                                mDescriptionFragment.confirmUnpair();
                                handled = true;
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            boolean reject = rejectButton(event);

                            // In confirmation mode, center from the selected controller itself is
                            // swallowed with an error. Center from another controller falls
                            // through to the click and unpairs.
                            if (mConfirmationMode) {
                                if (reject) {
                                    mDescriptionFragment.showError(getUnpairDeniedResId());
                                    handled = true;
                                }
                            } else if (device.isUpdateable() && !reject) {
                                mDescriptionFragment.showError(getUpdateDeniedResId());
                                handled = true;
                            }
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // This is cleared on any non-repeat key up, so the block lasts for one press.
                    if (mRejectUnpair) {
                        mRejectUnpair = false;
                    }
                }
            }

            return handled;
        }
    }

    /**
     * Checks whether the key event came from the selected device, which must not be
     * unpaired through its own menu button.
     *
     * @param event to get the bluetooth device the event came from.
     * @return True for the target device that we do not want to unpair, false otherwise.
     */
    private boolean rejectButton(KeyEvent event) {
        Preference pref = getSelectedPreference();

        if (pref instanceof BluetoothDevicePreference) {
            BluetoothDevicePreference btpref = (BluetoothDevicePreference) pref;
            // The descriptor is split on ':' into the parts passed to isDevice. Fewer than two
            // parts returns false.
            String[] parts = event.getDevice().getDescriptor().split(":");
            if (parts.length >= 2) {
                String sha = parts[0];
                String vidpid = parts[1];

                if (btpref.isDevice(sha, vidpid)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = true;

        if (preference instanceof BluetoothDevicePreference) {
            BluetoothDevicePreference btpref = (BluetoothDevicePreference) preference;

            Device dev = btpref.getDevice();

            // If the menu press came from the selected controller, mRejectUnpair is still set and
            // the unpair is skipped.
            if (mConfirmationMode && !mRejectUnpair) {
                // When in confirmation mode if the user selects the device that we
                // do not want to unpair, ignore the selection request.
                PreferenceNavigationHelper.disableNavigation(getPreferenceScreen(), btpref);
                mUnpairing = new BuellerControllerUnpairing(dev.address, this, this);
                mUnpairing.start();
                mProgressFragment.setTitle(getUnpairResId());
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, mProgressFragment);
                ft.commit();

                playNavSound();
                // Returning early keeps the base class from also handling the click.
                return result;
            } else if (dev.isUpdateable()) {
                mUpdateIntent.putExtra(EXTRA_ADDRESS, dev.address);
                mUpdateIntent.putExtra(EXTRA_DEVICE_TYPE, dev.type);
                // Whatever the result, onActivityResult reloads the list.
                startActivityForResult(mUpdateIntent, REQ_UPDATE);
                getAudioManager().playSuccessSound();
                return result;
            }
        }

        result = super.onPreferenceTreeClick(preferenceScreen, preference);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleIconId() {
        return R.drawable.hurley_35;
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
    protected void refreshDetailsPane() {
        Preference preference = getSelectedPreference();
        if (preference != null) {
            // Refreshing for any selection leaves confirmation mode, so a pending unpair
            // confirmation does not carry over.
            mConfirmationMode = false;

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            if (preference instanceof BluetoothDevicePreference) {
                BluetoothDevicePreference btpref = (BluetoothDevicePreference) preference;
                Device dev = btpref.getDevice();

                mDescriptionFragment.setUpdateString(getUpdateStringResId());
                mDescriptionFragment.setUnpairString(getUnpairActionResId());
                // This is true only if the cursor held exactly one row of any type.
                mDescriptionFragment.setSingleDevice(mTotalDeviceCount == 1);
                mDescriptionFragment.setDevice(dev);
                ft.replace(R.id.fragment_container, mDescriptionFragment);
                ft.commit();
            } else {
                // Any other item shows the pair description.
                ft.replace(R.id.fragment_container, mSimpleTextFragment);
                ft.commitAllowingStateLoss();
                mSimpleTextFragment.setText(getPairDescriptionResId());
            }

        }
    }

    /**
     * Handle when an activity returns from kicking it off.
     *
     * @param requestCode integer request code originally supplied to startActivityForResult(), allowing you to identify who this
     *        result came from.
     * @param resultCode integer result code returned by the child activity through its setResult().
     * @param data Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onActivityResult");
        }

        // The list reloads whatever resultCode the update activity returns.
        if (requestCode == REQ_UPDATE) {
            initLoader(LOADER_PAIRED, null, this, getLoaderManager());
        }
    }

    /**
     * The receiver for listening to updates sent out by the controller manager.
     *
     */
    private class ControllersUpdatedReceiver extends BroadcastReceiver {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while an unpair runs. onUnpairSuccess reloads the list
            // itself.
            if (action != null && mUnpairing == null && action.equals(ACTION_DEVICES_UPDATED)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Got DEVICES_UPDATED broadcast");
                }

                PreferenceNavigationHelper.enableNavigation(getPreferenceScreen());
                getRemoteInfo();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUnpairSuccess() {
        if (!isFinishing()) {
            PreferenceNavigationHelper.enableNavigation(getPreferenceScreen());
            getRemoteInfo();
            // This is cleared after the reload starts. If the activity is finishing, it stays set
            // and broadcasts keep being ignored.
            mUnpairing = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUnpairCanceled() {
    }

    protected abstract int getPairDescriptionResId();

    protected abstract int getDeviceType();

    protected abstract int getUpdateStringResId();

    protected abstract int getUnpairResId();

    protected abstract int getUnpairActionResId();

    /**
     * This is the default update-denied text, which subclasses may override.
     */
    protected int getUpdateDeniedResId() {
        return R.string.update_denied;
    }

    protected abstract int getUnpairDeniedResId();
}
