/*
 * Shows a wizard form for an existing AccessPoint and connects to it through the WifiConfigurator
 * connect methods. The constructor builds the fields and links them into a chain: password, IP
 * address, gateway, prefix length and two DNS servers. Validation checks only the password, stores
 * it on the access point and clears the IP field. submitForm then picks a static-IP connect, a
 * connect built from SSID, security and password, or a connect with the saved configuration. The
 * error id it stores is what getSubmitErrorMessage later resolves.
 */
package com.amazon.bueller.settings.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.tv.view.inputmethod.WizardField;
import com.amazon.tv.view.inputmethod.WizardForm;
import com.amazon.tv.view.inputmethod.WizardListener;

/**
 * A {@link KnownWifiConfigurator} displays a form to configure an existing WiFi access point.
 */
public class KnownWifiConfigurator extends WifiConfigurator implements WizardListener {

    /** Private tag for logging. */
    private static final String TAG = KnownWifiConfigurator.class.getSimpleName();

    /** The context in which the form is being displayed. */
    private final Context mContext;

    /** The access point being configured. */
    private final AccessPoint mAccessPoint;

    /** The wizard form to configure WiFi. */
    private final WizardForm mWizardForm;

    /** The password field. */
    private final WizardField mPassword;

    /**  The IP address field. */
    private final WizardField mIpAddress;

    /** The network prefix length field. */
    private final WizardField mNetworkPrefixLength;

    /** The gateway field. */
    private final WizardField mGateway;

    /** The primary DNS field. */
    private final WizardField mDNS1;

    /** The secondary DNS field. */
    private final WizardField mDNS2;

    /** The string ID for an error message. */
    private int mErrorMessageId = 0;

    /**
     * Creates a new {@link KnownWifiConfigurator} wrapper to display {@code accessPoint} in {@code
     * view}.
     *
     * @param viewParent the {@link View} enclosing the {@link WizardForm} for WiFi settings
     * @param accessPoint the {@link AccessPoint} to show in the form
     */
    public KnownWifiConfigurator(View viewParent, AccessPoint accessPoint,
            WifiManager wifiManager, WifiManager.ActionListener actionListener) {
        // The superclass keeps the WifiManager and listener that every connect call here goes
        // through.
        super(wifiManager, actionListener);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "accessPoint: " + accessPoint);
        }
        mContext = viewParent.getContext();
        // Checked before any field is built, because every hint and label is read through this
        // context.
        if (mContext == null) {
            Log.e(TAG, "KnownWifiConfigurator: missing context");
            throw new IllegalArgumentException("KnownWifiConfigurator: missing context");
        }
        mAccessPoint = accessPoint;

        // viewParent must really be a ViewGroup, or this cast throws.
        mWizardForm = new WizardForm((ViewGroup) viewParent, mContext);

        mPassword = new WizardField(WizardField.TYPE_PASSWORD);
        mPassword.setHint(mContext.getString(R.string.wifi_password_hint));
        String label = mContext.getString(R.string.network_password_text) + " "
            + mAccessPoint.getTitle().toString();
        mPassword.setLabel(label);
        mPassword.setAllowEmpty(false);
        mPassword.setIcon(1);

        mIpAddress = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mIpAddress.setHint(mContext.getString(R.string.wifi_ip_address_hint));
        mIpAddress.setLabel(mContext.getString(R.string.ipaddress_prompt));
        mIpAddress.setAllowEmpty(false);

        mNetworkPrefixLength = new WizardField(WizardField.TYPE_NUMBER);
        mNetworkPrefixLength.setHint(mContext.getString(R.string.ethernet_network_prefix_length_hint));
        mNetworkPrefixLength.setLabel(mContext.getString(R.string.network_prefix_length_prompt));
        mNetworkPrefixLength.setAllowEmpty(false);

        mGateway = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mGateway.setHint(mContext.getString(R.string.wifi_gateway_hint));
        mGateway.setLabel(mContext.getString(R.string.wifi_gateway));
        mGateway.setAllowEmpty(false);

        mDNS1 = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mDNS1.setHint(mContext.getString(R.string.wifi_dns1_hint));
        mDNS1.setLabel(mContext.getString(R.string.wifi_dns1));

        mDNS2 = new WizardField(WizardField.TYPE_IP_ADDRESS);
        mDNS2.setHint(mContext.getString(R.string.wifi_dns2_hint));
        mDNS2.setLabel(mContext.getString(R.string.wifi_dns2));


        // The password leads to the IP address through setAdvanceField. After that the fields
        // chain through setNextField in this order: IP address, gateway, prefix length, DNS1,
        // DNS2.
        mPassword.setAdvanceField(mIpAddress);
        mIpAddress.setNextField(mGateway);
        mGateway.setNextField(mNetworkPrefixLength);
        mNetworkPrefixLength.setNextField(mDNS1);
        mDNS1.setNextField(mDNS2);

        mWizardForm.setWizardListener(this);

        mWizardForm.setFirstField(mPassword);

        mWizardForm.setDefaultActionLabel(mContext.getString(R.string.connect));
    }

    /**
     * Runs the form to configure {@link #mAccessPoint}.
     */
    public void run() {
        mWizardForm.showWizard();
    }

    /**
     * Runs the form, showing the given error message.
     * @param msgError # the String error to display on next form
     */
    public void runWithErrorString(String msgError) {
        mWizardForm.showWizardWithError(msgError);
    }

    @Override
    public boolean validateField(WizardField field) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "validateField: " + field);
        }

        // Only the password is checked here. Bad IP or prefix text shows up later, when connect
        // parses it and returns the failed-add-network message.
        if (field == mPassword) {

            // Rejects null or empty passwords, and PSK passwords shorter than 8 characters. A
            // 7-character "secret1" on a PSK network fails.
            if (!isPasswordValid(mPassword.getCurrentValue(), mAccessPoint)) {
                return false;
            }

            mAccessPoint.setPassword(mPassword.getCurrentValue());
            // Clearing the IP field means submitForm takes a non-static path unless the user types
            // an address afterwards.
            mIpAddress.getInputField().setText("");
        }

        return true;
    }

    @Override
    public String getValidateErrorMessage(WizardField field) {
        // Only the password has a message. Other fields get null.
        int stringId = 0;
        if (field == mPassword) {
            stringId = R.string.wifi_invalid_password_message;
        }

        String message = null;
        if (stringId != 0) {
            message = mContext.getString(stringId);
        }
        return message;
    }

    @Override
    public boolean submitForm() {
        try {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "submitForm");
            }

            // A typed IP address always means a static configuration. Otherwise, an access point
            // with no saved config is rebuilt from SSID, security and password, and one with a
            // saved config connects with that config.
            if (mIpAddress.getCurrentValue() != null && !mIpAddress.getCurrentValue().isEmpty()) {
                mErrorMessageId = connect(mAccessPoint.ssid, mAccessPoint.security,
                                          mPassword.getCurrentValue(),
                                          mIpAddress.getCurrentValue(),
                                          mGateway.getCurrentValue(),
                                          mNetworkPrefixLength.getCurrentValue(),
                                          mDNS1.getCurrentValue(),
                                          mDNS2.getCurrentValue());
            } else if (mAccessPoint.getConfig() == null) {
                mErrorMessageId = connect(mAccessPoint.ssid, mAccessPoint.security, mPassword.getCurrentValue());
            } else {
                mErrorMessageId = connect(mAccessPoint);
            }


            // The WifiConfigurator connect methods return 0 once the request reaches
            // WifiManager.connect. The outcome of the connection itself goes to the action
            // listener.
            return mErrorMessageId == 0;

        } catch (Throwable t) {
            // Any throwable is reported and turned into the failed-add-network message, so the
            // form shows an error instead of the exception escaping.
            UnhandledException.onException(TAG, t);
            mErrorMessageId = R.string.wifi_failed_add_network_message;
            return false;
        }
    }

    @Override
    public WizardField getSubmitErrorField() {
        // Submit errors are always shown against the password field.
        return mPassword;
    }

    @Override
    public String getSubmitErrorMessage() {
        // Resolves the id that the most recent submitForm stored.
        return mContext.getString(mErrorMessageId);
    }

    @Override
    public void cancelForm() {
        // Cancelling only logs. No access point or configuration state is changed.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "cancelForm");
        }
        // Nothing to do
    }

}
