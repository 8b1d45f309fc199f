package com.amazon.bueller.settings.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.bueller.settings.R;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * This is the base class for the WiFi forms. Each connect variant returns 0 on success or the
 * string ID of an error message.
 */
public abstract class WifiConfigurator {

	/** Private tag for logging. */
    private static final String TAG = WifiConfigurator.class.getSimpleName();

    private final WifiManager mWifiManager;
    private final WifiManager.ActionListener mActionListener;

    /**
     * Creates a new {@link WifiConfigurator} that connects through {@code wifiManager}.
     *
     * @param wifiManager the {@link WifiManager} used to connect
     * @param actionListener the listener notified of the connect result
     */
    public WifiConfigurator(WifiManager wifiManager, WifiManager.ActionListener actionListener) {
    	mWifiManager = wifiManager;
    	mActionListener = actionListener;
    }

    /**
     * Check if the password is valid.  A valid password is not null, has a non-zero length, and satisfies the access points requirements.
     * @param password # the AccessPoint password to check
     * @param accessPoint # the AccessPoint that the password belongs to
     * @return # the password is valid for the access point security type
     */
    protected boolean isPasswordValid(String password, AccessPoint accessPoint) {

        // Null or empty input is rejected first. After that, type 2 needs at least 8 characters
        // and any other non-empty password passes.
        if (password == null || accessPoint == null || password.isEmpty()) {
            return false;
        }

        // Passwords that are the wrong length for the security type are invalid
        return !( (accessPoint.isSecurityType(AccessPoint.SECURITY_WEP) && password.length() == 0)  ||
                (accessPoint.isSecurityType(AccessPoint.SECURITY_PSK) && password.length() < 8) );
    }

    /**
     * Check if the password is valid.  A valid password is not null, has a non-zero length, and satisfies the access points requirements.
     * @param password # the AccessPoint password to check
     * @param securityType # the access point security type
     * @return # the password is valid for the access point security type
     */
    protected boolean isPasswordValid(String password, int securityType) {

        // Same rules as above, keyed by the raw security code instead of an AccessPoint.
        if (password == null || password.isEmpty()) {
            return false;
        }

        // Passwords that are the wrong length for the security type are invalid
        return !( (securityType == AccessPoint.SECURITY_WEP && password.length() == 0)  ||
                (securityType == AccessPoint.SECURITY_PSK && password.length() < 8) );
    }

    protected int connect(AccessPoint accessPoint)
    {
        int errorMessageId = 0;

        if (accessPoint.getConfig() == null) {
            Log.e(TAG, "connect: AccessPoint config is null");
            // With no saved config, a new one is built with an empty password.
            errorMessageId = connect(accessPoint.ssid, accessPoint.security, "");
        } else {
            errorMessageId = connect(accessPoint.getConfig());
        }

        return errorMessageId;
    }

    private int connect(WifiConfiguration config)
    {
        int errorMessageId = 0;

        // The platform reports the result asynchronously through mActionListener, so this always
        // returns 0 and connection failures arrive only at the listener.
        mWifiManager.connect(config, mActionListener);

        return errorMessageId;
    }

    private BuellerAccessPoint createBuellerAccessPoint(String ssid, int securityType, String password)
    {
        BuellerAccessPoint bap = null;
        // Any value other than open and WEP, including SECURITY_PSK, becomes a mixed WPA/WPA2
        // configuration allowing both TKIP and CCMP.
        switch (securityType)
        {
            case AccessPoint.SECURITY_NONE:
            {
                bap = new BuellerAccessPoint(ssid);
                break;
            }
            case AccessPoint.SECURITY_WEP:
            {
                bap = new BuellerAccessPoint(ssid, BuellerAccessPoint.SECURITY_WEP, password);
                break;
            }
            default:
            {
                bap = new BuellerAccessPoint(ssid, BuellerAccessPoint.SECURITY_WPA1_2, password);
                break;
            }

        }

        return bap;
    }

    protected int connect(String ssid, int securityType, String password, String ipAddress, String gateway, String networkPrefixLength, String dns1, String dns2)
    {
        int errorMessageId = 0;

        // A bad address string or a non-numeric prefix length ends up as
        // wifi_failed_add_network_message instead of an exception.
        try {

            BuellerAccessPoint bap = createBuellerAccessPoint(ssid, securityType, password);
            InetAddress ip = Inet4Address.getByName(ipAddress);
            int netLength = Integer.parseInt(networkPrefixLength);
            InetAddress g  = Inet4Address.getByName(gateway);
            InetAddress dnsA = TextUtils.isEmpty(dns1) ? null : Inet4Address.getByName(dns1);
            InetAddress dnsB = TextUtils.isEmpty(dns2) ? null : Inet4Address.getByName(dns2);
            bap.setStatic(ip, netLength, g, dnsA, dnsB);
            errorMessageId = connect(bap.getConfiguration());

        } catch (Throwable t) {
            Log.e(TAG, "Unexpected exception: ", t);
            errorMessageId = R.string.wifi_failed_add_network_message;
        }

        return errorMessageId;
    }

    protected int connect(String ssid, int securityType, String password)
    {
        int errorMessageId = 0;

        // There is no catch here, so exceptions propagate to the caller.
        // KnownWifiConfigurator.submitForm catches them.
        BuellerAccessPoint bap = createBuellerAccessPoint(ssid, securityType, password);
        errorMessageId = connect(bap.getConfiguration());


        return errorMessageId;
    }
}
