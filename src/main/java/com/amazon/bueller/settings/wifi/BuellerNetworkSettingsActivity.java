/*
 * Runs the network settings screen of a two-pane settings activity: ethernet, rescan and
 * add-network entries, plus a live list of Wi-Fi access points, with a details pane for the
 * selected entry. Two broadcast receivers feed Wi-Fi, ethernet and internet-reachability events
 * into handleEvent and refreshDetailsPane. These rebuild or patch the access-point preferences and
 * update their connection states, while the inner Scanner handler asks the platform for scans
 * whose results come back as broadcasts. Clicks and the menu key start connects, forgets,
 * configurator dialogs or an ethernet reset to DHCP. Action listeners then post a list rebuild and
 * arm a one-shot relaunch of the password keyboard for a failed authentication. The fields
 * mIndexFirstWifi and mIndexAfterWifi bound the access-point block on the screen and are shared by
 * every list operation, so they are recomputed whenever the screen changes.
 */
package com.amazon.bueller.settings.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.eth.EthernetConfiguration;
import android.net.eth.TIEthernetManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.launcher.ui.view.ShimmerTextView;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.EthernetConfigurator;
import com.amazon.device.settings.DoublePaneSettingsActivity;
import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyAttribute;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Network settings page.
 */
public final class BuellerNetworkSettingsActivity extends DoublePaneSettingsActivity {
    // Refresh Wifi network list at WIFI_RESCAN_INTERVAL_MS.
    private final static int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;
    /**
     * Preferences whose order is at or above this value follow the Wi-Fi block;
     * indexOfPreferenceWithOrder(ORDER_AFTER_WIFI_STRINGS) yields mIndexAfterWifi, the exclusive
     * end of the access-point range.
     */
    private final static int ORDER_AFTER_WIFI_STRINGS = 100;
    /**
     * Every access point gets this one order value, which places the whole block before the
     * entries at ORDER_AFTER_WIFI_STRINGS.
     */
    private final static int ORDER_FIRST_WIFI_STRING = 3;

    /**
     * Tag for the static getSummary and the static listener class; the simple class name has 30
     * characters, so substring(0, 23) keeps the first 23, the tag length Log.isLoggable accepts on
     * older platforms.
     */
    private final static String S_TAG = BuellerNetworkSettingsActivity.class.getSimpleName().substring(0, 23);

    /**
     * Scanner is a Handler built with the activity, so it binds to the Looper of the thread that
     * constructs the activity.
     */
    private final Scanner mScanner = new Scanner();
    /**
     * Filled in the constructor and registered with mReceiver in onResume.
     */
    private final IntentFilter mFilter = new IntentFilter();
    /**
     * Receives the Wi-Fi and ethernet actions in mFilter and forwards them to handleEvent only
     * while the activity is active and not finishing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!isFinishing() && isActive()) {
                    // ignore events while the IME is up, and ignore initial sticky scan result
                    // broadcasts
                    InputMethodManager inputMethodMgr =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Only the sticky SCAN_RESULTS_AVAILABLE delivered at registration is dropped;
                    // other sticky broadcasts, such as the current WIFI_STATE_CHANGED, still reach
                    // handleEvent.
                    if ((inputMethodMgr == null || !inputMethodMgr.isAcceptingText()) &&
                            !(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) &&
                                isInitialStickyBroadcast())) {
                        handleEvent(intent);
                    }
                }
            } catch (Throwable t) {
                // Any failure while handling an event is reported here instead of escaping
                // onReceive.
                UnhandledException.onException(TAG, t);
            }
        }
    };

    /**
     * Tracks internet reachability for the details pane; in onResume it is also registered for the
     * ethernet interface change, which sets neither flag but still reaches the refresh below.
     */
    private final BroadcastReceiver mInternetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Nothing is refreshed once the activity is finishing.
                if (isFinishing() || intent == null) {
                    return;
                }

                if ("com.amazon.tv.networkmonitor.INTERNET_UP".equals(intent.getAction())) {
                    mIsInternetUp = true;
                } else if ("com.amazon.tv.networkmonitor.INTERNET_DOWN".equals(intent.getAction())) {
                    mIsInternetUp = false;
                }
                // Runs for every delivered action, so the pane also redraws for a new ethernet
                // state while mReceiver is ignoring events.
                refreshDetailsPane();
            } catch (Throwable t) {
                Log.e(TAG, "mBroadcastReceiver: unexpected exception", t);
            }
        }
    };

    /**
     * Both managers are fetched in onCreate and used by all later event handling.
     */
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    /**
     * Screen index of the first access point, or -1 when none is shown; set by the first
     * addWifiPreference after a reset and set back to -1 by removeWifiPreferences and
     * refreshRescanAddPrefs.
     */
    private int mIndexFirstWifi = -1;
    /**
     * Together with mIndexFirstWifi this forms the half-open range [first, after) that
     * findAccessPoint, resetForgetButtons and updateAccessPointsWithRescan walk.
     */
    private int mIndexAfterWifi = 0; // index before we've even done the first removal is 0

    /**
     * SSID armed by AccessPointActionListener after a connect, forget or configure request;
     * checkRelaunchKeyboard clears it when that network connects, leaves the list, or the keyboard
     * is relaunched.
     */
    private String mRelaunchKeyboardOnAuthFailure;
    /**
     * Set to true together with mRelaunchKeyboardOnAuthFailure and cleared by the first status
     * update for that network that shows no authentication failure; the keyboard is relaunched
     * only while it is false.
     */
    private boolean mHandledAuthFailure;
    /**
     * True when the screen opened without a connected network; the first NETWORK_STATE_CHANGED
     * that reports a connection then closes the activity.
     */
    private boolean mAutoFinishOnConnection;
    /**
     * Defaults to reachable and is reset in onPause, so the pane only shows the internet-down
     * wording after an INTERNET_DOWN broadcast arrives during this resume.
     */
    private boolean mIsInternetUp = true;

    /**
     * Builds the event filter once per instance; the ethernet action is a platform-specific string
     * rather than a WifiManager constant.
     */
    public BuellerNetworkSettingsActivity() {
        super();

        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION);
        mFilter.addAction(WifiManager.LINK_CONFIGURATION_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mFilter.addAction("android.net.eth.INTERFACE_STATE_CHANGE");
    }

    @Override
    protected int getPrefResourceId() { return R.xml.bueller_network_settings; }
    @Override
    protected int getDetailsPaneLayout() { return R.layout.bueller_wifi_pane; }
    @Override
    protected int getTitleIconId() { return R.drawable.system_35; }
    @Override
    protected int getTitleTextId() { return R.string.network_settings_title; }

    /**
     * Returns the text for the active network: the SSID for Wi-Fi, the ethernet title for
     * ethernet, and the not-connected text for no network or an unknown type.
     */
    public static String getSummary(Context context) {
        ConnectivityManager connMgr =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        String summary;

        if (networkInfo == null) {
            summary = context.getString(R.string.wifi_setup_not_connected);
        } else {
            switch (networkInfo.getDetailedState()) {
            // IDLE is counted as connected here and in isEthernetConnected.
            case CONNECTED:
            case IDLE:
                switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    summary = context.getString(R.string.network_ethernet_title);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    // For Wi-Fi the extra info holds the network name, which is passed through
                    // AccessPoint.removeDoubleQuotes and returned directly, skipping the shared
                    // return below.
                    String wifiName = networkInfo.getExtraInfo();
                    return AccessPoint.removeDoubleQuotes(wifiName);
                default:
                    Log.w(S_TAG, "getSummary: unrecognized active network type " +
                            networkInfo.getType());
                    summary = context.getString(R.string.wifi_setup_not_connected);
                    break;
                }
                break;
            default:
                // On any build type other than "user" a transitional state is shown raw, for
                // example "Debug: CONNECTING"; user builds show the not-connected text.
                if (!Build.TYPE.equals("user")) {
                    summary = "Debug: " + networkInfo.getDetailedState().toString();
                } else {
                    summary = context.getString(R.string.wifi_setup_not_connected);
                }
                break;
            }
        }

        return summary;
    }

    /**
     * True only when ethernet is the active network and it is CONNECTED or IDLE; isWifiEnabled
     * uses this to let ethernet take precedence over Wi-Fi.
     */
    private boolean isEthernetConnected() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null &&
                networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET &&
                (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED ||
                    networkInfo.getDetailedState() == NetworkInfo.DetailedState.IDLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measured before any access point is added, so it is the index of the first entry after
        // the Wi-Fi block; a negative value means the XML holds no such entry.
        mIndexAfterWifi = indexOfPreferenceWithOrder(ORDER_AFTER_WIFI_STRINGS);
        if (mIndexAfterWifi < 0) {
            Log.e(TAG, "Error in bueller_network_settings.  IndexAfterWifi: " +
                    mIndexAfterWifi);
        }

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        // With Wi-Fi usable, continuous scanning starts and the list is filled at once from the
        // platform's cached results; otherwise the rescan and add-network entries are hidden.
        if (isWifiEnabled()) {
            mScanner.resume();
            updateAccessPoints();
        } else {
            refreshRescanAddPrefs(false);
        }

        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Evaluated once at creation; a null active network counts as not connected.
        mAutoFinishOnConnection = networkInfo == null || !networkInfo.isConnected();

        mRelaunchKeyboardOnAuthFailure = null;
    }

    /**
     * Reports Wi-Fi as off while ethernet is connected, even if the radio is on, so the Wi-Fi list
     * and scanning are suppressed.
     */
    private boolean isWifiEnabled() {
        return !isEthernetConnected() && mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    /**
     * add wifi preference
     */
    private void addWifiPreference(AccessPoint wifiPreference) {
        // Callers pass the access points already sorted, and each one is given the shared Wi-Fi
        // order and the icon widget before it is attached.
        PreferenceScreen screen = getPreferenceScreen();

        if (mIndexAfterWifi < 0) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "addWifiPreference isConnected: " + wifiPreference.isConnected() +
                    " wifiPref: " + wifiPreference);
            }
        }

        wifiPreference.setOrder(ORDER_FIRST_WIFI_STRING);
        onPreferenceAdded(wifiPreference);
        wifiPreference.setWidgetLayoutResource(R.layout.wifi_pref_icon);
        screen.addPreference(wifiPreference);

        // Only the first add after a reset records the start index; later adds land at or after it
        // and leave it unchanged.
        if (mIndexFirstWifi < 0) {
            mIndexFirstWifi = indexOfPreferenceWithOrder(ORDER_FIRST_WIFI_STRING);
        }
    }

    /**
     * Linear scan for the first child whose order is at or above the given value; returns -1 when
     * none qualifies, for example on an empty screen.
     */
    private int indexOfPreferenceWithOrder(int order) {
        PreferenceScreen screen = getPreferenceScreen();
        for (int index = 0; index < screen.getPreferenceCount(); index++) {
            Preference pref = screen.getPreference(index);
            if (pref.getOrder() >= order) {
                return index;
            }
        }
        return -1;
    }

    /**
     * remove wifi preferences
     */
    private void removeWifiPreferences() {
        // Recomputed first because the screen may have changed since the index was last stored.
        mIndexAfterWifi = indexOfPreferenceWithOrder(ORDER_AFTER_WIFI_STRINGS);
        PreferenceScreen screen = getPreferenceScreen();

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "removeWifiPreferences" +
                    " indexFirstWifi: " + mIndexFirstWifi +
                    " indexAfterWifi: " + mIndexAfterWifi +
                    " preference Count: " + screen.getPreferenceCount());
        }

        // Removes at the fixed start index because each removal shifts the rest left: with first 3
        // and after 7, four preferences are removed, all from index 3, and the entry that was at 7
        // ends up at 3. Without a list, or with an empty range, nothing is removed.
        if (mIndexFirstWifi >= 0 && mIndexFirstWifi < mIndexAfterWifi) {
            for (int i = mIndexFirstWifi;  i < mIndexAfterWifi; i++) {
                screen.removePreference(screen.getPreference(mIndexFirstWifi));
            }
            // Marking the list as gone makes the next updateAccessPoints take the full rebuild
            // path.
            mIndexFirstWifi = -1;
        }
    }

    /**
     * process intent event
     */
    private void handleEvent(Intent intent) {

        // While wifi is treated as off, every event only pauses scanning, but for the ethernet
        // event with wifi itself on: that hides the wifi list once ethernet is connected.
        if (!isWifiEnabled() && !("android.net.eth.INTERFACE_STATE_CHANGE".equals(intent.getAction())
                && mWifiManager != null && mWifiManager.isWifiEnabled())) {
            // Every event while Wi-Fi counts as off only stops scanning; nothing is redrawn.
            mScanner.pause();
        } else {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // An unknown or missing state falls to the default branch of updateWifiState and
                // pauses scanning.
                updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) ||
                        WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION.equals(action) ||
                        WifiManager.LINK_CONFIGURATION_CHANGED_ACTION.equals(action)) {
                updateAccessPoints();
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // The access point is looked up by the SSID of the current connection, and nothing
                // changes if that network is not in the list.
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "handleEvent: SupplicantState " + state + " for " +
                            wifiInfo.getSSID());
                }
                AccessPoint ap = findAccessPoint(wifiInfo.getSSID(), null);
                if (ap != null) {
                    // WifiInfo.getDetailedStateOf maps the supplicant handshake state to a
                    // connection state shown on the entry.
                    if (!ap.isConnected() && SupplicantState.isHandshakeState(state)) {
                        // handshake in progress, but not CONNECTED
                        updateConnectionState(WifiInfo.getDetailedStateOf(state));
                    } else if (state == SupplicantState.DISCONNECTED) {
                        updateConnectionState(NetworkInfo.DetailedState.DISCONNECTED);
                    } else {
                        // Any other supplicant state re-reads the active network, which only acts
                        // when Wi-Fi is the active type.
                        updateConnectionState();
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                // connection status is definitely changed
                updateAccessPoints();
                // The list is refreshed before the state is applied, so the state lands on the
                // preference that is currently shown.
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra
                        (WifiManager.EXTRA_NETWORK_INFO);
                updateConnectionState(info);
                // Closes the screen on the first connection when it opened without one.
                if (mAutoFinishOnConnection && info.isConnected()) {
                    finish();
                }
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                updateConnectionState();
            } else if ("android.net.eth.INTERFACE_STATE_CHANGE".equals(action)) {
                // on Ethernet connection hide the Wifi list, otherwise kick off a Wifi scan
                int indexSel = getListView().getSelectedItemPosition() -
                        getListView().getHeaderViewsCount();
                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(
                        "networkInfo");
                // A connected ethernet stops scanning and clears the Wi-Fi list; a disconnect
                // requests one immediate scan to refill it.
                if(info.isConnected()){
                    mScanner.pause();
                    removeWifiPreferences();
                } else {
                    mScanner.forceScan();
                }
                // The rescan and add-network entries are shown only while ethernet is not
                // connected.
                refreshRescanAddPrefs(!info.isConnected());
                // Clamps a selection that no longer exists: for example, a selection at index 8 on
                // a screen left with 4 entries moves to index 0.
                if (indexSel >= getPreferenceScreen().getPreferenceCount()) {
                    indexSel = 0;
                }
                setSelection(indexSel);
                // Only the ethernet entry's pane depends on this event, so other selections keep
                // their pane.
                if (isEthernetPreference(getSelectedPreference())) {
                    refreshDetailsPane();
                }
            }
        }
    }

    /**
     * refresh rescan and add preference
     */
    private void refreshRescanAddPrefs(boolean isShowPrefs) {
        // Looks up both entries by key to decide whether they need to be restored or removed.
        Preference prefRescan =
                getPreferenceManager().findPreference(getString(R.string.key_network_rescan));
        Preference prefAddNetwork =
                getPreferenceManager().findPreference(getString(R.string.key_network_add));
        PreferenceScreen prefScreen = getPreferenceScreen();

        // Showing both entries reloads the whole screen from XML when either one is missing, which
        // also drops every access point.
        if (isShowPrefs) {
            if (prefRescan == null || prefAddNetwork == null) {
                prefScreen.removeAll();
                addPreferencesFromResource(getPrefResourceId());
                mIndexFirstWifi = -1;
                // After the reload no Wi-Fi entries exist, so both indices return to their initial
                // values.
                mIndexAfterWifi = 0;
            }
        } else {
            if (prefRescan != null) {
                prefScreen.removePreference(prefRescan);
            }
            if (prefAddNetwork != null) {
                prefScreen.removePreference(prefAddNetwork);
            }
        }
    }

    /**
     * update wifi state
     */
    private void updateWifiState(int state) {
        // Only the fully enabled state resumes scanning; enabling, disabling, disabled and unknown
        // all pause it.
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLED:
                mScanner.resume();
                break;
            default:
                mScanner.pause();
                break;
        }
    }

    /**
     * Reloads or patches the Wi-Fi list according to the radio state, then restores the selection
     * and re-applies connection states.
     */
    private void updateAccessPoints() {
        final int wifiState = mWifiManager.getWifiState();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "updateAccessPoints: wifiState " + wifiState);
        }
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                // Reload the list of networks from the platform on wifi scan results.

                Preference prefCur = getSelectedPreference();
                // The selected access point is captured before the list changes, so the cursor can
                // follow it afterwards.
                AccessPoint apCur = isAccessPoint(prefCur) ?
                        (AccessPoint) getSelectedPreference() : null;

                // wantsUpdate clears its flag when read, so a forced scan leads to exactly one
                // full rebuild; without one, an existing list is patched in place.
                if (!mScanner.wantsUpdate() && mIndexFirstWifi >= 0 &&
                        mIndexFirstWifi < mIndexAfterWifi) {
                    updateAccessPointsWithRescan();
                } else {
                    Collection<AccessPoint> accessPoints = constructAccessPoints();

                    // Only the SSID is kept because the selected preference is detached by the
                    // removal below.
                    final String ssid = (apCur == null) ? null : apCur.ssid;
                    removeWifiPreferences();
                    for (AccessPoint accessPoint : accessPoints) {
                        addWifiPreference(accessPoint);
                    }
                    // Called before the index is recomputed, so it matches against the range
                    // recorded by addWifiPreference.
                    updateConnectionState();

                    // trigger recalculation of first/last Wifi position indices after
                    // addWifiPreference call
                    mIndexAfterWifi = indexOfPreferenceWithOrder(ORDER_AFTER_WIFI_STRINGS);

                    // A one-element array lets the posted runnable read the index that
                    // findAccessPoint writes.
                    final int[] indexSel = { -1 };
                    if (ssid != null) {
                        // On the rebuild path the lookup finds the new preference with the same
                        // SSID, which then stands in for the old selection.
                        apCur = findAccessPoint(ssid, indexSel);
                    } else {
                        apCur = null;
                    }

                    // set selection again since Android puts the cursor at the edge of the
                    // page on each update
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (indexSel[0] >= 0) {
                                setSelection(indexSel[0]);
                            } else {
                                // the previous selection is gone, so select the first element
                                setSelection(0);
                            }
                        }
                    });

                    // Restores the rescan title after the scanning title set by a rescan click or
                    // by onResume.
                    Preference prefRescan = getPreferenceManager().
                            findPreference(getString(R.string.key_network_rescan));
                    if (prefRescan != null) {
                        prefRescan.setTitle(R.string.bueller_rescan_network_settings_title);
                    }
                }
                // Runs on both the patch and the rebuild path, so the connected entry and the pane
                // always reflect the latest state.
                updateConnectionState();
                refreshDetailsPane();
                // A pending keyboard relaunch is checked against the access point that ends up
                // selected.
                if (apCur != null) {
                    checkRelaunchKeyboard(apCur);
                }
                break;

            // The list is cleared while the radio is starting; the enabled state's scan results
            // refill it.
            case WifiManager.WIFI_STATE_ENABLING:
                removeWifiPreferences();
                break;

            default:
                break;
        }
    }

    /**
     * Walks the range [mIndexFirstWifi, mIndexAfterWifi) and compares each entry's ssid with the
     * query after removeDoubleQuotes. On a match, index[0] receives the screen index when index is
     * not null. Returns null for a null or empty SSID, no match, or no list, since a start index
     * of -1 stops the loop at once.
     */
    private AccessPoint findAccessPoint(String ssid, int[] index) {
        AccessPoint ap = null;

        if (ssid == null || ssid.isEmpty()) {
            Log.w(TAG, "findAccessPoint: invalid ssid");
        } else {
            String ssidNoQuotes = AccessPoint.removeDoubleQuotes(ssid);
            PreferenceScreen prefScreen = getPreferenceScreen();
            for (int i = mIndexFirstWifi; i >= 0 && i < mIndexAfterWifi; i++) {
                Preference pref = prefScreen.getPreference(i);
                if ( !(pref instanceof AccessPoint) ) {
                    Log.w(TAG, "findAccessPoint: unexpected Preference amongst " +
                            "AccessPoint set " + pref);
                } else {
                    AccessPoint apCand = (AccessPoint) pref;
                    if (ssidNoQuotes.equals(apCand.ssid)) {
                        ap = apCand;
                        if (index != null) {
                            index[0] = i;
                        }
                        break;
                    }
                }
            }
        }

        return ap;
    }

    /**
     * Acts only when Wi-Fi is the active network; with ethernet or no network this does nothing.
     */
    private void updateConnectionState() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            updateConnectionState(networkInfo);
        }
    }

    /**
     * Scanning stops while an address is being obtained and resumes for every other state.
     */
    private void updateConnectionState(NetworkInfo networkInfo) {
        // interrupt Wifi scanning when working to obtain ip address
        if (networkInfo.getDetailedState() == DetailedState.OBTAINING_IPADDR) {
            mScanner.pause();
        } else {
            mScanner.resume();
        }

        // The extra info of a Wi-Fi NetworkInfo carries the network name, used here to find the
        // matching entry.
        String ssid = networkInfo.getExtraInfo();
        AccessPoint ap = findAccessPoint(ssid, null);
        if (ap != null) {
            // No WifiInfo is passed here, unlike the DetailedState overload, so only the
            // connection state is applied.
            ap.update(null, networkInfo.getDetailedState());

            // refresh the details pane if it shows this access point
            if (getSelectedPreference() == ap) {
                refreshDetailsPane();
            }
        }
    }

    /**
     * Drives the password keyboard relaunch. Once a request has armed an SSID, the first update
     * for that network without an authentication failure clears mHandledAuthFailure, and a later
     * update with the network disabled for a failed authentication or wrong password forgets it
     * and reopens the password entry. Connecting, or the network leaving the list, disarms it.
     */
    private void checkRelaunchKeyboard(AccessPoint ap) {
        if (mRelaunchKeyboardOnAuthFailure != null) {
            final int[] indexSel = { -1 };
            // When the given entry already is the armed network, indexSel stays -1 and the
            // selection is not moved below.
            if (!ap.ssid.equals(mRelaunchKeyboardOnAuthFailure)) {
                ap = findAccessPoint(mRelaunchKeyboardOnAuthFailure, indexSel);
                if (ap == null) {
                    // access point is no longer listed.  Give up
                    mRelaunchKeyboardOnAuthFailure = null;
                    return;
                }
            }

            // A connection ends the wait without any keyboard.
            if (ap.isConnected()) {
                // already reconnected
                mRelaunchKeyboardOnAuthFailure = null;
            } else if (ap.getConfig() != null
                    && (ap.getConfig().getNetworkSelectionStatus().getNetworkSelectionDisableReason()
                        == WifiConfiguration.NetworkSelectionStatus.DISABLED_AUTHENTICATION_FAILURE
                    || ap.getConfig().getNetworkSelectionStatus().getNetworkSelectionDisableReason()
                        == WifiConfiguration.NetworkSelectionStatus.DISABLED_BY_WRONG_PASSWORD)) {
                // The connection attempt failed authentication, so forget the network and
                // bring up the password keyboard again.  mHandledAuthFailure guarantees this
                // happens at most once per attempt, so that a failing connection can't loop.
                if (!mHandledAuthFailure) {
                    // Without a network id nothing can be forgotten, so a scan is forced and the
                    // armed SSID stays set for the next update.
                    if (ap.networkId == WifiConfiguration.INVALID_NETWORK_ID) {
                        Log.w(TAG, "checkRelaunchKeyboard: missing networkId");
                        mScanner.forceScan();
                    } else {
                        if (indexSel[0] >= 0) {
                            setSelection(indexSel[0]);
                        }

                        // Cleared before forgetting so the relaunch happens once for this request.
                        mRelaunchKeyboardOnAuthFailure = null;
                        mWifiManager.forget(ap.networkId, null);
                        // Marks the entry as unsaved, so the menu key cannot offer forget and a
                        // click does not connect by id.
                        ap.networkId = WifiConfiguration.INVALID_NETWORK_ID;
                        // The configurator opens in the Wi-Fi details view with the
                        // invalid-password message, and its listener arms a new relaunch for the
                        // next attempt.
                        new KnownWifiConfigurator(findViewById(R.id.wifi_details), ap, mWifiManager,
                                new AccessPointActionListener(this, ap)).
                                runWithErrorString(getString(R.string.wifi_invalid_password_message));
                    }
                }
            } else {
                // this status update is the one we waited for
                mHandledAuthFailure = false;
            }
        }
    }

    /**
     * Same scan pause rule as the NetworkInfo overload, but the entry is found by the SSID of the
     * current WifiInfo and the keyboard relaunch is checked when that entry is selected.
     */
    private void updateConnectionState(DetailedState detailedState) {
        // interrupt Wifi scanning when working to obtain ip address
        if (detailedState == DetailedState.OBTAINING_IPADDR) {
            mScanner.pause();
        } else {
            mScanner.resume();
        }

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "updateConnectionState(DS): " +
                    wifiInfo.getSSID() + " " + detailedState);
        }

        AccessPoint ap = findAccessPoint(wifiInfo.getSSID(), null);
        if (ap != null) {
            ap.update(wifiInfo, detailedState);

            // refresh the details pane if it shows this access point
            if (getSelectedPreference() == ap) {
                refreshDetailsPane();
                checkRelaunchKeyboard(ap);
            }
        }
    }

    /** A restricted multimap for use in constructAccessPoints */
    private class Multimap<K,V> {
        /**
         * Each key maps to a list that exists only after at least one put.
         */
        private final HashMap<K, List<V>> store = new HashMap<>();
        /** retrieve a non-null list of values with key K */
        List<V> getAll(K key) {
            List<V> values = store.get(key);
            // An absent key yields an empty list, so callers can iterate without a null check; the
            // empty list must not be modified.
            return values != null ? values : Collections.<V>emptyList();
        }
        void put(K key, V val) {
            List<V> curVals = store.get(key);
            if (curVals == null) {
                // A small list per SSID, since few entries share one name.
                curVals = new ArrayList<>(3);
                store.put(key, curVals);
            }
            curVals.add(val);
        }
    }
    /**
     *
     * @return
     * A list of preferences to be displayed for configs and access
     * points.  These preferences need not be attached to a preference hierarchy at the
     * time of the call.
     */
    private List<AccessPoint> constructAccessPoints() {
        // Builds fresh entries with saved networks first, then merges each scan result into
        // entries with the same SSID or creates new ones, and returns them sorted. The entries are
        // detached, so the caller decides where they are attached.
        ArrayList<AccessPoint> accessPoints = new ArrayList<>();
        /** Lookup table to more quickly update AccessPoints by only considering objects with the
         * correct SSID.  Maps SSID -> List<AccessPoint> */
        Multimap<String, AccessPoint> apMap = new Multimap<>();

        final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Every saved configuration becomes an entry even when its network is not in
                // range.
                AccessPoint accessPoint = new AccessPoint(this, config);
                // the AccessPoints with associated ScanResults are added below
                accessPoints.add(accessPoint);
                apMap.put(accessPoint.ssid, accessPoint);
            }
        }

        final List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Ignore hidden, ad-hoc and too secure networks.
                if (result.SSID == null || result.SSID.length() == 0 ||
                        result.capabilities.contains("[IBSS]") ||
                        BuellerAccessPoint.isTooSecure(result)) {
                    continue;
                }
                boolean found = false;
                // A result is offered to every entry under its SSID, and found becomes true if at
                // least one accepts it.
                for (AccessPoint accessPoint : apMap.getAll(result.SSID)) {
                    if (accessPoint.update(result)) {
                        found = true;
                    }
                }
                // An unaccepted result gets its own entry, which is also filed in the map, so
                // later results with the same SSID are offered to it.
                if (!found) {
                    AccessPoint accessPoint = new AccessPoint(this, result);
                    accessPoints.add(accessPoint);
                    apMap.put(accessPoint.ssid, accessPoint);
                }
            }
        }
        // Ordered by AccessPoint's natural ordering before they are added to the screen.
        Collections.sort(accessPoints);
        return accessPoints;
    }

    /**
     * A faster version of updateAccessPoints() that only updates the access points
     * already in the list with the configured networks and scan results.
     */
    private void updateAccessPointsWithRescan() {
        // Patches the shown entries without adding or removing any, so networks that appeared or
        // vanished since the last rebuild are not reflected.
        if (mIndexFirstWifi >= 0 && mIndexFirstWifi < mIndexAfterWifi) {
            final HashMap<String, AccessPoint> apMap = new HashMap<>();   // apMap to update.
            // Keyed by ssid; when two shown entries share an SSID, the later one in the range is
            // the one that gets updated.
            for (int i = mIndexFirstWifi;  i < mIndexAfterWifi; i++) {
                // The cast relies on the range holding only access points, as addWifiPreference
                // and removeWifiPreferences keep it.
                AccessPoint accessPoint = (AccessPoint) getPreferenceScreen().getPreference(i);
                apMap.put(accessPoint.ssid, accessPoint);
            }

            final List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    // Configuration SSIDs are passed through removeDoubleQuotes before the lookup
                    // so they match the stored entries.
                    AccessPoint accessPoint = apMap.get(AccessPoint.removeDoubleQuotes(config.SSID));
                    if (accessPoint != null) {
                        accessPoint.loadConfig(config);
                    }
                }
            }

            final List<ScanResult> results = mWifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    // Ignore hidden, ad-hoc and too secure networks.
                    if (result.SSID == null || result.SSID.length() == 0 ||
                            result.capabilities.contains("[IBSS]") ||
                            BuellerAccessPoint.isTooSecure(result)) {
                        continue;
                    }

                    AccessPoint accessPoint = apMap.get(AccessPoint.removeDoubleQuotes(result.SSID));
                    if (accessPoint != null) {
                        accessPoint.update(result);
                    }
                }
            }
        }
    }

    /**
     * force wifi setttings on
     */
    private void ensureWifiEnabled() {
        try {
            // Wifi policies are only logged; Wifi is enabled regardless.
            if (!mWifiManager.isWifiEnabled()) {
                Policy policyWifi = AmazonPolicyManager.newInstance(this).
                        getPolicy("POLICY_WIFI");
                if (policyWifi != null) {
                    PolicyAttribute attr = policyWifi.
                            getAttribute("PASSWORD_PROTECT");
                    // getBoolean returns a Boolean, so the null check comes before unboxing it.
                    if (attr != null && attr.getBoolean() != null && attr.getBoolean()) {
                        Log.e(TAG, "ensureWifiEnabled: there is a password policy blocking Wifi");
                    } else {
                        attr = policyWifi.
                                getAttribute("DISABLE_STATE_CHANGE");
                        if (attr != null && attr.getBoolean() != null && attr.getBoolean()) {
                            Log.e(TAG, "ensureWifiEnabled: " +
                                    "there is a state change policy blocking Wifi");
                        }
                    }
                }
                // Reached whenever the radio is off, whatever the policies said.
                mWifiManager.setWifiEnabled(true);
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onResume() {
        try {
            // Wi-Fi is switched on before the receivers are registered, so the resulting state
            // broadcasts reach handleEvent.
            super.onResume();
            ensureWifiEnabled();
            registerReceiver(mReceiver, mFilter);
            IntentFilter intentFilter = new IntentFilter("com.amazon.tv.networkmonitor.INTERNET_DOWN");
            intentFilter.addAction("com.amazon.tv.networkmonitor.INTERNET_UP");
            // A new ethernet configuration redraws the pane, also while ethernet is connected and
            // mReceiver drops the events.
            intentFilter.addAction("android.net.eth.INTERFACE_STATE_CHANGE");
            registerReceiver(mInternetBroadcastReceiver, intentFilter);

            // show the list as rescanning, as if the user had asked for a rescan
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the activity finished before the post ran.
                    if (!isFinishing()) {
                        Preference prefRescan = getPreferenceManager().findPreference
                                (getString(R.string.key_network_rescan));
                        if (prefRescan != null) {
                            prefRescan.setTitle(R.string.bueller_scanning_network_settings_title);
                        }
                        removeWifiPreferences();
                    }
                }
            });

            // Continuous scanning starts only when Wi-Fi is usable and ethernet is not connected.
            if (isWifiEnabled()) {
                mScanner.resume();
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onPause() {
        try {
            // Both receivers are unregistered before the scanner stops, so no event can restart
            // scanning during the pause.
            unregisterReceiver(mReceiver);
            unregisterReceiver(mInternetBroadcastReceiver);
            // Resets to the default so a stale internet-down state does not show when the screen
            // returns.
            mIsInternetUp = true;
            mScanner.pause();
            super.onPause();
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    /**
     * Part of Wifi-related UI functionality.
     * @param level var obtained from system
     * @return
     * String intended to depict WiFi signal strength.
     */
    private String getStrength(int level) {
        // Shifts the platform level by one to index the string array: level -1 selects entry 0 and
        // level 2 selects entry 3. Any level whose shifted value falls outside the array yields an
        // empty string.
        String[] signal_strengths = this.getResources().getStringArray(R.array.signal_strengths);
        level += 1;
        return (level >= 0 && level < signal_strengths.length)? signal_strengths[level] : "";
    }

    private boolean isAddNetworkPreference(Preference preference) {
        // Both key checks compare the resource key string with the preference key; a preference
        // without a key never matches.
        return getString(R.string.key_network_add).equals(preference.getKey());
    }

    private boolean isEthernetPreference(Preference preference) {
        return getString(R.string.key_network_ethernet).equals(preference.getKey());
    }

    private boolean isAccessPoint(Preference preference) {
        return preference instanceof AccessPoint;
    }

    @Override
    protected void refreshDetailsPane() {
        Preference preference = getSelectedPreference();
        if (preference != null) {
            // Recomputed because this also runs from receivers after the screen may have changed.
            mIndexAfterWifi = indexOfPreferenceWithOrder(ORDER_AFTER_WIFI_STRINGS);
            TextView title = (TextView) findViewById(R.id.pane_title);
            View viewWifiDetails = findViewById(R.id.wifi_details);
            TextView viewOtherDetailsText = (TextView) findViewById(R.id.other_details);
            TextView forgetBlock = (TextView) findViewById(R.id.forget_text_block);
            TextView forgetConfirm = (TextView) findViewById(R.id.forget_confirm);
            if (isAccessPoint(preference)) {
                AccessPoint accessPoint = (AccessPoint) preference;
                title.setText(accessPoint.getTitle());
                title.setVisibility(View.VISIBLE);
                TextView signalStrengthText = (TextView)
                        viewWifiDetails.findViewById(R.id.signal_strength_text);
                signalStrengthText.setText(getStrength(accessPoint.getLevel()));
                TextView securityText = (TextView)
                        viewWifiDetails.findViewById(R.id.security_text);
                securityText.setText(accessPoint.getSecurityString(false));
                viewOtherDetailsText.setVisibility(View.GONE);
                viewWifiDetails.setVisibility(View.VISIBLE);

                ShimmerTextView wifiStatus = (ShimmerTextView)
                        viewWifiDetails.findViewById(R.id.wifi_connection_status);
                String desc = accessPoint.getDesc();

                // Summary might say "connected", but there could be no web connectivity, so check
                if (accessPoint.getState() == DetailedState.CONNECTED && !mIsInternetUp) {
                    desc = getString(R.string.network_details_internet_down, desc);
                }
                wifiStatus.setText(desc);

                // The status text shimmers only while authenticating or connecting.
                if (accessPoint.getState() == DetailedState.AUTHENTICATING ||
                        accessPoint.getState() == DetailedState.CONNECTING) {
                    wifiStatus.startAnimation();
                } else {
                    wifiStatus.clearAnimation();
                }

                // Three cases: a pending forget shows the confirmation with the SSID, a saved
                // network shows the forget hint, and an unsaved one shows neither.
                if (accessPoint.showingForgetButton()) {
                    forgetBlock.setVisibility(View.GONE);
                    forgetConfirm.setText(getString(R.string.forget_confirm, accessPoint.ssid));
                    forgetConfirm.setVisibility(View.VISIBLE);
                } else if (accessPoint.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
                    forgetBlock.setVisibility(View.VISIBLE);
                    forgetConfirm.setVisibility(View.GONE);
                } else {
                    forgetBlock.setVisibility(View.GONE);
                    forgetConfirm.setVisibility(View.GONE);
                }
            } else {
                // Non-Wi-Fi entries hide every Wi-Fi-specific view and show a single text block.
                forgetBlock.setVisibility(View.GONE);
                forgetConfirm.setVisibility(View.GONE);
                viewWifiDetails.setVisibility(View.GONE);
                viewOtherDetailsText.setVisibility(View.VISIBLE);
                if (getString(R.string.key_network_rescan).equals(preference.getKey())) {
                    viewOtherDetailsText.setText(R.string.network_rescan_details);
                    findViewById(R.id.pane_title).setVisibility(View.GONE);
                } else if (isAddNetworkPreference(preference)) {
                    viewOtherDetailsText.setText(R.string.network_add_details);
                    findViewById(R.id.pane_title).setVisibility(View.GONE);
                } else if (isEthernetPreference(preference)) {
                    // A null NetworkInfo shows only the plain ethernet title; otherwise the title
                    // includes the state summary.
                    NetworkInfo networkInfo =
                                   mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                    if (networkInfo == null) {
                    	title.setText(R.string.network_ethernet_title);
                    } else {
                        String status = Summary.get(this, networkInfo.getDetailedState());
                        if (networkInfo.getDetailedState() == DetailedState.CONNECTED && !mIsInternetUp) {
                            status = getString(R.string.network_details_internet_down, status);
                        }
                        title.setText(String.format(getString(R.string.network_ethernet_format),
                                status));
                    }
                    title.setVisibility(View.VISIBLE);

                    boolean allowForget = false;
                    final TIEthernetManager emMgr =
                            (TIEthernetManager) getSystemService("ethernet");
                    // The configuration is read before the checks below, which use it for the
                    // static-address details.
                    EthernetConfiguration config = emMgr.readConfiguration();

                    // Checks run in order: unplugged, then a failed connection, then a static
                    // configuration, then DHCP; only the failed and static cases offer forget.
                    if (!emMgr.isEthernetUp()) {
                        viewOtherDetailsText.setText(R.string.network_ethernet_details_unplugged);
                    } else if (networkInfo != null &&
                            networkInfo.getDetailedState() == DetailedState.FAILED) {
                        viewOtherDetailsText.setVisibility(View.GONE);
                        allowForget = true;
                    } else if (config != null && config.getIpAssignment() ==
                            EthernetConfiguration.IPAssignment.STATIC) {
                        List<InetAddress> dnses = config.getDNSaddresses();
                        // Missing DNS servers show as empty strings, for example one configured
                        // server gives an empty second DNS field.
                        String dns1 = dnses.size() >= 1 ? dnses.get(0).getHostAddress() : "";
                        String dns2 = dnses.size() >= 2 ? dnses.get(1).getHostAddress() : "";
                        viewOtherDetailsText.setText(String.format(
                                getString(R.string.network_ethernet_details_static),
                                config.getIfaceAddress().getHostAddress(),
                                config.getGateway().getHostAddress(),
                                config.getPrefixLength(),
                                dns1,
                                dns2
                                )
                        );
                        allowForget = true;
                    } else {
                        viewOtherDetailsText.setText(R.string.network_ethernet_details_dhcp);
                    }

                    // Forget views were hidden above only for the non-Wi-Fi path, so the ethernet
                    // case shows exactly one of them when forget applies.
                    if (allowForget) {
                        if (confirmingForgetEthernet(preference)) {
                            forgetConfirm.setText(R.string.forget_confirm_dhcp);
                            forgetConfirm.setVisibility(View.VISIBLE);
                        } else {
                            forgetBlock.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Log.e(TAG, "refreshDetailsPane: unknown preference");
                    viewOtherDetailsText.setText("");
                    title.setVisibility(View.GONE);
                }
              }
        }
    }

    /**
     * The ethernet confirmation state lives in the preference's widget layout: it is confirming
     * exactly when the forget widget is set. A non-ethernet preference logs an error and returns
     * false.
     */
    private boolean confirmingForgetEthernet(Preference pref) {
        boolean confirming = false;
    	if (!isEthernetPreference(pref)) {
    		Log.e(TAG, "confirmingForgetEthernet: invalid pref");
    	} else {
        confirming = pref.getWidgetLayoutResource() ==
                R.layout.preference_widget_forget;
    	}
        return confirming;
    }

    /**
     * Sets or removes the forget widget, 0 meaning no widget, to record the confirmation state
     * that confirmingForgetEthernet reads.
     */
    private void confirmForgetEthernet(Preference pref, boolean confirming) {
    	if (!isEthernetPreference(pref)) {
    		Log.e(TAG, "confirmForgetEthernet: invalid pref");
    	} else {
	        pref.setWidgetLayoutResource(
	                confirming ? R.layout.preference_widget_forget : 0);
	        pref.setShouldDisableView(false);
    	}
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Rejects every change, so no preference value is stored from this screen.
        return false;
    }

    /**
     * Dispatches a click by preference kind and returns false only for entries it does not
     * recognize.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onPreferenceTreeClick");
        }

        boolean handled = true;

        if (getString(R.string.key_network_rescan).equals(preference.getKey())) {
            if (!isWifiEnabled()) {
                Log.e(TAG, "onPreferenceTreeClick: rescan not expected when wifi is not enabled");
            }
            // A rescan forces one scan, so wantsUpdate is set and the list is cleared at once, and
            // the next scan result rebuilds it.
            mScanner.forceScan();
            playNavSound();
            preference.setTitle(R.string.bueller_scanning_network_settings_title);
            removeWifiPreferences();
        } else if (isAddNetworkPreference(preference)) {
            // The listener gets no access point, so adding a network never arms the keyboard
            // relaunch.
            new AddWifiConfigurator(findViewById(R.id.wifi_details), mWifiManager,
                new AccessPointActionListener(this, null)).run();
            playNavSound();
        } else if (isAccessPoint(preference)) {
            AccessPoint selectedAccessPoint = (AccessPoint) preference;
            // A click while forget is showing confirms it.
            if (selectedAccessPoint.showingForgetButton()) {
                if (selectedAccessPoint.networkId == WifiConfiguration.INVALID_NETWORK_ID) {
                    Log.w(TAG, "onPreferenceTreeClick: unforgettable");
                    getAudioManager().playErrorSound();
                } else {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onPreferenceTreeClick: forget");
                    }
                    mWifiManager.forget(selectedAccessPoint.networkId,
                            new AccessPointActionListener(this, selectedAccessPoint));
                    getAudioManager().playBackNavigationSound();
                }
                // The forget button is hidden either way, and a forced scan rebuilds the list so a
                // forgotten network drops out.
                selectedAccessPoint.showForget(false);

                // for removing from list
                mScanner.forceScan();
            } else if (selectedAccessPoint.networkId != WifiConfiguration.INVALID_NETWORK_ID) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onPreferenceTreeClick: reconnect to " + selectedAccessPoint.ssid);
                }
                mWifiManager.connect(selectedAccessPoint.networkId,
                        new AccessPointActionListener(this, selectedAccessPoint));
                playNavSound();
            } else if (selectedAccessPoint.isSecurityType(0)) {
                // security type 0: open network
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "onPreferenceTreeClick: connect to open network " +
                            selectedAccessPoint.ssid);
                }
                // An open network is joined directly with the entry's configuration.
                mWifiManager.connect(selectedAccessPoint.getConfig(),
                        new AccessPointActionListener(this, selectedAccessPoint));
                playNavSound();
            } else {
                // Any other unsaved secured network opens password entry in the Wi-Fi details
                // view.
                new KnownWifiConfigurator(findViewById(R.id.wifi_details), selectedAccessPoint, mWifiManager,
                    new AccessPointActionListener(this, selectedAccessPoint)).run();
                playNavSound();
            }
        } else if (isEthernetPreference(preference)) {
            final TIEthernetManager emMgr =
                    (TIEthernetManager) getSystemService("ethernet");
            emMgr.readConfiguration();

            // Nothing can be changed while the cable is unplugged, so the click only plays the
            // error sound.
            if (!emMgr.isEthernetUp()) {
                getAudioManager().playErrorSound();
            } else if (confirmingForgetEthernet(preference)) {
                // A confirmed forget clears the confirmation and resets the interface to DHCP.
                confirmForgetEthernet(preference, false);

                EthernetConfiguration ec = new EthernetConfiguration();
                ec.setIfaceName(emMgr.getInterfaceName());
                ec.setIpAssignment(EthernetConfiguration.IPAssignment.DHCP);

                emMgr.updateIfaceConfiguration(ec);
                getAudioManager().playBackNavigationSound();
            } else {
                new EthernetConfigurator(findViewById(R.id.wifi_details)).run();
                playNavSound();
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * The menu key toggles the forget confirmation for the selected ethernet entry or saved access
     * point; other keys and repeated presses go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        try {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "onKeyDown: " + keyCode);
            }

            switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // Only the first press toggles; key repeat would otherwise flip the state on every
                // repeat event.
                if (event.getRepeatCount() > 0) {
                    // repeated presses are left to the default handling
                    break;
                }

                Preference preference = getSelectedPreference();
                if (preference != null) {
                    if (isEthernetPreference(preference)) {
                        final TIEthernetManager emMgr =
                                (TIEthernetManager) getSystemService("ethernet");
                        EthernetConfiguration config = emMgr.readConfiguration();
                        NetworkInfo networkInfo =
                            mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

                        // Ethernet forget is offered only for a failed connection or a static
                        // configuration, matching the cases where the pane allows it.
                        if ((networkInfo != null && networkInfo.getDetailedState() == DetailedState.FAILED) ||
                                config != null &&
                                config.getIpAssignment() == EthernetConfiguration.IPAssignment.STATIC) {
                            confirmForgetEthernet(preference, !confirmingForgetEthernet(preference));
                            refreshDetailsPane();
                        }
                        return handled;
                    } else if (isAccessPoint(preference)) {
                        AccessPoint accessPoint = (AccessPoint) preference;

                        // Unsaved networks have nothing to forget, so the press only logs.
                        if (accessPoint.networkId == WifiConfiguration.INVALID_NETWORK_ID) {
                            Log.w(TAG, "AccessPoint is not valid for forgetting.");
                        } else {
                            accessPoint.showForget(!accessPoint.showingForgetButton());
                            refreshDetailsPane();
                        }
                        return handled;
                    }
                    // Any other selected entry falls through to the base class handling.
                    break;
                }
                // With no selection the menu key is consumed and does nothing.
                return handled;
            }
            handled = super.onKeyDown(keyCode, event);
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
        // If an exception was caught, handled is still true and the key counts as consumed.
        return handled;
    }

    /**
     * Clears a pending forget confirmation whenever the selection changes, first on the ethernet
     * entry and then on the access points.
     */
    private void resetForgetButtons() {
        Preference pref =
                getPreferenceManager().findPreference(getString(R.string.key_network_ethernet));
        if (confirmingForgetEthernet(pref)) {
            confirmForgetEthernet(pref, false);
        }

        PreferenceScreen prefScreen = getPreferenceScreen();
        for (int i = mIndexFirstWifi; i >= 0 && i < mIndexAfterWifi; i++) {
            pref = prefScreen.getPreference(i);
            if ( !(pref instanceof AccessPoint) ) {
                Log.w(TAG, "resetForgetButtons: unexpected Preference amongst " +
                "AccessPoint set " + pref);
            } else {
                AccessPoint ap = (AccessPoint) pref;
                if (ap.showingForgetButton()) {
                    ((AccessPoint)pref).showForget(false);
                    // Stops at the first access point showing forget, since the menu key toggles
                    // only the selected entry.
                    break;
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Confirmations are cleared before the base class handles the new selection.
        resetForgetButtons();
        super.onItemSelected(parent, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        resetForgetButtons();
        super.onNothingSelected(parent);
    }

    /**
     * Holds the activity only through a weak reference, so a pending platform callback does not
     * keep a finished activity alive.
     */
    private static class AccessPointActionListener implements WifiManager.ActionListener {
    	WeakReference<BuellerNetworkSettingsActivity> mActivity;
    	private final AccessPoint mAccessPoint;
    	private AccessPointActionListener(BuellerNetworkSettingsActivity activity, AccessPoint accessPoint) {
    		mActivity = new WeakReference<BuellerNetworkSettingsActivity>(activity);
    		mAccessPoint = accessPoint;
    	}
    	/**
    	 * Both outcomes of a request rebuild the list and arm the keyboard relaunch for the entry
    	 * that was acted on.
    	 */
    	private void handleRefresh() {
    		BuellerNetworkSettingsActivity activity = mActivity.get();
    		if (activity != null && !activity.isFinishing()) {
	            activity.getMainHandler().post(
	                    new Runnable() {
	                        @Override
	                        public void run() {
	                            // The activity is re-read and checked inside the runnable because
	                            // it may finish between posting and running.
	                            BuellerNetworkSettingsActivity activity = mActivity.get();
	                            if (activity != null && !activity.isFinishing()) {
	                                // Removal first sets mIndexFirstWifi to -1, which makes
	                                // updateAccessPoints take its full rebuild path.
	                                activity.removeWifiPreferences();
	                                activity.updateAccessPoints();
	                            }
	                        }
	                    }
	            );

                // Remember the ssid of this access point so that the password keyboard can be
                // brought up again if the connection fails authentication
                if (mAccessPoint != null) {
                    // Arms checkRelaunchKeyboard; setting mHandledAuthFailure makes it skip an
                    // authentication failure still recorded from an earlier attempt.
                    activity.mRelaunchKeyboardOnAuthFailure = mAccessPoint.ssid;
                    activity.mHandledAuthFailure = true;
                }
    		}
    	}
        @Override
        public void onSuccess() {
            if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                Log.v(S_TAG, "AccessPointActionListener.onSuccess");
            }
            handleRefresh();
        }
        @Override
        public void onFailure(int reason) {
            if (Log.isLoggable(S_TAG, Log.VERBOSE)) {
                Log.v(S_TAG, "AccessPointActionListener.onFailure " + reason);
            }
            handleRefresh();
        }
    }

    /**
     * Runs on the activity's handler: continuous messages repeat every WIFI_RESCAN_INTERVAL_MS,
     * and one-shot messages run once on success. Both kinds are retried after the same interval on
     * failure until three failures in a row.
     */
    private class Scanner extends Handler {
        private static final int SCAN_CONTINUOUS = 0;
        private static final int SCAN_ONCE = 1;

        /**
         * The consecutive failure count is shared by both message kinds and reset on any success,
         * and by pause.
         */
        private int mRetry = 0;
        private boolean mRequestedUpdate = false;

        /**
         * Sends a message only when none is queued, so repeated calls never stack continuous
         * scans.
         */
        void resume() {
            if (!hasMessages(SCAN_CONTINUOUS)) {
                sendEmptyMessage(SCAN_CONTINUOUS);
            }
        }

        /**
         * Sets the flag that updateAccessPoints reads through wantsUpdate to force a full rebuild,
         * and queues at most one pending scan.
         */
        void forceScan() {
            mRequestedUpdate = true;
            if (!hasMessages(SCAN_ONCE)) {
                sendEmptyMessage(SCAN_ONCE);
            }
        }

        /**
         * Reading clears the flag, so each forced scan causes at most one rebuild.
         */
        boolean wantsUpdate() {
            boolean ret = mRequestedUpdate;
            mRequestedUpdate = false;
            return ret;
        }

        /**
         * Removes both kinds of pending message and resets the failure count; a scan already
         * started on the platform is not cancelled.
         */
        void pause() {
            mRetry = 0;
            removeMessages(SCAN_CONTINUOUS);
            removeMessages(SCAN_ONCE);
        }

        @Override
        public void handleMessage(Message message) {
            // A successful request ends a one-shot message at once, while a continuous one falls
            // through to be rescheduled.
            if (mWifiManager.startScan()) {
                mRetry = 0;
                if (message.what == SCAN_CONTINUOUS) {
                    // continuous scans are rescheduled below
                } else {
                    return;
                }
            } else if (++mRetry >= 3) {
                mRetry = 0;
                Log.w(TAG, "Scanner: network scan has failed 3 times in a row.");
                return;
            }

            // Reschedules the same message kind after the rescan interval, both after a continuous
            // success and after a failure below the limit.
            sendEmptyMessageDelayed(message.what, WIFI_RESCAN_INTERVAL_MS);
        }
    }
}
