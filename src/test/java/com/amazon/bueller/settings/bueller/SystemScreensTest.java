/*
 * Robolectric tests for the system screens: switch rows that write Settings values, the time zone
 * and language pickers, the factory reset flow and the device admin add screen. Screens are
 * started through ScreenRunner, or built directly with Robolectric when a test needs the
 * controller, a calling package or an intent extra. Row clicks are followed by draining the main
 * looper so their effects land before the assertions. The factory reset tests follow the flow from
 * the confirmation activity, through a parental PIN check or a countdown, to the reset service,
 * which must broadcast the master clear and leave no paired controllers.
 */
package com.amazon.bueller.settings.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.TextView;

import com.amazon.bueller.settings.DeviceAdminAdd;
import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.host.ScreenRunner;
import com.amazon.policy.AmazonPolicyManager;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper that is due now, so work posted by clicks and
     * dialogs finishes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceActivity start(Class<?> screen) throws Exception {
        return (PreferenceActivity) ScreenRunner.start(new Intent(mApp, screen));
    }

    private static void click(PreferenceActivity screen, int row) {
        screen.getPreferenceScreen().onItemClick(screen.getListView(), null, row, 0);
        idle();
    }

    @Test
    public void switchesStoreTheirSettings() throws Exception {
        PreferenceActivity system = start(BuellerSystemSettingsActivity.class);
        // Selecting row 4 first shows its detail panel, so after the click the panel's text can be
        // compared with the on wording.
        system.setSelection(4);
        click(system, 4);
        // The do-not-disturb switch stores 1 in the secure setting.
        assertEquals(1, Settings.Secure.getInt(mApp.getContentResolver(), "DO_NOT_DISTURB"));
        assertEquals(mApp.getString(R.string.notifications_settings_on_details),
                ((TextView) system.findViewById(R.id.mini_details_container)).getText().toString());

        click(start(BuellerDateTimeSettingsActivity.class), 0);
        // Row 0 of the date and time screen switches to the 24-hour format.
        assertEquals(24, Settings.System.getInt(mApp.getContentResolver(), Settings.System.TIME_12_24));

        click(start(BuellerDevelopmentSettingsActivity.class), 0);
        assertEquals(1, Settings.Global.getInt(mApp.getContentResolver(), Settings.Global.ADB_ENABLED));
    }

    @Test
    public void timeZoneRowOpensTheZoneListWhichSetsTheZone() throws Exception {
        PreferenceActivity dateTime = start(BuellerDateTimeSettingsActivity.class);
        dateTime.setSelection(1);
        // 100 ms of idle lets the detail panel for the time zone row fill in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, Locale.getDefault()),
                ((TextView) dateTime.findViewById(R.id.date_time_details_time_zone_text)).getText().toString());
        click(dateTime, 1);
        // The started intent is checked by resolving it through the package manager, not by
        // reading a component from it.
        Intent timeZone = shadowOf(dateTime).getNextStartedActivity();
        assertEquals(BuellerTimeZoneSettingsActivity.class.getName(),
                timeZone.resolveActivity(mApp.getPackageManager()).getClassName());

        PreferenceActivity zones = (PreferenceActivity) ScreenRunner.start(
                timeZone.setComponent(timeZone.resolveActivity(mApp.getPackageManager())));
        // Row 9 of the zone list is Asia/Tokyo; choosing it changes the default zone and closes
        // the list.
        click(zones, 9);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertTrue(zones.isFinishing());
    }

    @Test
    public void chosenLocaleReachesTheConfiguration() throws Exception {
        // Row 2 of the language list sets Germany's German as the first locale of the app
        // configuration.
        click(start(BuellerLanguageSettingsActivity.class), 2);
        assertEquals(Locale.GERMANY, mApp.getResources().getConfiguration().getLocales().get(0));

        PreferenceActivity german = (PreferenceActivity) ScreenRunner.start(
                new Intent(mApp, BuellerLanguageSettingsActivity.class).setData(Uri.parse("settings://language?lang=de")));
        assertTrue(ScreenRunner.describe(german).contains("Row 0: Deutsch [on]\nRow 1: English (United Kingdom) [off]\n"));
    }

    @Test
    public void factoryResetAsksForTheParentalPinFirst() throws Exception {
        // With the parental PIN on, the reset screen asks for the PIN before it shows any
        // confirmation dialog.
        Settings.Secure.putInt(mApp.getContentResolver(), "parental_control_pin_on", 1);
        Activity reset = Robolectric.buildActivity(FactoryResetActivity.class).setup().get();
        Intent pin = shadowOf(reset).getNextStartedActivityForResult().intent;
        assertEquals("com.amazon.settings.CHECK_PARENTAL_PASSWORD", pin.getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void factoryResetIsCancelledOrCountedDown() throws Exception {
        Activity reset = Robolectric.buildActivity(FactoryResetActivity.class).setup().get();
        // The negative button cancels: a cancel broadcast is sent, the screen finishes and no
        // service is started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("com.amazon.tv.settings.BACKUP_AND_RESET_CANCELED",
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());
        assertTrue(reset.isFinishing());
        assertNull(shadowOf(reset).getNextStartedService());

        reset = Robolectric.buildActivity(FactoryResetActivity.class,
                new Intent().putExtra("auto_timeout", 3000)).setup().get();
        AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("The device will be reset in 1 seconds.",
                ((TextView) countdown.findViewById(android.R.id.message)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(FactoryResetService.class.getName(),
                shadowOf(reset).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void factoryResetServiceWipesControllersThenClears() throws Exception {
        Uri devices = Uri.parse("content://com.amazon.device.controller.provider/device");
        ContentValues remote = new ContentValues();
        remote.put("address", "00:11:22:33:44:55");
        // The remote is recorded as discovered and as paired, and bonded in the Bluetooth adapter,
        // so the service has a controller to wipe.
        mApp.getContentResolver().insert(Uri.withAppendedPath(devices, "discovered/1"), remote);
        mApp.getContentResolver().insert(devices, remote);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));

        // The service is started with flags 0 and start id 1.
        Robolectric.buildService(FactoryResetService.class).create().startCommand(0, 1);
        // Waits for the master clear broadcast; by then the paired table must be empty.
        ScreenRunner.await(() -> shadowOf(mApp).getBroadcastIntents().stream().anyMatch(
                i -> "android.intent.action.MASTER_CLEAR".equals(i.getAction())), 10);
        try (Cursor paired = mApp.getContentResolver().query(devices, null, null, null, null)) {
            assertEquals(0, paired.getCount());
        }
    }

    /**
     * Builds the admin add screen with silent activation requested, and sets the caller before
     * setup so it is already in place when setup creates the activity.
     */
    private static Activity addAdmin(ComponentName admin, String caller) {
        Intent add = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                .putExtra(AmazonPolicyManager.EXTRA_SILENT_ACTIVATION, true);
        ActivityController<DeviceAdminAdd> controller = Robolectric.buildActivity(DeviceAdminAdd.class, add);
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }

    @Test
    public void deviceAdminAddActivatesTheParentalControlsAdminForItAlone() throws Exception {
        ComponentName admin = new ComponentName("com.amazon.parentalcontrols", "com.amazon.parentalcontrols.Admin");
        DevicePolicyManager dpm = (DevicePolicyManager) mApp.getSystemService(Activity.DEVICE_POLICY_SERVICE);
        // Only the parental controls package may activate its own admin: another caller gets
        // RESULT_CANCELED and the admin stays inactive.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(addAdmin(admin, "com.example.other")).getResultCode());
        assertFalse(dpm.isAdminActive(admin));

        assertEquals(Activity.RESULT_OK, shadowOf(addAdmin(admin, "com.amazon.parentalcontrols")).getResultCode());
        assertTrue(dpm.isAdminActive(admin));
    }
}
