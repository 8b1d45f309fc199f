/*
 * Shows the detail screen for one installed app and wires its actions: launch, force stop,
 * uninstall, clear data and clear cache. onCreate gets the package name and label either from a
 * package URI on the system app-details action or from two string extras, then builds the screen.
 * refreshDetailsPane lazily creates the AppDetailsPane that onResume, onPause, the preference
 * setup and the cache callback all share. Uninstall and clear data are handed to other activities
 * with the same two extras, and only a successful uninstall result closes this screen.
 */
package com.amazon.bueller.settings.bueller;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * Settings screen for setting the detail settings for an application, such
 * as force stop, uninstall, and clear data
 */
public class BuellerApplicationDetailSettingsActivity extends DoublePaneSettingsActivity {

    /**
     * Package whose details are shown; it is set in onCreate before super.onCreate and passed to
     * every action and to the details pane.
     */
    private String mAppPackageName;
    private String mAppName;
    private PackageManager mPm;
    /**
     * Created once by refreshDetailsPane; the other methods that use it assume it already exists.
     */
    private AppDetailsPane mDetailsPane;

    /**
     * Request code for the uninstall activity; onActivityResult finishes this screen when that
     * activity returns RESULT_OK.
     */
    public static final int REQUEST_UNINSTALL = 1;
    /**
     * Request code for the clear-data screen; its result is delivered, but onActivityResult takes
     * no action on it.
     */
    public static final int REQUEST_MANAGE_SPACE = 2;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Tracks whether super.onCreate has run, so the generic catch calls it at most once; an
        // Activity that skips super.onCreate makes the framework throw even when it finishes at
        // once.
        boolean created = false;
        try {
            // Read application info data
            mPm = getPackageManager();
            final Bundle extras = getIntent().getExtras();
            if ("android.settings.APPLICATION_DETAILS_SETTINGS".equals(getIntent().getAction())) {
                final Uri data = getIntent().getData();
                mAppPackageName = getIntent().getData().getSchemeSpecificPart();
                if (data.isHierarchical()) {
                    // strip the leading "//" of a hierarchical URI
                    mAppPackageName = mAppPackageName.substring(2);
                }
                // Throws NameNotFoundException for an unknown package; this happens before
                // super.onCreate, and the matching catch below handles it.
                final ApplicationInfo ai = mPm.getApplicationInfo(mAppPackageName,
                        PackageManager.GET_PERMISSIONS);
                mAppName = ai.loadLabel(mPm).toString();
            } else {
                // Same extra keys that uninstallPkg and clearApplicationData put on their outgoing
                // intents.
                mAppPackageName = extras.getString("application_package_name");
                mAppName = extras.getString("application_label");
            }

            // Blacklisted packages must not show their settings details
            if (mPm.checkPermission("amazon.permission.BLACKLISTED_IN_APPS_SETTINGS",
                    mAppPackageName) == PackageManager.PERMISSION_GRANTED) {

                Log.w(TAG, "onCreate: attempt to launch blacklisted package settings details");
                finish(); // can't be launched this way.
            }

            // There has to be an app name
            if (mAppName == null) {
                Log.e(TAG, "Application name should not be null");
                finish();
            }

            super.onCreate(savedInstanceState);
            created = true;

            // The title comes from the app label rather than from getTitleTextId, which returns 0.
            final TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(mAppName);
            title.setVisibility(View.VISIBLE);

            // Reads mDetailsPane, so refreshDetailsPane must have created the pane by this point.
            initPreferenceClickListeners();
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, "onCreate: package not found in PackageManager", e);
            // Only getApplicationInfo raises this, and it runs before the earlier super.onCreate,
            // so the call here is needed and never repeats.
            super.onCreate(savedInstanceState);
            finish();
        } catch (final Throwable t) {
            UnhandledException.onException(TAG, t);
            if (!created) {
                super.onCreate(savedInstanceState);
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pane is resumed after the activity and paused before it in onPause, keeping the two
        // in mirrored order.
        mDetailsPane.onResume();
    }

    @Override
    public void onPause() {
        mDetailsPane.onPause();
        super.onPause();
    }

    private void initPreferenceClickListeners() {
        final Resources res = getResources();
        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        final Preference launch_application = preferenceScreen.findPreference(res
                .getString(R.string.launch_application_key));
        // Apps that are not user apps lose the launch entry entirely, so no listener is attached
        // for them.
        if (mDetailsPane.isUserApp()) {
            launch_application
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            launchApplication();
                            return true;
                        }
                    });
        } else {
            // Only user apps can be launched
            getPreferenceScreen().removePreference(launch_application);
        }

        final Preference force_stop_application = preferenceScreen.findPreference(res
                .getString(R.string.force_stop_application_key));
        // Force stop and both clear actions get listeners with no user-app or uninstall check.
        force_stop_application
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        forceStopPackage();
                        return true;
                    }
                });

        final Preference uninstall_application = preferenceScreen.findPreference(res
                .getString(R.string.uninstall_application_key));
        if (mDetailsPane.canUninstall()) {
            uninstall_application
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(final Preference preference) {
                            uninstallPkg(preference);
                            return true;
                        }
                    });
        } else {
            // Hide uninstall for apps that can't be uninstalled
            getPreferenceScreen().removePreference(uninstall_application);
        }

        final Preference clear_application_data = preferenceScreen.findPreference(res
                .getString(R.string.clear_application_data_key));
        clear_application_data.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(final Preference preference) {
                clearApplicationData(preference);
                return true;
            }
        });

        final Preference clear_application_cache = preferenceScreen.findPreference(res
                .getString(R.string.clear_cache_key));
        clear_application_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        clearApplicationCache();
                        return true;
                    }
                });

    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_application_detail_settings;
    }

    @Override
    protected int getDetailsPaneLayout() {
        return AppDetailsPane.getLayout();
    }

    @Override
    protected void refreshDetailsPane() {
        if (mDetailsPane == null) {
            // The first call builds the pane and binds it to the detail frame; every call,
            // including the first, then recomputes the displayed size.
            mDetailsPane = new AppDetailsPane(mPm, this);
            mDetailsPane.setContainer(findViewById(R.id.detail_frame));
            mDetailsPane.setApp(mAppPackageName, mAppName);
        }
        mDetailsPane.refreshSize();
    }

    @Override
    protected int getTitleIconId() {
        return 0;
    }

    @Override
    protected int getTitleTextId() {
        return 0;
    }

    private void forceStopPackage() {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Stops the package's processes right away; the details pane is not refreshed after this.
        am.forceStopPackage(mAppPackageName);
    }

    private void uninstallPkg(final Preference preference) {
        // Reuses the intent attached to the preference as the uninstall target and adds the
        // package and label that the receiving screen reads.
        final Intent uninstallIntent = preference.getIntent();
        uninstallIntent.putExtra("application_package_name", mAppPackageName);
        uninstallIntent.putExtra("application_label", mAppName);
        startActivityForResult(uninstallIntent, REQUEST_UNINSTALL);
    }

    private void clearApplicationData(final Preference preference) {
        final Intent clearDataIntent = preference.getIntent();
        // These keys match the ones BuellerClearUserApplicationDataActivity reads in its onCreate.
        clearDataIntent.putExtra("application_package_name", mAppPackageName);
        clearDataIntent.putExtra("application_label", mAppName);
        startActivityForResult(clearDataIntent, REQUEST_MANAGE_SPACE);
    }

    private void launchApplication() {
        final Intent launchApplicationIntent = getPackageManager().getLaunchIntentForPackage(mAppPackageName);
        // An application without a launcher activity has nothing to start.
        if (launchApplicationIntent != null) {
            startActivity(launchApplicationIntent);
        }
    }

    private void clearApplicationCache() {
        final PackageManager pm = getPackageManager();
        // The observer refreshes the stats only on success; a failed removal leaves the shown
        // sizes as they were.
        pm.deleteApplicationCacheFiles(mAppPackageName, new IPackageDataObserver.Stub() {

            @Override
            public void onRemoveCompleted(final String packageName, final boolean success) {
                if (success) {
                    mDetailsPane.updateAppStats();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Close this screen once the app has been uninstalled.
        if (requestCode == REQUEST_UNINSTALL && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
