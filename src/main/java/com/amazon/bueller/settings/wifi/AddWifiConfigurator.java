package com.amazon.bueller.settings.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.bueller.settings.R;
import com.amazon.tv.view.inputmethod.WizardField;
import com.amazon.tv.view.inputmethod.WizardForm;
import com.amazon.tv.view.inputmethod.WizardListener;

/**
 * Runs a step-by-step form that adds a network by SSID, with an optional static IP, and passes the
 * result to connect.
 */
public class AddWifiConfigurator extends WifiConfigurator implements WizardListener {

    private static final String TAG = AddWifiConfigurator.class.getSimpleName();

    private final Context mContext;

    // fields for the default configuration
    private final WizardForm mWizardForm;
    private final WizardField mSSID;
    private final WizardField mSecurity;
    private final WizardField mNetworkPassword;
    private final WizardField mIpAddress;
    private final WizardField mNetworkPrefixLength;
    private final WizardField mGateway;
    private final WizardField mDNS1;
    private final WizardField mDNS2;
    private final WizardField mNoSecurityConfirmation;
    private final WizardField mFullConfirmation;

    private String mPassword;
    private int mSecurityType;
    private int mErrorMessageId = 0;

    /**
     * An Object for managing WizardForm based Add Wifi Configuration.
     *
     * @param viewParent
     *            - the view parent of the wizard field.
     * @param wifiManager
     *            - the wifi manager used to manage wifi configurations.
     * @param wifiActionListener
     *            - the callback for adding and
     *            connecting specified Wifi network secure/open.
     */
    public AddWifiConfigurator(final View viewParent,
            final WifiManager wifiManager, final WifiManager.ActionListener wifiActionListener) {
        super(wifiManager, wifiActionListener);
        mContext = viewParent.getContext();
        // Fails at construction, because every label and the form itself need the context.
        if (mContext == null) {
            Log.e(TAG, "AddWifiConfigurator: missing context");
            throw new IllegalArgumentException("AddWifiConfigurator: missing context");
        }
        mWizardForm = new WizardForm((ViewGroup) viewParent, mContext);
        mSSID = new WizardField(WizardField.TYPE_TEXT);
        mSSID.setLabel(mContext.getString(R.string.ssid_hint));
        mSecurity = new WizardField(WizardField.TYPE_DROP_DOWN,
                mContext.getResources().getStringArray(R.array.wifi_security_type));
        mSecurity.setLabel(mContext.getString(R.string.security_type_text));
        mNetworkPassword = new WizardField(WizardField.TYPE_PASSWORD);
        mNetworkPassword.setLabel(mContext.getString(R.string.network_password_text));
        mNetworkPassword.setAllowEmpty(false);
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
        mNoSecurityConfirmation = new WizardField(WizardField.TYPE_READ_ONLY);
        mNoSecurityConfirmation.setLabel(mContext.getString(R.string.summary_text));
        mFullConfirmation = new WizardField(WizardField.TYPE_READ_ONLY);
        mFullConfirmation.setLabel(mContext.getString(R.string.summary_text));

        // Flow: SSID → security → password → short confirmation. Option 0 of the security
        // drop-down skips the password. Advancing from the password or the short confirmation
        // enters the static IP branch: IP → gateway → prefix length → DNS 1 → DNS 2 → full
        // confirmation.
        mSSID.setNextField(mSecurity);
        mSecurity.setNextField(mNetworkPassword);
        mSecurity.setOptionNext(0, mNoSecurityConfirmation);
        mNetworkPassword.setAdvanceField(mIpAddress);
        mNetworkPassword.setNextField(mNoSecurityConfirmation);
        mNoSecurityConfirmation.setAdvanceField(mIpAddress);
        mIpAddress.setNextField(mGateway);
        mGateway.setNextField(mNetworkPrefixLength);
        mNetworkPrefixLength.setNextField(mDNS1);
        mDNS1.setNextField(mDNS2);
        mDNS2.setNextField(mFullConfirmation);

        mWizardForm.setWizardListener(this);
        mWizardForm.setFirstField(mSSID);
        mWizardForm.setDefaultActionLabel(mContext.getString(R.string.connect));
    }

    public void run() {
        mWizardForm.showWizard();
    }

    /**
     * Mappings from the security type in the spinner menu to the access point security type.
     */
    private void setSecurityType() {
        // Any label other than the WEP and WPA/PSK strings is treated as no security, so the array
        // entries must match those strings exactly.
        if (mSecurity.getCurrentValue().compareTo(
                mContext.getString(R.string.wep_network)) == 0) {
            mSecurityType = AccessPoint.SECURITY_WEP;
        } else if (mSecurity.getCurrentValue().compareTo(
                mContext.getString(R.string.wpa_psk_network)) == 0) {
            mSecurityType = AccessPoint.SECURITY_PSK;
        } else {
            mSecurityType = AccessPoint.SECURITY_NONE;
        }
    }

    private void setNoSecurityConfirmationText() {
        setSecurityType();
        String totalString = "SSID: " + mSSID.getCurrentValue()
                + "\nSecurity Type: " + mSecurity.getCurrentValue();
        mNoSecurityConfirmation.setValue(totalString);
    }

    private void setFullConfirmationText() {
        setSecurityType();
        String totalString = String.format("SSID: %s\nSecurity Type: %s\nIP Address: %s\n" +
                "Gateway: %s\nNetwork Prefix Length: %s\nDNS 1: %s\nDNS 2: %s",
                mSSID.getCurrentValue(),
                mSecurity.getCurrentValue(),
                mIpAddress.getCurrentValue(),
                mGateway.getCurrentValue(),
                mNetworkPrefixLength.getCurrentValue(),
                mDNS1.getCurrentValue(),
                mDNS2.getCurrentValue());
        mFullConfirmation.setValue(totalString);
    }

    /**
     * Method invoked after each field value is set, used to validate the value if the field requires it.
     *
     * @param field wizard field that holds the value to be validated. Implementors should get the value from here
     *
     * @return true is this field does not need any validation or it is valid, false if it is not valid
     */
    @Override
    public boolean validateField(WizardField field) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "validateField: " + field);
        // mSecurityType is set when the security field validates, which comes before the password,
        // so the password check sees the chosen type.
        if (field == mNetworkPassword) {
            mPassword = field.getCurrentValue();
            if (!isPasswordValid(mPassword, mSecurityType)) {
                return false;
            }
            setNoSecurityConfirmationText();
            // An empty IP makes submitForm use the connect overload without static settings, so a
            // value left from an earlier pass does not carry over.
            mIpAddress.getInputField().setText("");
        } else if (field == mSecurity) {
            setNoSecurityConfirmationText();
            // The same for the open network, whose confirmation comes straight after this field.
            mIpAddress.getInputField().setText("");
        } else if (field == mDNS2) {
            // DNS 2 is the last field before the full confirmation, so the summary is built once
            // every value is entered.
            setFullConfirmationText();
        }
        return true;
    }

    /**
     * Method that returns the error message for a field.
     *
     * @param field wizard field with the error.
     * @return error message, or null if the field is unknown
     */
    @Override
    public String getValidateErrorMessage(WizardField field) {
        int errorID = 0;
        // Only the password field has a validation message; every other field gets null.
        if (field == mNetworkPassword) {
            errorID = R.string.wifi_invalid_password_message;
        } else {
            Log.e(TAG, "validateField: attempting to validate an unknown field");
        }
        return errorID != 0 ? mContext.getString(errorID) : null;
    }

    /**
     * Method called once the last field has been filled with a valid value. At this point the form is ready to be
     * submitted.
     *
     * @return true if the form was submitted successfully, false otherwise. If false the user will be able to edit the
     * form again and resubmit it.
     */
    @Override
    public boolean submitForm() {
        // IP address is not empty when the connection should be made with static IP
        if (mIpAddress.getCurrentValue() != null && !mIpAddress.getCurrentValue().isEmpty()) {
            mErrorMessageId = connect(mSSID.getCurrentValue(), mSecurityType,
                    mNetworkPassword.getCurrentValue(), mIpAddress.getCurrentValue(),
                    mGateway.getCurrentValue(), mNetworkPrefixLength.getCurrentValue(),
                    mDNS1.getCurrentValue(), mDNS2.getCurrentValue());
        } else {
            mErrorMessageId = connect(mSSID.getCurrentValue(), mSecurityType, mPassword);
        }
        return mErrorMessageId == 0;
    }

    /**
     * Method called when {@link #submitForm()} returns false. if a specific field returned the error, the field should
     * be returned
     * @return WizardField in error
     */
    @Override
    public WizardField getSubmitErrorField() {
        // Every submit failure sends the user back to the password field, whatever the cause.
        return mNetworkPassword;
    }

    /**
     * Method called when {@link #submitForm()} returns false. Implementers should return the error for the submit form
     * In nice to understand language.
     * @return human readable error message
     */
    @Override
    public String getSubmitErrorMessage() {
        // Valid only after submitForm has returned false, when mErrorMessageId holds a nonzero
        // resource id.
        return mContext.getString(mErrorMessageId);
    }

    @Override
    public void cancelForm() {
        // do nothing
    }
}
