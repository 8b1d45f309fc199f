/*
 * Shows account settings on a single pane: an Amazon account entry whose summary shows the
 * signed-in account name or a signed-out message, and a sync entry with a refresh icon. The
 * summary is rebuilt on every onResume, so it reflects any change in registration. Clicking sync
 * plays a sound, broadcasts a sync intent, spins the row's icon two full turns over two seconds
 * and calls ensureNetworkConnectivity. An atomic flag that is set while the icon spins blocks a
 * new sync until the spin ends. Clicks on other entries go to the base class.
 */
package com.amazon.bueller.settings.bueller;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.accounts.AccountHelpers;
import com.amazon.bueller.settings.bueller.accounts.AccountManagerDelegate;
import com.amazon.bueller.settings.bueller.accounts.IAccountManager;
import com.amazon.device.settings.SinglePaneSettingsActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BuellerAccountSettingsActivity extends SinglePaneSettingsActivity {

    /**
     * Length of the two-turn spin, which is also how long further sync clicks are ignored.
     */
    private static final int SPIN_DURATION_MSECS = 2000;

    /**
     * Returns the settings preference resource to use for this activity.
     */
    @Override
    protected int getPrefResourceId() { return R.xml.bueller_account_settings; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that updateAccountPreference can query registration on each resume.
        mAccountManager = AccountManagerDelegate.get(this);

        PreferenceScreen prefScreen = getPreferenceScreen();

        final String syncKey = getString(R.string.account_sync_key);
        // The key must match a preference in the XML, or findPreference returns null and the next
        // line throws.
        Preference prefSync  = prefScreen.findPreference(syncKey);

        // Show a refresh icon next to the sync preference
        prefSync.setWidgetLayoutResource(R.layout.app_preference_icon);
        prefSync.setIcon(R.drawable.ic_update);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, after super.onResume, so the summary follows changes made while
        // the screen was hidden.
        updateAccountPreference();
    }

    private void updateAccountPreference() {
        PreferenceScreen prefScreen = getPreferenceScreen();

        final String amznKey = getString(R.string.account_amazon_key);
        Preference deregister = prefScreen.findPreference(amznKey);

        // Check to see that an amazon account is already registered
        boolean is_registered = AccountHelpers.isAmazonAccountRegistered(mAccountManager);
        if (is_registered) {
            // Called only in the registered branch, where an Amazon account is expected to exist.
            Account amznAccount = AccountHelpers.getAmazonAccount(mAccountManager);
            String email_address = amznAccount.name;

            // The resource is a format string, and its placeholder receives the account name.
            String summary_string =
                    String.format(getString(R.string.bueller_as_amazon_account_logged_in_message), email_address);
            deregister.setSummary(summary_string);
        } else {
            deregister.setSummary(R.string.bueller_as_amazon_account_logged_out_message);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a preference in
     * the preference hierarchy rooted at this PreferenceScreen is clicked.
     *
     * @param prefLeaf The PreferenceScreen hosting the clicked preference.
     * @param targetPref The clicked preference.
     * @return True if the click was handled.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen prefLeaf, Preference targetPref) {
        boolean result = true;

        try {
            final String syncKey = getString(R.string.account_sync_key);
            if (syncKey.equals(targetPref.getKey())) {

                // Only allow one sync at a time
                if (!mSpinning.get()) {
                    getAudioManager().playSuccessSound();

                    Intent broadcastIntent = new Intent("com.amazon.intent.SYNC");
                    sendBroadcast(broadcastIntent);

                    // The clicked row is the selected one.
                    View row = getListView().getSelectedView();
                    View viewIcon = row == null ? null : row.findViewById(android.R.id.icon);

                    if (viewIcon != null) {
                        // rotationBy(720) makes two full turns over SPIN_DURATION_MSECS, and the
                        // start and end actions bracket the lockout.
                        viewIcon.animate().rotationBy(720.0f).setDuration(SPIN_DURATION_MSECS)
                                .withStartAction(new Runnable() {
                                    public void run() {
                                        mSpinning.set(true);
                                    }
                                })
                        .withEndAction(new Runnable() {
                                    public void run() {
                                        mSpinning.set(false);
                                    }
                                }).start();
                    }

                    ensureNetworkConnectivity();
                }
            } else {
                // Entries other than sync fall through to the base class, whose answer is
                // returned.
                result = super.onPreferenceTreeClick(prefLeaf, targetPref);
            }
        } catch (Throwable t) {
            // Errors are reported and swallowed, and result keeps its last value.
            UnhandledException.onException(TAG, t);
        }

        return result;
    }

    private IAccountManager mAccountManager;
    /**
     * Shared between the click handler and the animation callbacks; it is true only while the icon
     * is spinning.
     */
    private final AtomicBoolean mSpinning = new AtomicBoolean(false);
}
