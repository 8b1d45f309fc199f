/*
 * Drives a wizard form for entering a static Ethernet configuration and applies it through the
 * Ethernet manager. The constructor chains five fields in the order IP address, prefix length,
 * gateway, DNS 1, DNS 2. It prefills them from the current configuration when Ethernet is
 * connected or idle. The form then calls back into this listener: validateField checks each field,
 * getValidateErrorMessage supplies the text for a field that failed, and submitForm applies the
 * settings through connect. The gateway check records in mGatewayErrorMessageId which message to
 * show, and getValidateErrorMessage later reads it.
 */
package com.amazon.bueller.settings.bueller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.eth.EthernetConfiguration;
import android.net.eth.TIEthernetManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.bueller.settings.R;
import com.amazon.tv.view.inputmethod.WizardField;
import com.amazon.tv.view.inputmethod.WizardForm;
import com.amazon.tv.view.inputmethod.WizardListener;

import java.net.InetAddress;
import java.util.List;

public class EthernetConfigurator implements WizardListener
{
    private static final String TAG = EthernetConfigurator.class.getSimpleName();

    private final Context mContext;
    private final TIEthernetManager mEthManager;
    private final WizardForm mWizardForm;
    private final WizardField mIpAddress;
    private final WizardField mNetworkPrefixLength;
    private final WizardField mGateway;
    private final WizardField mDNS1;
    private final WizardField mDNS2;

    /**
     * Set by validateField when the gateway fails, to either the no-route or the invalid-gateway
     * message. A value of 0 means no message, and getValidateErrorMessage then returns null.
     */
    private int mGatewayErrorMessageId = 0;
    /**
     * Interface name written into the configuration by connect; replaced by the name from the
     * current configuration when the constructor prefills the fields.
     */
    private String mIfaceName = "custom static"; // this the default

    public EthernetConfigurator(View viewParent) {
        mContext = viewParent.getContext();
        if (mContext == null) {
            Log.e(TAG, "EthernetConfigurator: missing context");
            throw new IllegalArgumentException("EthernetConfigurator: missing context");
        }
        mWizardForm = new WizardForm((ViewGroup) viewParent, mContext);

        mIpAddress = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mIpAddress.setHint(mContext.getString(R.string.ethernet_ip_address_hint));
        mIpAddress.setLabel(mContext.getString(R.string.ipaddress_prompt));
        // IP address, prefix length and gateway are marked non-empty. The two DNS fields get no
        // setAllowEmpty call, and validateField accepts them when empty.
        mIpAddress.setAllowEmpty(false);

        mNetworkPrefixLength = new WizardField(WizardField.TYPE_NUMBER);
        mNetworkPrefixLength.setHint(mContext.getString(R.string.ethernet_network_prefix_length_hint));
        mNetworkPrefixLength.setLabel(mContext.getString(R.string.network_prefix_length_prompt));
        mNetworkPrefixLength.setAllowEmpty(false);

        mGateway = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mGateway.setHint(mContext.getString(R.string.ethernet_gateway_hint));
        mGateway.setLabel(mContext.getString(R.string.gateway_prompt));
        mGateway.setAllowEmpty(false);

        mDNS1 = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mDNS1.setHint(mContext.getString(R.string.ethernet_dns1_hint));
        mDNS1.setLabel(mContext.getString(R.string.dns1_prompt));

        mDNS2 = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mDNS2.setHint(mContext.getString(R.string.ethernet_dns2_hint));
        mDNS2.setLabel(mContext.getString(R.string.dns2_prompt));

        // Sets the order in which the wizard steps through the fields. The prefix-length and
        // gateway checks read the current values of the earlier fields.
        mIpAddress.setNextField(mNetworkPrefixLength);
        mNetworkPrefixLength.setNextField(mGateway);
        mGateway.setNextField(mDNS1);
        mDNS1.setNextField(mDNS2);

        mWizardForm.setWizardListener(this);
        mWizardForm.setFirstField(mIpAddress);
        mWizardForm.setDefaultActionLabel(mContext.getString(R.string.connect));

        mEthManager = (TIEthernetManager) mContext.getSystemService("ethernet");
        ConnectivityManager cm = 
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        // Prefill happens only for CONNECTED or IDLE; otherwise the fields start empty and
        // mIfaceName keeps its default. The isEthernetConnected cross-check below only logs and
        // does not change whether prefill happens.
        if (NetworkInfo.DetailedState.CONNECTED == networkInfo.getDetailedState() ||
            NetworkInfo.DetailedState.IDLE == networkInfo.getDetailedState()) {
            // Checking can help verify that state hasn't changed erroneously
            if (!mEthManager.isEthernetConnected()) {
                Log.e(TAG, "Ethernet appearing as disconnected when it is actually connected!");
            } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Ethernet shown as connected");
            }
            fillFieldsFromConfig(mEthManager.readConfiguration());
        }
    }

    public void run() {
        mWizardForm.showWizard();
    }

    @Override
    public boolean validateField(WizardField field) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "validateField: " + field);
        }
        // Each failing branch returns false early. Reaching the end returns true, including for an
        // unrecognized field.
        boolean valid = false;
        if (field == mIpAddress) {
                String ipAddr = field.getCurrentValue();
                try {
                    // Called only for its exception: any string it cannot parse as a numeric
                    // address throws IllegalArgumentException and fails the field.
                    NetworkUtils.numericToInetAddress(ipAddr);
                } catch(IllegalArgumentException e) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "validateField: exception", e);
                    }
                    return valid;
                }
        } else if (field == mNetworkPrefixLength) {
            try {
                int networkPrefixLength =
                    Integer.parseInt(field.getCurrentValue());
                // Only prefix lengths 0 to 32 pass; text that is not a number fails through the
                // NumberFormatException catch below.
                if (networkPrefixLength < 0 || networkPrefixLength > 32) {
                    return valid;
                }
                // try to find a suitable guess for the gateway if the user hasn't put
                // anything into the field
                if (mGateway.getCurrentValue().isEmpty()) {
                    InetAddress inetAddr =
                          NetworkUtils.numericToInetAddress(mIpAddress.getCurrentValue());
                    String strGateway = getSuggestedGateway(inetAddr, networkPrefixLength);
                    if (strGateway != null && !(strGateway.equals(mGateway.getHint()))) {
                        mGateway.setHint(strGateway);
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "validateField: updating gateway hint.");
                        }
                    }
                }
            } catch (NumberFormatException e) {
                return valid;
            }
        } else if (field == mGateway) {
            try {
                String strGateway = mGateway.getCurrentValue();
                InetAddress inetGateway = NetworkUtils.numericToInetAddress(strGateway);
                InetAddress inetAddr =
                      NetworkUtils.numericToInetAddress(mIpAddress.getCurrentValue());
                int networkPrefixLength =
                    Integer.parseInt(mNetworkPrefixLength.getCurrentValue());
                // Takes the address, the gateway and the prefix together, so the gateway is judged
                // against the entered address and prefix rather than on its own.
                if (!TIEthernetManager.isRequestedRouteValid(
                                        inetAddr, inetGateway, networkPrefixLength)) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "validateField: gateway request route not valid.");
                    }
                    mGatewayErrorMessageId = R.string.ethernet_gateway_no_route;
                    return valid;
                }
                
            } catch (Throwable t) {
                // null message values could be exceptions
                Log.w(TAG, "validateField exception ", t);
                // Any failure while parsing the three values lands here with the generic
                // invalid-gateway message, including an empty or malformed prefix.
                mGatewayErrorMessageId = R.string.ethernet_ip_settings_invalid_gateway;
                return valid;
            }
        } else if (field == mDNS1 || field == mDNS2) {
            String dns = field.getCurrentValue();
            // Empty DNS entries pass here; submitForm is where at least one DNS value is required.
            if (!dns.isEmpty()) {
                try {
                    NetworkUtils.numericToInetAddress(dns);
                } catch(IllegalArgumentException e) {
                    return valid;
                }
            }
        } else {
            Log.e(TAG, "validateField: attempting to validate an unknown field");
        }
        valid = true;
        return valid;
    }

    @Override
    public String getValidateErrorMessage(WizardField field) {
        String msg = null;
        int errorId = 0;
        if (field == mIpAddress) {
            errorId = R.string.ethernet_ip_settings_invalid_ip_address;
        } else if (field == mNetworkPrefixLength) {
            errorId = R.string.ethernet_ip_settings_invalid_network_prefix_length;
        } else if (field == mGateway) {
            // Uses whichever message the last failed gateway check stored; before any failure it
            // is 0, so the method returns null.
            errorId = mGatewayErrorMessageId;
        } else if (field == mDNS1 || field == mDNS2) {
            errorId = R.string.ethernet_ip_settings_invalid_dns;
        } else {
            Log.e(TAG, "validateField: attempting to validate an unknown field");
        }
        if (errorId != 0) {
            msg = mContext.getString(errorId);
        }
        return msg;
    }

    @Override
    public boolean submitForm() {
        boolean submitted = false;
        // Refuses only when both DNS fields are empty. The form then uses getSubmitErrorField and
        // getSubmitErrorMessage to point at DNS 1.
        if (!(mDNS1.getCurrentValue().isEmpty() && mDNS2.getCurrentValue().isEmpty())) {
            connect();
            submitted = true;
        }
        return submitted;
    }

    @Override
    public WizardField getSubmitErrorField() {
        // No matter which DNS field was hinted, this is where we set the form focus
        return mDNS1;
    }

    @Override
    public String getSubmitErrorMessage() {
        return mContext.getString(R.string.ethernet_ip_settings_invalid_dns);
    }   

    @Override
    public void cancelForm() {
        // No-op
    }


    //
    // --- Private Methods ---
    //
    private void fillFieldsFromConfig(EthernetConfiguration config) {
        // A null config is logged and leaves every field, and mIfaceName, as they were.
        if (config == null) {
            Log.e(TAG, "null config");
        } else {
            mIfaceName = config.getIfaceName();
            EthernetConfiguration.IPAssignment assign = config.getIpAssignment();
            // Only a STATIC assignment with an address fills the fields. With any other
            // assignment, mIfaceName has already been taken but the fields stay empty.
            if (assign == EthernetConfiguration.IPAssignment.STATIC && config.getIfaceAddress() != null) {
                mIpAddress.setValue(config.getIfaceAddress().getHostAddress());
                mNetworkPrefixLength.setValue(Integer.toString(config.getPrefixLength()));
                if (config.getGateway() == null) {
                    Log.w(TAG, "fillFieldsFromConfig: null gateway");
                } else {
                    mGateway.setValue(config.getGateway().getHostAddress());
                }
                // At most the first two DNS addresses are used; any further entries are ignored.
                List<InetAddress> dnses = config.getDNSaddresses();
                if (dnses.size() > 0) {
                    mDNS1.setValue(dnses.get(0).getHostAddress());
                    if (dnses.size() > 1) {
                        mDNS2.setValue(dnses.get(1).getHostAddress());
                    }
                }
            } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "fillFieldsFromConfig: not static " + assign.toString());
            }
        }
    }

    private String getSuggestedGateway(InetAddress inetAddr, int networkPrefixLength) {
        String suggested = null;
        try {
            InetAddress netPart = new IpPrefix(inetAddr, networkPrefixLength).getAddress();
            if (netPart != null) {
                // if the last byte is zero, set it to one: the first host address
                byte[] addr = netPart.getAddress();
                if (addr[addr.length - 1] == 0) {
                    addr[addr.length - 1] = 1;
                }
                suggested = InetAddress.getByAddress(addr).getHostAddress();
            }
        } catch (Throwable t) {
            Log.w(TAG, "getSuggestedGateway exception", t);
        }
        return suggested;
    }


    /**
     * Builds a STATIC configuration from the field values and hands it to
     * updateIfaceConfiguration. The address, prefix and gateway are parsed here without a catch,
     * so a parse exception propagates to the caller of submitForm. DNS 1 is added before DNS 2.
     */
    private void connect() {
        EthernetConfiguration ec = new EthernetConfiguration();
        ec.setIfaceName(mIfaceName);
        ec.setIpAssignment(EthernetConfiguration.IPAssignment.STATIC);
        String strIpAddress = mIpAddress.getValue();
        InetAddress inetAddr = NetworkUtils.numericToInetAddress(strIpAddress);
        ec.setIfaceAddress(inetAddr);
        int networkPrefixLength =
            Integer.parseInt(mNetworkPrefixLength.getValue());
        ec.setPrefixLength(networkPrefixLength);
        String strGateway = mGateway.getValue();
        InetAddress inetGateway = NetworkUtils.numericToInetAddress(strGateway);
        ec.setGateway(inetGateway);
        // only set DNSes that we have values or hints for
        String dns1 = mDNS1.getValue();
        if (!TextUtils.isEmpty(dns1)) {
            ec.setDNSaddress(NetworkUtils.numericToInetAddress(dns1));
        }
        String dns2 = mDNS2.getValue();
        if (!TextUtils.isEmpty(dns2)) {
            ec.setDNSaddress(NetworkUtils.numericToInetAddress(dns2));
        }

        mEthManager.updateIfaceConfiguration(ec);
    }
}
