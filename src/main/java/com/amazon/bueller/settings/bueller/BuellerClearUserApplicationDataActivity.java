/*
 * Asks the user to confirm clearing one app's user data, offering a confirm entry and a cancel
 * entry. onCreate reads the package and label from the same two extras the app detail screen
 * sends, then binds both entries. Either click sets a result and finishes, so the caller learns
 * the outcome through its activity result.
 */
package com.amazon.bueller.settings.bueller;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * Confirm clear application data.
 */
public class BuellerClearUserApplicationDataActivity extends DoublePaneSettingsActivity {

    /**
     * Declared here so log lines carry this class's name rather than the inherited tag.
     */
    private static final String TAG = BuellerClearUserApplicationDataActivity.class.getSimpleName();

    String mAppPackageName;
    String mAppName;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The keys match those BuellerApplicationDetailSettingsActivity puts on its clear-data
        // intent.
        mAppPackageName = intent.getStringExtra("application_package_name");
        mAppName = intent.getStringExtra("application_label");

        initPreferenceClickListeners();
    }


    private void initPreferenceClickListeners() {
        final Resources res = getResources();

        final Preference confirm_clear_user_data = findPreference(res
                .getString(R.string.confirm_clear_user_data_key));
        confirm_clear_user_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                clearUserData();
                return true;
            }
        });

        final Preference cancel_clear_user_data = findPreference(res
                .getString(R.string.cancel_clear_user_data_key));
        cancel_clear_user_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                cancelClearUserData();
                return true;
            }
        });
    }

    @Override
    protected int getTitleIconId() {
        return 0;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.clear_data_dlg_title;
    }

    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.clear_data_details_pane;
    }

    @Override
    protected void refreshDetailsPane() {
    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.clear_user_data_preferences;
    }

    private void clearUserData() {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The boolean reports only whether the request was accepted; the actual removal completes
        // later in the observer, which only logs a failure.
        final boolean cleared = am.clearApplicationUserData(mAppPackageName, new IPackageDataObserver.Stub() {
            @Override
            public void onRemoveCompleted(final String packageName, final boolean succeeded) {
                if (!succeeded) {
                    Log.i(TAG, "Failed to clear application user data for package: + " + packageName);
                }
            }
        });
        if (!cleared) {
            Log.i(TAG, "Failed to clear application user data for package " + mAppPackageName);
            // 0 is the value of RESULT_CANCELED, so the caller sees the same code here as when the
            // user cancels.
            setResult(0);
        } else {
            setResult(RESULT_OK);
        }
        // Finishes at once without waiting for the observer callback.
        finish();
    }

    private void cancelClearUserData() {
        setResult(0);
        finish();
    }
}
