/*
 * Stand-in for the ethernet service of the device's platform (getSystemService("ethernet")), which
 * this host lacks: the interface eth0, its hardware address (that of this machine's network
 * interface), and its stored configuration (DHCP until set otherwise). The link is up and
 * connected while the host's connectivity service reports an ethernet network. A new configuration is announced by the INTERFACE_STATE_CHANGE broadcast.
 */
package android.net.eth;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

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

    /** The hardware address of this machine's first network interface that has one. */
    public String getHardwareAddress() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nic.getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                            mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
                }
            }
        } catch (SocketException e) {
            // no interface can be read: no address
        }
        return null;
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
