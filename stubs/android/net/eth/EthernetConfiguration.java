/*
 * Stand-in for the ethernet framework of the device's platform (absent from this host's Android):
 * the configuration of the ethernet interface, by DHCP or static.
 */
package android.net.eth;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class EthernetConfiguration {
    public enum IPAssignment {
        STATIC,
        DHCP,
        UNASSIGNED
    }

    private String mIfaceName;
    private IPAssignment mIpAssignment = IPAssignment.UNASSIGNED;
    private InetAddress mIfaceAddress;
    private InetAddress mGateway;
    private int mPrefixLength;
    private final List<InetAddress> mDnsAddresses = new ArrayList<InetAddress>();

    public String getIfaceName() {
        return mIfaceName;
    }

    public void setIfaceName(String ifaceName) {
        mIfaceName = ifaceName;
    }

    public IPAssignment getIpAssignment() {
        return mIpAssignment;
    }

    public void setIpAssignment(IPAssignment ipAssignment) {
        mIpAssignment = ipAssignment;
    }

    public InetAddress getIfaceAddress() {
        return mIfaceAddress;
    }

    public void setIfaceAddress(InetAddress ifaceAddress) {
        mIfaceAddress = ifaceAddress;
    }

    public InetAddress getGateway() {
        return mGateway;
    }

    public void setGateway(InetAddress gateway) {
        mGateway = gateway;
    }

    public int getPrefixLength() {
        return mPrefixLength;
    }

    public void setPrefixLength(int prefixLength) {
        mPrefixLength = prefixLength;
    }

    public List<InetAddress> getDNSaddresses() {
        return mDnsAddresses;
    }

    /** Adds a DNS server after those already set. */
    public void setDNSaddress(InetAddress dns) {
        mDnsAddresses.add(dns);
    }
}
