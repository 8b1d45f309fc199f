/*
 * Stand-in for the ethernet service of the device's platform (getSystemService("ethernet")), which
 * this host lacks: the interface eth0, its hardware address, and its stored configuration (DHCP
 * until set otherwise). The link is up and connected while the host's connectivity service reports
 * an ethernet network. A new configuration is announced by the INTERFACE_STATE_CHANGE broadcast.
 */
package android.net.eth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.InetAddress;

public class TIEthernetManager {
    public static final String INTERFACE_STATE_CHANGED_ACTION = "android.net.eth.INTERFACE_STATE_CHANGE";
    public static final String EXTRA_NETWORK_INFO = "networkInfo";
    private static final String INTERFACE = "eth0";

    private final Context mContext;
    private EthernetConfiguration mConfiguration = new EthernetConfiguration();

    public TIEthernetManager(Context context) {
        mContext = context;
        mConfiguration.setIfaceName(INTERFACE);
        mConfiguration.setIpAssignment(EthernetConfiguration.IPAssignment.DHCP);
    }

    public synchronized EthernetConfiguration readConfiguration() {
        return mConfiguration;
    }

    public synchronized void updateIfaceConfiguration(EthernetConfiguration configuration) {
        mConfiguration = configuration;
        mContext.sendBroadcast(new Intent(INTERFACE_STATE_CHANGED_ACTION)
                .putExtra(EXTRA_NETWORK_INFO, ethernetInfo()));
    }

    public String getInterfaceName() {
        return INTERFACE;
    }

    public boolean isEthernetUp() {
        NetworkInfo info = ethernetInfo();
        return info != null && info.isAvailable();
    }

    public boolean isEthernetConnected() {
        NetworkInfo info = ethernetInfo();
        return info != null && info.isConnected();
    }

    /** A locally administered address made from the device's serial number. */
    public String getHardwareAddress() {
        int hash = Build.SERIAL.hashCode();
        return String.format("02:00:%02x:%02x:%02x:%02x", (hash >>> 24) & 0xff, (hash >>> 16) & 0xff,
                (hash >>> 8) & 0xff, hash & 0xff);
    }

    /** Whether gateway lies in the subnet of address with the prefix length. */
    public static boolean isRequestedRouteValid(InetAddress address, InetAddress gateway, int prefixLength) {
        byte[] a = address.getAddress();
        byte[] g = gateway.getAddress();
        if (a.length != g.length || prefixLength < 0 || prefixLength > a.length * 8) {
            return false;
        }
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (g[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private NetworkInfo ethernetInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    }
}
