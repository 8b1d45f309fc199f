/*
 * Tests the application settings screens against packages installed in Robolectric's package
 * manager. The install helper gives each package a label, flags, granted permissions, a
 * 3,000,000-byte code size and a launcher activity. The tests check which apps are listed and how
 * the details pane follows the selection, the detail screen's actions and what they start, the
 * uninstall and clear-data confirmations, and the hub's rows for other apps' settings and usage
 * data. Each screen is read as text through ScreenRunner after rows are selected or clicked and
 * the looper is idled.
 */
package com.amazon.bueller.settings.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.host.ScreenRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppsScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PackageManager mPm = mApp.getPackageManager();

    /** Installs an application with a launcher activity. */
    private ComponentName install(String name, String label, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.2";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        // Each requested permission is marked as granted; with no permissions both arrays are
        // empty.
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        PackageStats stats = new PackageStats(name);
        // 3,000,000 bytes, which the low-disk list shows as 3.00 MB.
        stats.codeSize = 3_000_000;
        shadowOf(mPm).installPackage(info);
        // addPackage also registers the stats, so size queries for this package return the code
        // size.
        shadowOf(mPm).addPackage(info, stats);
        ComponentName main = new ComponentName(name, name + ".Main");
        shadowOf(mPm).addActivityIfNotPresent(main);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes Main the package's launcher entry, which the
        // detail screen's launch action starts.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mPm).addIntentFilterForActivity(main, launcher);
        return main;
    }

    private static void idle() {
        // 100 ms of looper time lets posted updates, such as the details pane, run before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String select(PreferenceActivity screen, int row) {
        screen.setSelection(row);
        idle();
        return ScreenRunner.describe(screen);
    }

    private static void click(PreferenceActivity screen, int row) {
        screen.getPreferenceScreen().onItemClick(screen.getListView(), null, row, 0);
        idle();
    }

    @Test
    public void installedAppsListLeavesOutBlacklistedAndPaneFollowsTheSelection() throws Exception {
        ComponentName game = install("com.example.game", "Game", 0);
        install("com.example.video", "Video", 0);
        // With this permission the app is left out of the list, so only Game and Video appear.
        install("com.example.hidden", "Hidden", 0, "amazon.permission.BLACKLISTED_IN_APPS_SETTINGS");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        // A preferred activity for ACTION_VIEW gives Game a default, so its pane says it opens by
        // default, while Video shows no defaults.
        mPm.addPreferredActivity(view, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[] { game }, game);

        PreferenceActivity apps = (PreferenceActivity) ScreenRunner.start(new Intent(mApp, AllApplicationsSettingsActivity.class));
        String shown = select(apps, 0);
        assertTrue(shown, shown.contains("Title: Installed Applications\nRow 0: Game\nRow 1: Video\nSelected: Game\n"));
        assertTrue(shown, shown.contains("Details: Game / 1.2 / "));
        assertTrue(shown, shown.contains("This application opens by default for some actions."));
        shown = select(apps, 1);
        assertTrue(shown, shown.contains("Details: Video / 1.2 / "));
        assertTrue(shown, shown.contains("No defaults set."));

        // Clicking a row starts the detail screen, carrying the app's label as an extra.
        click(apps, 1);
        Intent detail = shadowOf(apps).getNextStartedActivity();
        assertEquals(BuellerApplicationDetailSettingsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Video", detail.getExtras().get("application_label"));

        // Made anew, as after a rotation, the screen restores its details fragment.
        ActivityController<AllApplicationsSettingsActivity> screen = Robolectric.buildActivity(
                AllApplicationsSettingsActivity.class).setup();
        // Row 1 is selected before recreate; after it, selecting row 0 shows Game's details, so
        // the restored fragment still follows the selection.
        select(screen.get(), 1);
        screen.recreate();
        shown = select(screen.get(), 0);
        assertTrue(shown, shown.contains("Details: Game / 1.2 / "));
    }

    @Test
    public void lowDiskModeListsRemovableAppsWithTheirSizes() throws Exception {
        install("com.example.game", "Game", 0);
        // The system app is not offered for removal, so under the MANAGE_APPLICATIONS_SETTINGS
        // action only Game is listed, with its size.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        PreferenceActivity apps = (PreferenceActivity) ScreenRunner.start(
                new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS").setClass(mApp, AllApplicationsSettingsActivity.class));
        String shown = ScreenRunner.describe(apps);
        assertTrue(shown, shown.contains("Title: Remove Applications\nRow 0: Game | 3.00 MB\nSelected: Game\n"));
    }

    @Test
    public void detailScreenRefusesBlacklistedAppsAndStartsEachAction() throws Exception {
        install("com.example.hidden", "Hidden", 0, "amazon.permission.BLACKLISTED_IN_APPS_SETTINGS");
        // A blacklisted package, an unknown package and an intent without a package each make the
        // detail screen finish at once.
        Activity refused = ScreenRunner.start(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:com.example.hidden")).setClass(mApp, BuellerApplicationDetailSettingsActivity.class));
        assertTrue(refused.isFinishing());
        Activity unknown = ScreenRunner.start(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:com.example.missing")).setClass(mApp, BuellerApplicationDetailSettingsActivity.class));
        assertTrue(unknown.isFinishing());
        Activity noPackage = ScreenRunner.start(new Intent(mApp, BuellerApplicationDetailSettingsActivity.class));
        assertTrue(noPackage.isFinishing());

        install("com.example.game", "Game", 0);
        PreferenceActivity detail = (PreferenceActivity) ScreenRunner.start(new Intent(
                "android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.example.game"))
                .setClass(mApp, BuellerApplicationDetailSettingsActivity.class));
        String shown = ScreenRunner.describe(detail);
        assertTrue(shown, shown.contains("Title: Game\nRow 0: Launch Application\nRow 1: Force Stop\nRow 2: Uninstall\n"
                + "Row 3: Clear Data\nRow 4: Clear Cache\n"));
        // Row 0 starts the app's launcher activity. Rows 2 and 3 start the uninstall and
        // clear-data screens for a result, carrying the label.
        click(detail, 0);
        assertEquals("com.example.game", shadowOf(detail).getNextStartedActivity().getComponent().getPackageName());
        click(detail, 2);
        Intent uninstall = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(BuellerUninstallApplicationActivity.class.getName(), uninstall.getComponent().getClassName());
        click(detail, 3);
        Intent clear = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("Game", clear.getStringExtra("application_label"));
        // Force Stop and Clear Cache start nothing that is checked here, and they leave the screen
        // open.
        click(detail, 1);
        click(detail, 4);
        assertFalse(detail.isFinishing());

        // An application without a launcher activity is not started, and the screen stays.
        shadowOf(mPm).clearIntentFilterForActivity(install("com.example.service", "Service", 0));
        // With its launcher filter removed the app has nothing to launch. The package and label
        // come from extras rather than a package URI.
        PreferenceActivity service = (PreferenceActivity) ScreenRunner.start(new Intent(mApp,
                BuellerApplicationDetailSettingsActivity.class).putExtra("application_package_name", "com.example.service")
                .putExtra("application_label", "Service"));
        click(service, 0);
        assertFalse(service.isFinishing());
    }

    @Test
    public void uninstallAndClearDataAreConfirmedOrCancelled() throws Exception {
        install("com.example.game", "Game", 0);
        Intent extras = new Intent().putExtra("application_package_name", "com.example.game")
                .putExtra("application_label", "Game");
        PreferenceActivity uninstall = (PreferenceActivity) ScreenRunner.start(
                new Intent(extras).setClass(mApp, BuellerUninstallApplicationActivity.class));
        assertTrue(ScreenRunner.describe(uninstall).contains("Game and all its data will be removed"));
        // Row 1 cancels with RESULT_CANCELED. On a fresh screen, row 0 confirms with RESULT_OK and
        // leaves a pending delete for the package.
        click(uninstall, 1);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(uninstall).getResultCode());
        uninstall = (PreferenceActivity) ScreenRunner.start(new Intent(extras).setClass(mApp, BuellerUninstallApplicationActivity.class));
        click(uninstall, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(uninstall).getResultCode());
        // Reads the shadow's private map of pending delete callbacks by reflection, keyed by
        // package name.
        java.util.Map<String, ?> deleting = org.robolectric.util.ReflectionHelpers.getStaticField(
                ShadowPackageManager.class, "pendingDeleteCallbacks");
        assertTrue(deleting.containsKey("com.example.game"));

        PreferenceActivity clear = (PreferenceActivity) ScreenRunner.start(
                new Intent(extras).setClass(mApp, BuellerClearUserApplicationDataActivity.class));
        // Cancelling clear data finishes the screen; confirming on a fresh screen sets RESULT_OK.
        click(clear, 1);
        assertTrue(clear.isFinishing());
        clear = (PreferenceActivity) ScreenRunner.start(new Intent(extras).setClass(mApp, BuellerClearUserApplicationDataActivity.class));
        click(clear, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(clear).getResultCode());
    }

    @Test
    public void hubListsOtherAppsSettingsAndAsksBeforeStoppingUsageData() throws Exception {
        ComponentName tuner = new ComponentName("com.example.tuner", "com.example.tuner.Settings");
        // The APPLICATION_SETTINGS permission, together with an activity filtered for ACTION_VIEW
        // in the SETTINGS category, puts Tuner in the hub; its settings_details metadata becomes
        // the details text.
        install("com.example.tuner", "Tuner", 0, "amazon.permission.APPLICATION_SETTINGS");
        android.content.pm.ActivityInfo tunerInfo = new android.content.pm.ActivityInfo();
        tunerInfo.packageName = tuner.getPackageName();
        tunerInfo.name = tuner.getClassName();
        tunerInfo.metaData = new Bundle();
        tunerInfo.metaData.putString("settings_details", "Channels and picture.");
        shadowOf(mPm).addOrUpdateActivity(tunerInfo);
        IntentFilter settings = new IntentFilter(Intent.ACTION_VIEW);
        settings.addCategory("amazon.intent.category.SETTINGS");
        shadowOf(mPm).addIntentFilterForActivity(tuner, settings);

        PreferenceActivity hub = (PreferenceActivity) ScreenRunner.start(new Intent(mApp, BuellerApplicationsSettingsActivity.class));
        String shown = select(hub, 3);
        assertTrue(shown, shown.contains("Row 2: Collect App Usage Data [on]\nRow 3: Tuner\nSelected: Tuner\n"
                + "Details: Channels and picture.\n"));
        click(hub, 3);
        assertEquals(tuner, shadowOf(hub).getNextStartedActivity().getComponent());

        click(hub, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // While the confirmation is open the setting still reads 1. Only the positive button turns
        // it to 0, and the row then shows off.
        assertEquals(1, Settings.Secure.getInt(mApp.getContentResolver(), "USAGE_METRICS_UPLOAD_ENABLED", 1));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), "USAGE_METRICS_UPLOAD_ENABLED"));
        assertTrue(ScreenRunner.describe(hub).contains("Row 2: Collect App Usage Data [off]"));

        // Row 1 is clicked; the filter screen is then started on its own, and clicking its row 1
        // finishes it.
        click(hub, 1);
        PreferenceActivity filter = (PreferenceActivity) ScreenRunner.start(new Intent(mApp, ApplicationsFilterActivity.class));
        click(filter, 1);
        assertTrue(filter.isFinishing());
    }
}
