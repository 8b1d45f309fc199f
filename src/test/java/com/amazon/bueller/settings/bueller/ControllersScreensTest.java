/*
 * Robolectric tests that drive the remote-controller screens end to end. Each test seeds the
 * controller content provider with discovered or paired devices through device, then starts a
 * screen with ScreenRunner. It then polls the screen's text description until the expected rows or
 * details appear. Key presses are faked by press, which attaches an input device whose descriptor
 * is derived from a remote's address, so the screen receives keys that carry that remote's
 * identity. Pairing failures are checked through the notification shadow and the provider's paired
 * table.
 */
package com.amazon.bueller.settings.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.amazon.bueller.settings.bueller.bluetooth.AboutBluetoothDeviceSettingsActivity;
import com.amazon.bueller.settings.bueller.bluetooth.BuellerHurleyDiscoveryActivity;
import com.amazon.bueller.settings.bueller.bluetooth.BuellerHurleySettingsActivity;
import com.amazon.bueller.settings.host.ScreenRunner;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControllersScreensTest {
    /**
     * Base URI of the controller provider; inserting here records a paired device, while its
     * discovered/1 child holds devices that were found but not paired.
     */
    private static final Uri DEVICES = Uri.parse("content://com.amazon.device.controller.provider/device");
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The controller service reports a device found; pair makes it a paired one too. */
    private void device(String name, String address, boolean pair) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("address", address);
        values.put("version", 7);
        values.put("battery", 80);
        values.put("online", 1);
        // The serial is SN- plus the address from index 15 on; for a 17-character address such as
        // 00:11:22:33:44:55 that is its last two characters, giving SN-55 as the details test
        // expects.
        values.put("serial", "SN-" + address.substring(15));
        values.put("versionSynced", 1);
        values.put("hasDSN", 1);
        // Every device is first reported as discovered; the same values go to the paired table
        // only when pair is true, so a paired device appears in both.
        mApp.getContentResolver().insert(Uri.withAppendedPath(DEVICES, "discovered/1"), values);
        if (pair) {
            mApp.getContentResolver().insert(DEVICES, values);
        }
    }

    private static void await(Supplier<Boolean> done) throws Exception {
        // Polls the condition with a limit of 10; the failing-pairing test calls ScreenRunner
        // directly with 40 to outlast its retries.
        ScreenRunner.await(done, 10);
    }

    private PreferenceActivity start(Class<?> screen) throws Exception {
        return (PreferenceActivity) ScreenRunner.start(new Intent(mApp, screen));
    }

    /** Presses and releases a key of the paired remote with this address, on the list. */
    private void press(PreferenceActivity screen, String address, int code) throws Exception {
        // The descriptor is the lowercase hex SHA-1 of a fixed prefix followed by the address,
        // plus a fixed suffix, so it changes with the address and ties the key event to one
        // remote.
        byte[] digest = MessageDigest.getInstance("SHA1").digest((":1949:0404:uniqueId:" + address).getBytes());
        StringBuilder sha = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros, so each byte gives exactly two hex digits and the hex part
            // is always 40 characters.
            sha.append(String.format("%02x", b));
        }
        InputDevice remote = ShadowInputDevice.makeInputDeviceNamed("remote");
        // The descriptor is written by reflection straight into the device's private field.
        ReflectionHelpers.setField(remote, "mDescriptor", sha + ":19490404");
        long now = SystemClock.uptimeMillis();
        // A down and an up event with the same timestamps make one complete press, both sent to
        // the list view.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            // Repeat count 0, meta state 0, device id 7 and scan code 0.
            KeyEvent key = new KeyEvent(now, now, action, code, 0, 0, 7, 0);
            shadowOf(key).setDevice(remote);
            screen.getListView().dispatchKeyEvent(key);
        }
    }

    @Test
    public void pairedRemotesAreListedWithTheirDetails() throws Exception {
        device("Remote", "00:11:22:33:44:55", true);
        device("Remote", "00:11:22:33:44:66", true);
        PreferenceActivity remotes = start(BuellerHurleySettingsActivity.class);
        // Two paired remotes with the same name are shown numbered, Remote 1 and Remote 2,
        // followed by the row for pairing a new remote.
        await(() -> ScreenRunner.describe(remotes).contains("Row 0: Remote 1\nRow 1: Remote 2\nRow 2: Pair New Remote\n"));
        remotes.setSelection(0);
        // Selecting row 0 shows the first remote's details: battery Good for the seeded level of
        // 80, firmware 7 and serial SN-55.
        await(() -> ScreenRunner.describe(remotes).contains("Details: Battery / Good / Firmware version / 7 / Serial number / SN-55"));
    }

    @Test
    public void menuThenSelectUnpairsButNotTheRemoteThatSentTheKey() throws Exception {
        device("Remote", "00:11:22:33:44:55", true);
        device("Other", "00:11:22:33:44:66", true);
        PreferenceActivity remotes = start(BuellerHurleySettingsActivity.class);
        await(() -> ScreenRunner.describe(remotes).contains("Row 1: Other\n"));
        remotes.setSelection(0);
        // Idling lets the selection settle before keys reach the list.
        shadowOf(Looper.getMainLooper()).idle();

        // The menu key sent by the selected remote itself is refused with a message instead of
        // unpairing it.
        press(remotes, "00:11:22:33:44:55", KeyEvent.KEYCODE_MENU);
        await(() -> ScreenRunner.describe(remotes).contains("A remote cannot unpair itself."));

        // From the other remote, menu followed by a click on row 0 unpairs the first remote, after
        // which Other moves up to row 0.
        press(remotes, "00:11:22:33:44:66", KeyEvent.KEYCODE_MENU);
        remotes.getPreferenceScreen().onItemClick(remotes.getListView(), null, 0, 0);
        await(() -> !ScreenRunner.describe(remotes).contains("Row 0: Remote\n"));
        assertTrue(ScreenRunner.describe(remotes).contains("Row 0: Other\n"));
    }

    @Test
    public void discoveredRemoteIsPairedOrFailsIntoANotification() throws Exception {
        device("Remote", "00:11:22:33:44:55", false);
        PreferenceActivity pairing = start(BuellerHurleyDiscoveryActivity.class);
        await(() -> ScreenRunner.describe(pairing).contains("Row 0: Remote\n"));
        pairing.getPreferenceScreen().onItemClick(pairing.getListView(), null, 0, 0);
        await(pairing::isFinishing);
        // Exactly one device is now in the paired table, the one just selected.
        assertEquals(1, mApp.getContentResolver().query(DEVICES, null, null, null, null).getCount());

        device("Lost", "00:11:22:33:44:77", false);
        PreferenceActivity failing = start(BuellerHurleyDiscoveryActivity.class);
        await(() -> ScreenRunner.describe(failing).contains("Row 0: Lost\n"));
        // The remote goes out of reach before it is selected.
        mApp.getContentResolver().delete(Uri.withAppendedPath(DEVICES, "discovered/1").buildUpon()
                .appendQueryParameter("address", "00:11:22:33:44:77").build(), null, null);
        // Clicking after the device has gone makes every pairing attempt fail.
        failing.getPreferenceScreen().onItemClick(failing.getListView(), null, 0, 0);
        // Notifications are read through the platform manager held in the service's mPlatform
        // field, which is the object the shadow records on.
        NotificationManager notifications = ReflectionHelpers.getField(
                mApp.getSystemService(Context.NOTIFICATION_SERVICE), "mPlatform");
        // The pairing tries five times, five seconds apart, before it gives up.
        ScreenRunner.await(() -> shadowOf(notifications).size() > 0, 40);
        assertEquals("Lost could not be paired. Try again.",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        // A failed pairing leaves the screen open, while a successful one finishes it.
        assertFalse(failing.isFinishing());
    }

    @Test
    public void aboutListShowsPairedDevicesWithTheirAddresses() throws Exception {
        device("Remote", "00:11:22:33:44:55", true);
        PreferenceActivity about = start(AboutBluetoothDeviceSettingsActivity.class);
        await(() -> ScreenRunner.describe(about).contains("Row 0: Remote\n"));
        // Selecting the row fills the details with the device's address.
        about.setSelection(0);
        await(() -> ScreenRunner.describe(about).contains("MAC address / 00:11:22:33:44:55"));
    }
}
