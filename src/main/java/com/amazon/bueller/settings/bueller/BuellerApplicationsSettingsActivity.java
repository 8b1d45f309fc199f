package com.amazon.bueller.settings.bueller;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.SinglePaneSettingsActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configures applications and their settings.
 */
public class BuellerApplicationsSettingsActivity extends SinglePaneSettingsActivity {

    /**
     * Keys of the preferences declared in XML, captured in onCreate. Everything else on the screen
     * is a second-party entry that is rebuilt on every resume.
     */
    private Set<String> mKeysToKeep;

    /**
     * Order value of the first second-party entry. Later entries count up from it, e.g. 1, 2, 3
     * for three apps.
     */
    private static final int ORDER_FIRST_2P_APP = 1;

    /**
     * Permission that prevents the application it is set on from having its settings details shown
     */
    public static final String BLACK_LIST_PERMISSION = "amazon.permission.BLACKLISTED_IN_APPS_SETTINGS";

    /**
     * Permission that must be declared in the manifest of 2P apps with a settings activity
     */
    private static final String APP_SETTINGS_PERMISSION = "amazon.permission.APPLICATION_SETTINGS";

    /**
     * Name of the Secure setting that indicates if a user allows app usage metrics
     * to be reported.
     */
    public static final String
            SEND_METRICS = "USAGE_METRICS_UPLOAD_ENABLED";
    /**
     * Used when the secure setting has never been written, so reporting counts as on until the
     * user turns it off.
     */
    public static final int SEND_METRICS_DEFAULT = 1; // 1 = true, 0 = false

    /**
     * Name of the extra added to the settings intent to store the application name
     */
    public static final String APP_LABEL_EXTRA = "application_label";

    /**
     * Name of the extra added to the settings intent to store the package name of the app
     */
    public static final String PACKAGE_NAME_EXTRA = "application_package_name";

    /**
     * The confirmation dialog while it is open, otherwise null. It is cleared on dismiss and in
     * onStop, so at most one dialog is shown at a time.
     */
    private AlertDialog mDialog = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            final PreferenceManager prefManager = getPreferenceManager();

            // Any stored value other than 1 shows the switch as off.
            final int metricEnabledSetting =
                    Settings.Secure.getInt(getContentResolver(), SEND_METRICS, SEND_METRICS_DEFAULT);
            final String appsUsageSwitchKey = getString(R.string.app_usage_metrics_settings_key);
            final SwitchPreference appMetricsSwitch =
                    (SwitchPreference) prefManager.findPreference(appsUsageSwitchKey);
            appMetricsSwitch.setChecked(metricEnabledSetting == 1);

            appMetricsSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(final Preference preference,
                        final Object newValue) {

                    // Returning false rejects the change, so the switch keeps its current state.
                    boolean handled = true;

                    try {
                        // Turning on is written at once. Turning off is left to the dialog, which
                        // writes 0 and unchecks the switch only when the user confirms.
                        if ((Boolean) newValue) {
                            // new = on; do nothing other than system side effects.
                            Settings.Secure.putInt(getContentResolver(),
                                    SEND_METRICS, 1);
                        } else {
                            // new = off, so ask user to confirm
                            launchMetricsConfirmOffDialog();
                            handled = false; // store current state
                        }
                    } catch (final Throwable t) {
                        UnhandledException.onException(TAG, t);

                        // On failure the switch is left as it was.
                        handled = false;
                    }

                    return handled;
                }
            });

            // Retrieve all existing preferences so we know which ones we shouldn't delete.
            final PreferenceScreen prefScreen = getPreferenceScreen();
            // This runs once, before onResume adds any second-party entries, so the set holds only
            // keys from the XML.
            final int size = prefScreen.getPreferenceCount();
            mKeysToKeep = new HashSet<String>(size);
            for (int i = 0; i < size; i++) {
                mKeysToKeep.add(prefScreen.getPreference(i).getKey());
            }
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
            finish(); // no point continuing.
        }

    }

    /**
     * Setup and launch the dialog asking user to confirm off-choice
     * for metrics.
     */
    private void launchMetricsConfirmOffDialog() {

        // A second request while the dialog is open is logged and ignored.
        if (mDialog != null) {
            Log.e(TAG, "launchMetricsConfirmOffDialog: dialog is already up");
        } else {
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_usage_metrics_confirm_title))
                    .setMessage(getString(R.string.app_usage_metrics_confirm_desc))
                    .setPositiveButton(getString(R.string.app_usage_metrics_confirm_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    // Once the activity is finishing, the setting is not written
                                    // and the switch is not touched.
                                    if (!isFinishing()) {
                                        Settings.Secure.putInt(
                                                getContentResolver(),
                                                SEND_METRICS,
                                                0);
                                        final SwitchPreference appMetricsSwitch =
                                                (SwitchPreference) getPreferenceManager().findPreference(
                                                getString(R.string.app_usage_metrics_settings_key));
                                        appMetricsSwitch.setChecked(false);
                                        dialog.dismiss();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    if (!isFinishing()) {
                                        dialog.cancel();
                                    }
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface theDialog) {
                            // Clears the reference however the dialog closes: confirm, cancel or
                            // back.
                            mDialog = null;
                        }
                    })
                    .create();
            mDialog.show();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Re-read preferences, as these may have changed since our single-pane
            //        activity was in the background as the detail screen was launched.
            removeSecondPartyAppsPreferences();
            buildPreferenceHierarchy();
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    public void onStop() {
        try {
            // Cancelled on stop so the dialog does not outlive the screen.
            if (mDialog != null) {
                mDialog.cancel();
                mDialog = null;
            }
            super.onStop();
        } catch (final Throwable t) {
            Log.e(TAG, "onStop: unexpected exception", t);
        }

    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_applications_settings;
    }

    /**
     * Returns one activity per package for all apps that have an activity with category intent
     * <code>amazon.intent.category.SETTINGS</code> and hold the app settings permission.
     *
     * @param pm The package manager.
     * @return Collection of second party settings activities.
     */
    private Collection<ResolveInfo> initSecondPartyApplicationList(final PackageManager pm) {
        final Intent actionViewIntent = new Intent(Intent.ACTION_VIEW);
        actionViewIntent.addCategory("amazon.intent.category.SETTINGS");

        // Initialize list of all second party settings
        final List<ResolveInfo> activities = pm.queryIntentActivities(actionViewIntent,
                PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        final HashMap<String, ResolveInfo> secondPartyApplications =
                new HashMap<String, ResolveInfo>();
        // Only the first matching activity per package is kept. Entries with no activityInfo, or
        // whose package lacks the settings permission, are skipped.
        for (final ResolveInfo ri : activities) {
            if (ri.activityInfo != null
                    && !secondPartyApplications.containsKey(ri.activityInfo.packageName)
                    && pm.checkPermission(APP_SETTINGS_PERMISSION, ri.activityInfo.packageName)
                            == PackageManager.PERMISSION_GRANTED) {
                secondPartyApplications.put(ri.activityInfo.packageName, ri);
            }
        }

        // HashMap values have no defined order, so the order of entries can differ between
        // rebuilds.
        return secondPartyApplications.values();
    }

    /**
     * Build up the preference hierarchy with the Second Party preferences.
     */
    private void buildPreferenceHierarchy() {
        final PackageManager pkgManager = getPackageManager();
        final PreferenceScreen screen = getPreferenceScreen();
        final Collection<ResolveInfo> secondPartyAppsList = initSecondPartyApplicationList(pkgManager);

        // Keep the preferences in the order they are added.
        screen.setOrderingAsAdded(true);

        buildSecondPartySettings(secondPartyAppsList);
    }

    /** Remove all preferences except the ones specified in {@code mKeysToKeep}. */
    private void removeSecondPartyAppsPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited.
        for (int i = screen.getPreferenceCount() - 1; i >= 0; i--) {
            final Preference pref = screen.getPreference(i);
            // Entries built below have no key. A keyless XML preference would put null in
            // mKeysToKeep and let those entries survive this pass.
            if (!mKeysToKeep.contains(pref.getKey())) {
                screen.removePreference(pref);
            }
        }
    }

    private void buildSecondPartySettings(
            final Collection<ResolveInfo> secondPartyList) {
        int appOrder = ORDER_FIRST_2P_APP;
        final PreferenceScreen screen = getPreferenceScreen();
        for (final ResolveInfo ri : secondPartyList) {
            screen.addPreference(buildSecondPartyPreference(ri, appOrder++));
        }
    }

    private Preference buildSecondPartyPreference(final ResolveInfo ri, final int displayOrder) {
        final PackageManager pm = getPackageManager();
        final Preference pref = new Preference(this);
        pref.setTitle(ri.loadLabel(pm));
        pref.setSelectable(true);
        pref.setOrder(displayOrder);
        // The explicit component makes the intent open exactly the resolved activity.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory("amazon.intent.category.SETTINGS");
        final ComponentName name = new ComponentName(ri.activityInfo.packageName,
                ri.activityInfo.name);
        intent.setComponent(name);
        pref.setIntent(intent);
        // Optional details text from the activity's meta-data. It is copied into the preference
        // extras only when non-empty.
        final String details = (ri.activityInfo.metaData == null) ? null : ri.activityInfo.metaData
                .getString(getString(R.string.settings_details_key));
        if (!TextUtils.isEmpty(details)) {
            pref.getExtras().putString(getString(R.string.settings_details_key), details);
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "buildSecondPartyPreference: added " + ri.activityInfo.name + " " + details);
        }
        onPreferenceAdded(pref);

        return pref;
    }
}
