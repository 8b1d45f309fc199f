/*
 * Turns an SSID (alone or with one of this class's security codes and a password) or a scan result
 * into a WifiConfiguration, while keeping the name, BSSID, signal level and security kind for
 * display and sorting. Each constructor sets the name first, then builds a map of the five
 * capability keys (WEP, WPA-PSK, WPA2-PSK, TKIP, CCMP). buildWifiConfig reads that map to fill in
 * the key management, protocols and ciphers, and to record mSecurityType. Making the map also sets
 * mSecure as a side effect. setPassword and the IP setters then edit the same stored configuration
 * that getConfiguration hands out.
 */
package com.amazon.bueller.settings.wifi;

import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.StaticIpConfiguration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.amazon.bueller.settings.R;

import java.net.InetAddress;
import java.util.TreeMap;

/**
 * Class to keep track of Access Point information.
 */
public class BuellerAccessPoint implements Comparable<BuellerAccessPoint> {

    private static final String CAP_WEP = "WEP";
    private static final String CAP_WPA = "WPA-PSK";
    private static final String CAP_WPA2 = "WPA2-PSK";
    /**
     * The TKIP and CCMP keys take the cipher names from WifiConfiguration.GroupCipher.strings, so
     * they can match cipher text inside a scan result's capabilities string.
     */
    private static final String CAP_TKIP = WifiConfiguration.GroupCipher.strings[WifiConfiguration.GroupCipher.TKIP];
    private static final String CAP_CCMP = WifiConfiguration.GroupCipher.strings[WifiConfiguration.GroupCipher.CCMP];

    /**
     * The number of signal levels to divide strength into.
     */
    private static final int SIGNAL_STRENGTH_LEVELS = 4;

    /**
     * These codes drive getSecurityType and makeSecurityMap. They are not AccessPoint's SECURITY_*
     * codes, which WifiConfigurator receives and maps to these.
     */
    public static final int SECURITY_WEP = 0;
    public static final int SECURITY_WPA = 1;
    public static final int SECURITY_WPA2 = 2;
    public static final int SECURITY_WPA1_2 = 3;


    /**
     * Set before buildWifiConfig runs in every constructor, because buildWifiConfig reads it for
     * the SSID.
     */
    private final String mName;
    /**
     * Only the ScanResult constructor sets this, so equals can match by BSSID only for access
     * points built from a scan.
     */
    private String mMACAddress;
    private int mSignal;
    private boolean mSecure;

    /**
     * Holds one of the SECURITY_* codes above and is chosen only in buildWifiConfig. It is read by
     * getSecurityType and setPassword.
     */
    private int mSecurityType;

    private WifiConfiguration mWifiConfig;

    /** Build an open network configuration. */
    public BuellerAccessPoint(String ssid) {
        mName = ssid;

        TreeMap<String,Boolean> securityMap = makeBlankSecurityMap();
        buildWifiConfig(securityMap);
    }

    /**
     * securityType takes this class's codes, not AccessPoint's. setPassword has to come after
     * buildWifiConfig, since it reads mSecurityType and writes into mWifiConfig.
     */
    public BuellerAccessPoint(String ssid, int securityType, String password)
    {
        mName = ssid;
        TreeMap<String,Boolean> securityMap = makeSecurityMap(securityType);
        buildWifiConfig(securityMap);
        setPassword(password);
    }

    /**
     * Build from a ScanResult
     */
    public BuellerAccessPoint(ScanResult network) {
        mMACAddress = network.BSSID;
        mName = network.SSID;
        // Maps the RSSI in network.level onto levels 0 to 3. compareTo sorts by this level.
        mSignal = WifiManager.calculateSignalLevel(network.level, SIGNAL_STRENGTH_LEVELS);


        TreeMap<String,Boolean> securityMap = makeSecurityMap(network.capabilities);
        buildWifiConfig(securityMap);
    }

    private void buildWifiConfig(TreeMap<String,Boolean> securityMap) {
        mWifiConfig = new WifiConfiguration();
        mWifiConfig.SSID = AccessPoint.convertToQuotedString(mName);
        mWifiConfig.status = WifiConfiguration.Status.ENABLED;
        // Marking the SSID hidden lets the configuration connect even when the network does not
        // broadcast its SSID.
        mWifiConfig.hiddenSSID = true;


        // All five keys are always present because every map starts from makeBlankSecurityMap, so
        // unboxing these Booleans cannot meet null. WEP is tested first, so a map that also has
        // WPA keys still gives a WEP configuration.
        if (securityMap.get(CAP_WEP)) {
            mSecurityType = SECURITY_WEP;
            mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            mWifiConfig.wepTxKeyIndex = 0;
        } else if (securityMap.get(CAP_WPA) || securityMap.get(CAP_WPA2)) {

            // WPA2 always adds the RSN protocol, and the mixed case also adds WPA. For example,
            // "[WPA-PSK-TKIP+CCMP][WPA2-PSK-TKIP+CCMP]" gives SECURITY_WPA1_2 with both protocols
            // and both pairwise ciphers.
            if (securityMap.get(CAP_WPA2)) {
                if (securityMap.get(CAP_WPA)) {
                    mSecurityType = SECURITY_WPA1_2;
                    mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                }
                else
                {
                    mSecurityType = SECURITY_WPA2;
                }
                mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            } else {
                mSecurityType = SECURITY_WPA;
                mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            }

            mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);


            // Pairwise ciphers are allowed only when the map lists them. A plain "[WPA2-PSK]" with
            // no cipher named leaves allowedPairwiseCiphers empty.
            if (securityMap.get(CAP_TKIP))
            {
                mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }
            if (securityMap.get(CAP_CCMP))
            {
                mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            }
        } else {
            // No WEP or WPA key, so the network is open and mSecurityType stays at its default.
            mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        }
    }

    private TreeMap<String,Boolean> makeBlankSecurityMap() {
        TreeMap<String,Boolean> securityMap = new TreeMap<String, Boolean>();
        securityMap.put(CAP_WEP, false);
        securityMap.put(CAP_WPA, false);
        securityMap.put(CAP_WPA2, false);
        securityMap.put(CAP_TKIP, false);
        securityMap.put(CAP_CCMP, false);
        return securityMap;
    }

    /**
     * Only SECURITY_WEP and SECURITY_WPA1_2 set any key, and mark the network secure. Any other
     * value leaves the map blank, which produces an open configuration.
     */
    private TreeMap<String,Boolean> makeSecurityMap(int security)
    {
        TreeMap<String,Boolean> securityMap = makeBlankSecurityMap();
        switch (security)
        {
            case SECURITY_WEP:
            {
                securityMap.put(CAP_WEP, true);
                mSecure = true;
                break;
            }
            case SECURITY_WPA1_2:
            {
                securityMap.put(CAP_WPA, true);
                securityMap.put(CAP_WPA2, true);
                securityMap.put(CAP_TKIP, true);
                securityMap.put(CAP_CCMP, true);
                mSecure = true;
                break;
            }
            default: break;
        }

        return securityMap;
    }

    private TreeMap<String,Boolean> makeSecurityMap(String capabilities)
    {
        TreeMap<String,Boolean> securityMap = makeBlankSecurityMap();

        // Each key is matched as a substring of the capabilities text. Putting a new value under
        // an existing key does not change the map's structure, so iterating keySet while updating
        // it is allowed. Any match, including a cipher name alone, marks the network secure.
        for (String securityKey : securityMap.keySet())
        {
            if (capabilities.contains(securityKey))
            {
                securityMap.put(securityKey, true);
                mSecure = true;
            }
        }

        return securityMap;
    }

    public String getAddress()
    {
        return mMACAddress;
    }

    public String getName()
    {
        return mName;
    }

    public int getSignalStrength()
    {
        return mSignal;
    }

    public boolean isSecure()
    {
        return mSecure;
    }

    /** Return the string resource ID describing the security type. */
    public int getSecurityType() {
        final int resourceId;

        // An open network leaves mSecurityType at 0, which equals SECURITY_WEP, so the mSecure
        // test must come before the switch.
        if (!mSecure) {
            resourceId = R.string.network_wifi_security_open;
        } else {
            switch (mSecurityType) {
                case SECURITY_WEP: {
                    resourceId = R.string.network_wifi_security_wep;
                    break;
                }
                case SECURITY_WPA: {
                    resourceId = R.string.network_wifi_security_wpa;
                    break;
                }
                case SECURITY_WPA2: {
                    resourceId = R.string.network_wifi_security_wpa2;
                    break;
                }
                case SECURITY_WPA1_2: {
                    resourceId = R.string.network_wifi_security_wpa1_2;
                    break;
                }
                default: resourceId = 0;
            }
        }

        return resourceId;
    }

    public void setPassword(String password)
    {
        // Between the quotes the key is taken as it is, so quotes and backslashes stay unescaped.
        if (mSecurityType == SECURITY_WEP) {

            // A hex key is stored unquoted, while any other key is stored quoted as an ASCII
            // passphrase.
            int length = password.length();
            // Hex key lengths for 64-, 128- and 256-bit WEP
            if ((length == 10 || length == 26 || length == 58) &&
                    password.matches("[0-9a-fA-F]*")) {
                // For example, a 10-character key such as "0123456789" is stored as it is, while
                // "abc" becomes "\"abc\"".
                mWifiConfig.wepKeys[0] = password;
            } else {
                mWifiConfig.wepKeys[0] = String.format("\"%s\"", password);
            }

        } else if ((mSecurityType == SECURITY_WPA) || (mSecurityType == SECURITY_WPA2)
                || (mSecurityType == SECURITY_WPA1_2) ) {
            // Exactly 64 hex digits are taken as a raw pre-shared key. Anything else, such as
            // "password1", is quoted as a passphrase.
            if (password.matches("[0-9a-fA-F]{64}")) {
                mWifiConfig.preSharedKey = password;
            } else {
                mWifiConfig.preSharedKey = String.format("\"%s\"", password);
            }
        }
    }

    /** Set DHCP for IP configuration. */
    public void setDHCP()
    {
        mWifiConfig.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
        // Dropping the static configuration drops the address, gateway and DNS servers set by an
        // earlier setStatic.
        mWifiConfig.setStaticIpConfiguration(null);
    }

    /** Set a static IP configuration. */
    public void setStatic(InetAddress ipAddress, int networkPrefixLength, InetAddress gateway,
            InetAddress dns1, InetAddress dns2) {
        mWifiConfig.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
        // The new settings replace those of an earlier setStatic. A null DNS server is left out.
        StaticIpConfiguration staticConfig = new StaticIpConfiguration();
        staticConfig.ipAddress = new LinkAddress(ipAddress, networkPrefixLength);
        staticConfig.gateway = gateway;
        if (dns1 != null) {
            staticConfig.dnsServers.add(dns1);
        }
        if (dns2 != null) {
            staticConfig.dnsServers.add(dns2);
        }
        mWifiConfig.setStaticIpConfiguration(staticConfig);
    }

    public WifiConfiguration getConfiguration()
    {
        return mWifiConfig;
    }

    /**
     * Returns {@code true} if the {@link ScanResult} has the "EAP" capability. (We can't
     * configure these (EAP) SSIDs from this app, so ignore them.)
     *
     * @param result the {@link ScanResult} to check
     */
    public static boolean isTooSecure(ScanResult result) {
        // Substring match, so any capability entry containing "EAP", such as "[WPA2-EAP-CCMP]",
        // counts.
        return result.capabilities.contains("EAP");
    }


    @Override public boolean equals(Object o)
    {
        boolean equal = false;
        if (o instanceof BuellerAccessPoint)
        {
            BuellerAccessPoint other = (BuellerAccessPoint)o;

            boolean matchName = other.mName.equals(mName);
            // The BSSID counts only when this object has one, so two access points built without a
            // scan result are compared by name alone.
            boolean matchBssid = mMACAddress != null && mMACAddress.equals(other.mMACAddress);
            // Either a matching SSID or a matching BSSID is enough, so entries for different
            // BSSIDs of one network compare equal.
            equal = matchName || matchBssid;

        }
        return equal;
    }

    @Override
    public int compareTo(BuellerAccessPoint another) {
        int result;

        // Sorts stronger signals first. A level of 3 against 1 gives -1, and equal levels fall
        // back to ordering by name.
        if (mSignal > another.mSignal)
        {
            result = -1;
        }
        else if (mSignal < another.mSignal)
        {
            result = 1;
        }
        else
        {
            result = mName.compareTo(another.mName);
        }
        return result;
    }
}
