/*
 * Represents one Wi-Fi network as a checkable preference row, built either from a scan result
 * (reachable, networkId -1) or from a saved WifiConfiguration (RSSI set to Integer.MAX_VALUE,
 * which every method reads as out of range). The two update methods merge later scan results and
 * connection state into the row, and the checked box follows isConnected. compareTo gives the list
 * order, and equals is defined through it. A password set through setPassword is held by a
 * BuellerAccessPoint, whose configuration getConfig returns in preference to the saved one.
 */
package com.amazon.bueller.settings.wifi;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.amazon.bueller.settings.R;

public class AccessPoint extends CheckBoxPreference {
    static final String TAG = AccessPoint.class.getSimpleName();

    private boolean mShowForgetButton = false;
    private WifiConfiguration mConfig = null;
    /**
     * Created for scan-built entries or on setPassword, and cleared by loadConfig; while non-null,
     * getConfig returns its configuration instead of mConfig.
     */
    private BuellerAccessPoint mBuellerAccessPoint = null;
    /* package */int networkId;
    /* package */boolean wpsAvailable = false;
    /**
     * Signal level in dBm from a scan or WifiInfo; Integer.MAX_VALUE means out of range, which
     * hides the signal icon, makes getLevel return -1 and sorts the row after reachable ones.
     */
    private int mRssi;
    /* package */PskType pskType = PskType.UNKNOWN;
    /* package */String bssid;
    /* package */int security;
    private WifiInfo mInfo;
    /**
     * Null until update(WifiInfo, state) runs; getDesc treats any non-null state as the active
     * connection.
     */
    private NetworkInfo.DetailedState mState;
    /* package */String ssid;

    static final int SECURITY_NONE = 0;
    static final int SECURITY_WEP = 1;
    static final int SECURITY_PSK = 2;
    static final int SECURITY_EAP = 3;

    enum PskType {
        UNKNOWN, WPA, WPA2, WPA_WPA2
    }

    /* package */AccessPoint(Context context, ScanResult result) {
        super(context);
        loadResult(result);
        mBuellerAccessPoint = new BuellerAccessPoint(result);
        refresh();
    }

    /* package */AccessPoint(Context context, WifiConfiguration config) {
        super(context);
        loadConfig(config);
        refresh();
    }

    boolean update(ScanResult result) {
        if (!ssid.equals(result.SSID)) {
            Log.e(TAG, "update: mismatched ScanResult " + ssid + " " + result.SSID + " " + result);
            return false;
        }
        // A result with the same SSID but a different security type is not merged, and false is
        // returned with this entry unchanged.
        if (security == getSecurity(result)) {
            // compareSignalLevel is positive when its first argument is stronger, so the strongest
            // level seen is kept: stored -70, new -60 gives a positive result and mRssi becomes
            // -60.
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
                mRssi = result.level;
            }
            if (security == SECURITY_PSK)
                pskType = getPskType(result);

            // The checked state always mirrors isConnected, so rows for other networks are
            // unchecked on every update.
            if (isConnected()) {
                setChecked(true); // If this access point is currently
                                  // connected, set the preference
                                  // to checked
            } else { // If any other access point is connected (or
                     // none is), uncheck this preference
                setChecked(false);
            }

            refresh();
            return true;
        }
        return false;
    }

    void update(WifiInfo info, NetworkInfo.DetailedState state) {
        // With null info only mState changes; mInfo, mRssi and networkId keep their previous
        // values.
        if (info != null) // the info might be null
        {
            // WifiInfo.getSSID wraps a UTF-8 SSID in double quotes, so they are stripped before
            // comparing with the unquoted ssid.
            if (!ssid.equals(removeDoubleQuotes(info.getSSID()))) {
                Log.e(TAG, "update: mismatched WifiInfo " + ssid + " vs " + info.getSSID());
                return;
            }

            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "update: " + ssid + " from " + mState + " to " + state);
            boolean changed = (mRssi != info.getRssi());
            // compareTo sorts by signal, so a changed RSSI signals a hierarchy change, letting the
            // list re-sort; this happens before mRssi is overwritten.
            if (changed) {
                notifyHierarchyChanged();
            }
            mInfo = info;
            mRssi = info.getRssi();
            networkId = info.getNetworkId();
        }
        mState = state;

        if (isConnected()) {
            setChecked(true); // set the access point preference to
                              // checked, if this access point is
                              // currently connected
        } else { // If any other access point is connected (or none
                 // is), uncheck this preference
            setChecked(false);
        }

        refresh();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView signalImage = (ImageView) view.findViewById(R.id.signal);
        if (mRssi == Integer.MAX_VALUE) {
            signalImage.setImageDrawable(null);
        } else {
            // getLevel gives 0 to 3, which selects the frame of the level-based signal drawable;
            // the image state picks its secured variant for any security type other than none.
            signalImage.setImageLevel(getLevel());
            signalImage.setImageResource(R.drawable.wifi_signal);
            signalImage.setImageState((security != SECURITY_NONE) ? STATE_SECURED : STATE_NONE, true);
        }

        // Forget button
        View button = view.findViewById(R.id.preferencebutton);
        // Only one of the forget button and the signal icon is visible at a time.
        if (mShowForgetButton) {
            button.setVisibility(View.VISIBLE);
            signalImage.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.GONE);
            signalImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int compareTo(Preference preference) {
        if (!(preference instanceof AccessPoint)) {
            return 1;
        }
        AccessPoint other = (AccessPoint) preference;
        // Active one goes first.
        if (mInfo != null && other.mInfo == null)
            return -1;
        if (mInfo == null && other.mInfo != null)
            return 1;
        // Reachable one goes before unreachable one.
        if (mRssi != Integer.MAX_VALUE && other.mRssi == Integer.MAX_VALUE)
            return -1;
        if (mRssi == Integer.MAX_VALUE && other.mRssi != Integer.MAX_VALUE)
            return 1;
        // Configured one goes before unconfigured one.
        if (networkId != WifiConfiguration.INVALID_NETWORK_ID
                && other.networkId == WifiConfiguration.INVALID_NETWORK_ID)
            return -1;
        if (networkId == WifiConfiguration.INVALID_NETWORK_ID
                && other.networkId != WifiConfiguration.INVALID_NETWORK_ID)
            return 1;
        // Sort by signal strength.
        int difference = WifiManager.compareSignalLevel(other.mRssi, mRssi);
        if (difference != 0) {
            return difference;
        }
        // Sort by ssid.
        return ssid.compareToIgnoreCase(other.ssid);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AccessPoint))
            return false;
        // Equality follows the sort order, so two entries are equal whenever compareTo finds no
        // difference in status, signal level or case-insensitive SSID, regardless of BSSID.
        return (compareTo((AccessPoint) other) == 0);
    }

    @Override
    public int hashCode() {
        int result = 0;
        if (mInfo != null)
            result += 13 * mInfo.hashCode();
        result += 19 * mRssi;
        result += 23 * networkId;
        result += 29 * ssid.hashCode();
        return result;
    }

    /* package */int getLevel() {
        // calculateSignalLevel with 4 levels maps the RSSI into 0 to 3; -1 is returned for
        // out-of-range entries.
        if (mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }

    WifiConfiguration getConfig() {
        if (mBuellerAccessPoint != null) {
            return mBuellerAccessPoint.getConfiguration();
        }
        return mConfig;
    }

    WifiInfo getInfo() {
        return mInfo;
    }

    NetworkInfo.DetailedState getState() {
        return mState;
    }

    static String removeDoubleQuotes(String string) {
        int length = string.length();
        // Only one surrounding pair is removed, and only when both ends are quotes: "\"Home\""
        // becomes Home, while a lone quote of length 1 is returned unchanged.
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    public boolean isConnected() {
        // IDLE also counts as connected, so such a row stays checked.
        return (mState == NetworkInfo.DetailedState.CONNECTED) || (mState == NetworkInfo.DetailedState.IDLE);
    }

    /**
     * Updates the title and clears the summary; may indirectly call
     * notifyChanged().
     */
    private void refresh() {
        setTitle(ssid);
        setSummary("");
    }

    public String getDesc() {
        Context context = getContext();
        // Precedence: active state, then out of range, then saved but disabled (with a
        // reason-specific message), then saved, then available.
        if (mState != null) { // This is the active connection
            return Summary.get(context, mState);
        }
        if (mRssi == Integer.MAX_VALUE) { // Wifi out of range
            return context.getString(R.string.wifi_not_in_range);
        }
        if (mConfig != null && mConfig.status == WifiConfiguration.Status.DISABLED) {
            switch (mConfig.getNetworkSelectionStatus().getNetworkSelectionDisableReason()) {
                case WifiConfiguration.NetworkSelectionStatus.DISABLED_ASSOCIATION_REJECTION:
                case WifiConfiguration.NetworkSelectionStatus.DISABLED_DHCP_FAILURE:
                    return context.getString(R.string.wifi_disabled_network_failure);
                case WifiConfiguration.NetworkSelectionStatus.DISABLED_AUTHENTICATION_FAILURE:
                case WifiConfiguration.NetworkSelectionStatus.DISABLED_BY_WRONG_PASSWORD:
                    return context.getString(R.string.wifi_disabled_password_failure);
                default:
                    return context.getString(R.string.wifi_disabled_generic);
            }
        }
        if (mConfig != null) { // Is saved network
            return context.getString(R.string.wifi_remembered);
        }
        return context.getString(R.string.wifi_display_status_available);
    }

    public void showForget(boolean showForget) {
        if (Log.isLoggable(TAG, Log.VERBOSE))
            Log.v(TAG, "showForget: " + showForget);
        // notifyChanged is only called when the flag actually changes; it rebinds the view so
        // onBindView swaps the button and icon.
        if (mShowForgetButton != showForget) {
            mShowForgetButton = showForget;
            notifyChanged();
        }
    }

    public boolean showingForgetButton() {
        return mShowForgetButton;
    }

    private static int getSecurity(ScanResult result) {
        // Checks run in order WEP, PSK, EAP, so a capabilities string containing both PSK and EAP,
        // such as "[WPA2-PSK-CCMP][WPA2-EAP-CCMP]", yields SECURITY_PSK.
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    static int getSecurity(WifiConfiguration config) {
        // PSK key management wins over EAP or 802.1X; without either, a non-null first WEP key
        // means WEP, otherwise the network is open.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
    }

    public boolean isSecurityType(int securityType) {
        return security == securityType;
    }

    public String getSecurityString(boolean concise) {
        Context context = getContext();
        switch (security) {
            case SECURITY_EAP:
                return concise ? context.getString(R.string.wifi_security_short_eap) : context
                        .getString(R.string.wifi_security_eap);
            case SECURITY_PSK:
                // pskType is only set from scan results, so configuration-built PSK entries keep
                // UNKNOWN and show the generic PSK label.
                switch (pskType) {
                    case WPA:
                        return concise ? context.getString(R.string.wifi_security_short_wpa) : context
                                .getString(R.string.wifi_security_wpa);
                    case WPA2:
                        return concise ? context.getString(R.string.wifi_security_short_wpa2) : context
                                .getString(R.string.wifi_security_wpa2);
                    case WPA_WPA2:
                        return concise ? context.getString(R.string.wifi_security_short_wpa_wpa2) : context
                                .getString(R.string.wifi_security_wpa_wpa2);
                    case UNKNOWN:
                    default:
                        return concise ? context.getString(R.string.wifi_security_short_psk_generic) : context
                                .getString(R.string.wifi_security_psk_generic);
                }
            case SECURITY_WEP:
                return concise ? context.getString(R.string.wifi_security_short_wep) : context
                        .getString(R.string.wifi_security_wep);
            case SECURITY_NONE:
            default:
                // The concise form of an open network is an empty string.
                return concise ? "" : context.getString(R.string.wifi_security_none);
        }
    }

    private static PskType getPskType(ScanResult result) {
        // "WPA-PSK" is not a substring of "WPA2-PSK", so "[WPA2-PSK-CCMP]" gives WPA2, and
        // "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives WPA_WPA2.
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            Log.w(TAG, "Received abnormal flag string: " + result.capabilities);
            return PskType.UNKNOWN;
        }
    }

    public void loadConfig(WifiConfiguration config) {
        // Saved SSIDs carry quotes, which are stripped; a null SSID becomes "" so the ssid.equals
        // checks in update have a non-null receiver.
        ssid = (config.SSID == null ? "" : removeDoubleQuotes(config.SSID));
        bssid = config.BSSID;
        security = getSecurity(config);
        networkId = config.networkId;
        mRssi = Integer.MAX_VALUE;
        mConfig = config;
        mInfo = null;
        mState = null;
        // Dropping the BuellerAccessPoint makes getConfig return the configuration just loaded.
        mBuellerAccessPoint = null;
    }

    private void loadResult(ScanResult result) {
        // An existing BuellerAccessPoint is kept, so a password already stored in it survives
        // reloading a scan result.
        if (mBuellerAccessPoint == null) {
            mBuellerAccessPoint = new BuellerAccessPoint(result);
        }
        ssid = result.SSID;
        bssid = result.BSSID;
        security = getSecurity(result);
        // WPS is only reported for non-EAP networks whose capabilities mention WPS.
        wpsAvailable = (security != SECURITY_EAP) && result.capabilities.contains("WPS");
        if (security == SECURITY_PSK) {
            pskType = getPskType(result);
        }
        // -1 equals WifiConfiguration.INVALID_NETWORK_ID, so a scan-built entry sorts as
        // unconfigured until update(WifiInfo) supplies a real id.
        networkId = -1;
        mRssi = result.level;
    }

    public void setPassword(String password) {
        if (mBuellerAccessPoint != null) {
            mBuellerAccessPoint.setPassword(password);
        }
        else {
            // Without an existing BuellerAccessPoint, one is built from ssid, passing 0 for WEP
            // and 3 for every other security type.
            mBuellerAccessPoint = new BuellerAccessPoint(ssid, (security == AccessPoint.SECURITY_WEP) ? 0 : 3, password);
        }
    }

    /**
     * Drawable state sets applied to the signal icon in onBindView; STATE_NONE is empty so open
     * networks show the plain variant.
     */
    private static final int[] STATE_SECURED = {
        R.attr.state_encrypted
    };
    private static final int[] STATE_NONE = {};
}
