/*
 * Confirmation screen for uninstalling one app, whose package name and label come from the
 * launching intent's extras. onCreate reads both, wires the confirm and cancel preferences, and
 * puts the label into the warning text. Confirm requests the deletion and finishes with RESULT_OK.
 * Cancel finishes with RESULT_CANCELED. A failure anywhere in onCreate is reported and the
 * activity closes.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

public class BuellerUninstallApplicationActivity extends DoublePaneSettingsActivity {

    private String mAppName;
    private String mAppPackageName;

    @Override
    public void onCreate(Bundle savedInstance) {
        try {
            super.onCreate(savedInstance);
            // If the intent has no extras, getExtras returns null; the lookups below then throw,
            // and the catch closes the activity.
            Bundle extras = getIntent().getExtras();
            mAppPackageName = extras.getString("application_package_name");
            mAppName = extras.getString("application_label");

            // initDetailsPane must run after mAppName is set, since it formats the label into the
            // warning.
            initPreferenceClickListeners();
            initDetailsPane();
        } catch (Throwable tr) {
            UnhandledException.onException(TAG, tr);
            finish();
        }
    }

    private void initDetailsPane() {
        TextView uninstall_warning_text = (TextView) findViewById(R.id.uninstall_warning_text);
        uninstall_warning_text.setText(String.format(getResources().getString(R.string.uninstall_application_warning_text), mAppName));
    }

    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.uninstall_application_detail_pane;
    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_uninstall_application;
    }

    private void initPreferenceClickListeners() {
        PreferenceManager pm = getPreferenceManager();
        Resources res = getResources();
        Preference confirm_application_uninstall = pm.findPreference(res.getString(R.string.confirm_application_uninstall_key));
        confirm_application_uninstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                uninstallApplication();
                return true;
            }
        });
        Preference cancel_application_uninstall = pm.findPreference(res.getString(R.string.cancel_application_uninstall_key));
        cancel_application_uninstall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Leaves the app installed and tells the caller that nothing was done.
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            }
        });
    }

    private void uninstallApplication() {
        PackageManager pm = getPackageManager();
        int DELETE_ALL_USERS = 2;
        // With no observer, the outcome of the deletion is not reported here. RESULT_OK is set as
        // soon as the request is made, not once removal finishes.
        pm.deletePackage(mAppPackageName, null, DELETE_ALL_USERS);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected int getTitleIconId() {
        return 0;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.uninstall_text;
    }

    @Override
    protected void refreshDetailsPane() {
    }
}
