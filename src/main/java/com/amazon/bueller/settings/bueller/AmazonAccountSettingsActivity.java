/*
 * Shows an Amazon account settings screen that offers either a register entry or a deregister
 * entry, chosen once in onCreate by whether the account manager reports an Amazon account.
 * Register hands off to the OOBE registration flow and finishes the activity straight away.
 * Deregister opens a confirmation dialog. Confirming it registers a broadcast receiver for the
 * registration-started action, shows a progress dialog and starts OOBE deregistration; when that
 * broadcast arrives, the receiver closes the progress dialog and finishes the activity. The two
 * dialog fields are shared state: each is set while its dialog exists, cleared by its dismiss
 * listener or in onStop, and checked so that a second dialog cannot open.
 */
package com.amazon.bueller.settings.bueller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.accounts.AccountHelpers;
import com.amazon.bueller.settings.bueller.accounts.AccountManagerDelegate;
import com.amazon.bueller.settings.bueller.accounts.IAccountManager;
import com.amazon.device.settings.DoublePaneSettingsActivity;

public final class AmazonAccountSettingsActivity extends DoublePaneSettingsActivity {
    /**
     * Returns the settings preference resource to use for this activity.
     */
    @Override
    protected int getPrefResourceId() { return R.xml.bueller_amazon_account_settings; }

    /**
     * Returns the icon resource id for this activity.
     */
    @Override
    protected int getTitleIconId() { return R.drawable.user_35; }

    /**
     * Returns the resource id of the title text for this activity.
     */
    @Override
    protected int getTitleTextId() { return R.string.bueller_as_amazon_account; }

    /**
     * Returns the resource id of the details pane layout for this activity.
     */
    @Override
    protected int getDetailsPaneLayout() { return R.layout.simple_text_fragment; }

    /**
     * Refreshes the details pane.
     */
    @Override
    protected void refreshDetailsPane() {
        // The view is assigned only at the end of onCreate, so this check covers any refresh that
        // runs before then.
        if (mDetailsPaneText != null) {
            mDetailsPaneText.setText(R.string.bueller_as_amazon_account_option_deregister_desc);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceScreen prefScreen = getPreferenceScreen();

        // Both keys must exist in the preference XML, because whichever branch runs below
        // dereferences one of these results.
        Preference deregister = prefScreen.findPreference(DEREGISTER);
        Preference register   = prefScreen.findPreference(REGISTER);

        // Check to see that an amazon account is already registered
        IAccountManager accountManager = AccountManagerDelegate.get(this);
        // Registration state is read only here, so a change made while this activity lives shows
        // only after it is created again.
        boolean is_registered = AccountHelpers.isAmazonAccountRegistered(accountManager);

        // Only one of the two entries stays on screen, and only that one gets a click listener.
        if (is_registered) {
            deregister.setOnPreferenceClickListener(new Deregister(this));
            prefScreen.removePreference(register);
        } else {
            prefScreen.removePreference(deregister);
            register.setOnPreferenceClickListener(new Register(this));
        }

        // findViewById returns null when the details layout has no text1 view; refreshDetailsPane
        // tolerates that.
        mDetailsPaneText = (TextView) findViewById(android.R.id.text1);
    }

    @Override
    public void onStop() {
        // Release these
        try {
            // cancel() dismisses the dialog, so its dismiss listener also clears the field;
            // nulling it here as well keeps the field empty even if that listener has not run yet.
            if (mDialogConfirm != null) {
                mDialogConfirm.cancel();
                mDialogConfirm = null;
            }
            if (mDialogDeregistering != null) {
                mDialogDeregistering.cancel();
                mDialogDeregistering = null;
            }
            // Any throwable raised in this block, including one from super.onStop, is logged and
            // swallowed.
            super.onStop();
        } catch (Throwable t) {
            Log.e(TAG, "onStop: unexpected exception", t);
        }
    }

    /****************************
     *         Privates
     ****************************/

    public static final String SEND_OOBE_REGISTRATION = "com.amazon.device.permission.SEND_OOBE_REGISTRATION";
    /**
     * Action of the broadcast that ends the deregistration wait; the receiver in Deregister
     * accepts it only from senders holding the SEND_OOBE_REGISTRATION permission.
     */
    public static final String OOBE_REGISTRATION_STARTED = "amazon.tv.oobe.extras.registrationStarted";

    /**
     * Both keys must match preference keys in the bueller_amazon_account_settings XML.
     */
    private static final String REGISTER = "amazon_account_register";
    private static final String DEREGISTER = "amazon_account_deregister";
    private static final String TAG = AmazonAccountSettingsActivity.class.getSimpleName();
    private TextView mDetailsPaneText;
    /**
     * Non-null while the confirmation dialog exists; Deregister checks it to block a second
     * dialog.
     */
    private AlertDialog mDialogConfirm = null;
    /**
     * Non-null while the progress dialog exists; its dismiss listener and onStop clear it.
     */
    private AlertDialog mDialogDeregistering = null;

    /**
     * Static nested listener that reaches the activity only through the reference passed in.
     */
    private static class Register implements Preference.OnPreferenceClickListener {
        private final AmazonAccountSettingsActivity mActivity;
        Register(AmazonAccountSettingsActivity activity) {
            mActivity = activity;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                // Returning true marks the click as handled even when nothing is done.
                if (mActivity == null || mActivity.isFinishing()) { return true; }
                mActivity.playNavSound();
                AccountHelpers.startOOBERegistration(mActivity);
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
            // finish runs even after a caught failure, because it sits outside the try.
            mActivity.finish();
            return true;
        }
    }

    private static class Deregister implements Preference.OnPreferenceClickListener {
        private final AmazonAccountSettingsActivity mActivity;
        private Deregister(AmazonAccountSettingsActivity activity) {
            mActivity = activity;
        }
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                if (mActivity == null || mActivity.isFinishing()) { return true; }

                // Repeated clicks while either dialog is up are logged and ignored, so dialogs
                // never stack.
                if (mActivity.mDialogConfirm != null || mActivity.mDialogDeregistering != null) {
                    Log.e(TAG, "Deregister.onPreferenceClick: dialog is already up");
                    return true;
                }
                mActivity.playNavSound();

                // DEREGISTER_STRING and DEREGISTER_TITLE read the same resource, so the button and
                // the title share one text.
                final String DEREGISTER_STRING = mActivity.getResources().getString(R.string.bueller_as_amazon_account_option_deregister);
                final String CANCEL_STRING = mActivity.getResources().getString(R.string.cancel);
                final String CONFIRM_DEREGISTER_STRING = mActivity.getResources().getString(R.string.bueller_as_amazon_account_option_deregister_confirmation);
                final String DEREGISTER_TITLE = mActivity.getResources().getString(R.string.bueller_as_amazon_account_option_deregister);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                mActivity.mDialogConfirm = builder
                    .setTitle(DEREGISTER_TITLE)
                    .setMessage(CONFIRM_DEREGISTER_STRING)
                    .setPositiveButton(DEREGISTER_STRING, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Guards against the positive button firing again once deregistration
                            // has begun.
                            if (mActivity.mDialogDeregistering != null) {
                                Log.e(TAG, "Deregister.onPreferenceClick.OnClickListener: dialog is already up");
                                return;
                            }

                            IntentFilter amFilter = new IntentFilter(OOBE_REGISTRATION_STARTED);
                            // Registered before startOOBEDeregistration so that a broadcast sent
                            // at once is not missed; the null scheduler delivers it on the main
                            // thread.
                            mActivity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Unregistering on first delivery makes the receiver fire at
                                    // most once.
                                    context.unregisterReceiver(this);
                                    if (mActivity.mDialogDeregistering != null) {
                                        mActivity.mDialogDeregistering.dismiss();
                                    }
                                    mActivity.finish();
                                }
                            }, amFilter, SEND_OOBE_REGISTRATION, null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, 6);
                            mActivity.mDialogDeregistering = builder
                                .setTitle(R.string.deregistering_your_bueller)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Clearing the field lets onStop and the guards above see
                                        // that no progress dialog is up.
                                        mActivity.mDialogDeregistering = null;
                                    }
                                })
                                .create();
                            // The progress dialog is shown first, then deregistration starts, then
                            // the confirmation dialog is dismissed, and its dismiss listener
                            // clears mDialogConfirm.
                            mActivity.mDialogDeregistering.show();
                            AccountHelpers.startOOBEDeregistration(mActivity);
                            dialog.dismiss();
                        }})
                    .setNegativeButton(CANCEL_STRING, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling triggers the dismiss listener, which clears
                            // mDialogConfirm before the activity finishes.
                            dialog.cancel();
                            mActivity.finish();
                        }})
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing this lets a later click open the confirmation dialog again.
                            mActivity.mDialogConfirm = null;
                        }
                    })
                    .create();
                mActivity.mDialogConfirm.show();

                // Have the cancel button grab focus
                TextView viewButton = (TextView) mActivity.mDialogConfirm.findViewById(android.R.id.button2);
                // button2 is the dialog's negative (Cancel) button, so Cancel starts out selected
                // rather than Deregister; the lookup comes after show(), once the buttons exist.
                viewButton.requestFocus();
            } catch (Throwable t) {
                UnhandledException.onException(TAG, t);
            }
            // True is returned even when an exception was caught and reported.
            return true;
        }
    }
}
