/*
 * Builds the system settings list from a preference XML, ties the hide-notifications switch to a
 * secure integer setting, drops the language entry on user builds, and keeps the network entry's
 * summary and title current. A receiver is registered in onResume and removed in onPause. It
 * listens for connectivity changes and internet up/down broadcasts, updating mIsInternetUp, which
 * updateNetworkSummary reads to decide whether to add internet-down wording. onPause puts the flag
 * back to true, so each resume starts by assuming the internet is up until a down broadcast
 * arrives. Each lifecycle method catches Throwable and reports it through UnhandledException
 * instead of letting it escape.
 */
package com.amazon.bueller.settings.bueller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.wifi.BuellerNetworkSettingsActivity;
import com.amazon.device.settings.SinglePaneSettingsActivity;

public final class BuellerSystemSettingsActivity extends SinglePaneSettingsActivity {
  
  /** android build type */
  public static final String BUILD_TYPE_USER = "user";
  /**
   * Secure setting that holds 1 when notifications are hidden; it is read in onCreate and written
   * by the switch listener.
   */
  public static final String KEY_DO_NOT_DISTURB = "DO_NOT_DISTURB";
  public static final int DEFAULT_DO_NOT_DISTURB = 0;
  /**
   * A plain connectivity change leaves mIsInternetUp as it is but still refreshes the network
   * entry, so the Wi-Fi title and the summary follow the new network.
   */
  private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts that arrive while the activity is closing are ignored, so the preference
            // screen is not touched on its way out.
            if (isFinishing()) {
                return;
            }

            if (intent == null) {
                return;
            }

            if ("com.amazon.tv.networkmonitor.INTERNET_UP".equals(intent.getAction())) {
                mIsInternetUp = true;
            } else if ("com.amazon.tv.networkmonitor.INTERNET_DOWN".equals(intent.getAction())) {
                mIsInternetUp = false;
            }

            updateNetworkSummary();
        } catch (final Throwable tr) {
            UnhandledException.onException(TAG, tr);
        }
    }
  };
  /**
   * Starts true, so no internet-down wording is shown until a down broadcast has been seen.
   */
  private boolean mIsInternetUp = true;

	@Override
	protected int getPrefResourceId() {
        return R.xml.bueller_system_settings;
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            final PreferenceScreen preferenceScreen = getPreferenceScreen();
            String hideNotifSwitchKey = getString(R.string.notifications_settings_key);
            SwitchPreference hideNotificationSwitch = (SwitchPreference) preferenceScreen.findPreference(hideNotifSwitchKey);
            // A missing setting reads as DEFAULT_DO_NOT_DISTURB (0), so the switch starts
            // unchecked.
            int doNotDisturbSetting = Settings.Secure.getInt(getApplicationContext().getContentResolver(), KEY_DO_NOT_DISTURB,
                    DEFAULT_DO_NOT_DISTURB);
            // Only the exact value 1 counts as on; a stored 2, for example, shows the switch off.
            hideNotificationSwitch.setChecked(doNotDisturbSetting == 1);
            hideNotificationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object newValue) {
                    try {
                        // The new value is cast to Boolean: true stores 1 and false stores 0.
                        Settings.Secure.putInt(getApplicationContext().getContentResolver(), KEY_DO_NOT_DISTURB,
                                (Boolean) newValue ? 1 : 0);
                        // The refresh is posted so that it runs after this listener returns true
                        // and the switch has taken its new checked state, which getDetailsText
                        // reads.
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshMiniDetails(preference);
                            }
                        });
                    } catch (Throwable tr) {
                        UnhandledException.onException(TAG, tr);
                    }
                    // Returns true even when the write threw, so the switch still flips.
                    return true;
                }
            });
            if (BUILD_TYPE_USER.equalsIgnoreCase(Build.TYPE)) {
                String languagePrefKey = getString(R.string.language_settings_key);
                final Preference langPref = preferenceScreen.findPreference(languagePrefKey);
                // remove language_settings from the list of preferences in the menu in
                // case the build type is "user".
                if (langPref != null) {
                    preferenceScreen.removePreference(langPref);
                }
            }
        } catch (final Throwable tr) {
            UnhandledException.onException(TAG, tr);
            // If setup fails, the activity closes rather than show a screen that is only partly
            // bound.
            finish();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // The summary is refreshed before the receiver is registered, because broadcasts sent
            // while paused were not received.
            updateNetworkSummary();

            final IntentFilter intentFilter =
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("com.amazon.tv.networkmonitor.INTERNET_DOWN");
            intentFilter.addAction("com.amazon.tv.networkmonitor.INTERNET_UP");
            registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (final Throwable tr) {
            UnhandledException.onException(TAG, tr);
        }
    }

    @Override
    public void onPause() {
        try {
            unregisterReceiver(mBroadcastReceiver);
            // Clears any internet-down state from before the pause so it is not shown on the next
            // resume.
            mIsInternetUp = true;
            super.onPause();
        } catch (final Throwable tr) {
            UnhandledException.onException(TAG, tr);
        }
    }

    @Override
    protected String getDetailsText(Preference preference) {
        // Only the notifications switch gets custom details text, chosen by its checked state;
        // every other preference falls through to the base class.
        if (preference != null && this.getString(R.string.notifications_settings_key).equals(preference.getKey())){
            return ((SwitchPreference) preference).isChecked() ? getString(R.string.notifications_settings_on_details)
                    : getString(R.string.notifications_settings_off_details);
        }

        return super.getDetailsText(preference);
    }

	private void updateNetworkSummary() {
	    final Preference prefNetwork = getPreferenceScreen().findPreference(getString(R.string.network_settings_key));
        String summary = BuellerNetworkSettingsActivity.getSummary(BuellerSystemSettingsActivity.this);

        // Internet-down wording is added only when some network is connected; for example, a
        // summary "Home" with mIsInternetUp false becomes the internet-down string formatted with
        // "Home".
        if (!getString(R.string.wifi_setup_not_connected).equals(summary)) {
            if (!mIsInternetUp) {
                summary = getString(R.string.bueller_network_settings_summary_internet_down, summary);
            }
        }
        prefNetwork.setSummary(summary);

        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // The Wi-Fi title is used only when the active network is Wi-Fi and is CONNECTED or IDLE;
        // any other type, state, or no network at all gives the generic network title.
        if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                && ((networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
                    || (networkInfo.getDetailedState() == NetworkInfo.DetailedState.IDLE))) {
                prefNetwork.setTitle(getString(R.string.network_wifi_title));
            } else {
                prefNetwork.setTitle(getString(R.string.bueller_network_settings));
            }
        }
}
