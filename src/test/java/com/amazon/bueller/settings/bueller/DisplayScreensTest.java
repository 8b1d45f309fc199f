/*
 * Robolectric tests for the display and sound screens, checking what each row click writes to the
 * audio-video settings manager, the overscan setting or the discoverable switch. Helpers start a
 * screen through ScreenRunner, click a list row and then drain the main looper so posted work and
 * dialogs exist before the assertions run. They also fetch the settings manager from the
 * application's system services. Several tests advance the looper clock to reach a dialog timeout,
 * or find confirmation dialogs through ShadowAlertDialog and press their buttons.
 */
package com.amazon.bueller.settings.bueller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.OverscanValues;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;

import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.host.ScreenRunner;
import com.amazon.device.settings.DeviceAudioVideoSettingsManager;
import com.amazon.device.settings.DeviceAudioVideoSettingsManager.AudioOutputDevice;
import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DisplayScreensTest {
    private static Activity start(Class<?> screen) throws Exception {
        return ScreenRunner.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static void click(PreferenceActivity screen, int row) {
        screen.getPreferenceScreen().onItemClick(screen.getListView(), null, row, 0);
        // Idling after the click runs any work the click posted, so its results are visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DeviceAudioVideoSettingsManager device() {
        // The manager is looked up by this service name; tests read back what the screens wrote
        // and preset values such as the audio output device.
        return (DeviceAudioVideoSettingsManager) RuntimeEnvironment.getApplication()
                .getSystemService("amazon_audio_video");
    }

    @Test
    public void dolbyOffIsSetAtOnceAndHdmiAfterConfirmation() throws Exception {
        PreferenceActivity dolby = (PreferenceActivity) start(BuellerDolbySettingsActivity.class);
        // Row 1 turns the output off at once and closes the screen, with no confirmation.
        click(dolby, 1);
        assertEquals(AudioOutputDevice.None, device().getDolbyDevice());
        assertTrue(dolby.isFinishing());

        dolby = (PreferenceActivity) start(BuellerDolbySettingsActivity.class);
        // The description's Selected: line names the chosen row, so a fresh screen showing the off
        // choice proves it was stored.
        assertEquals("Dolby Digital Off", ScreenRunner.describe(dolby).split("Selected: ")[1].split("\n")[0]);
        // Row 2 changes nothing until the warning dialog is confirmed; the device stays None
        // meanwhile.
        click(dolby, 2);
        assertEquals(AudioOutputDevice.None, device().getDolbyDevice());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dolby.getString(R.string.audio_dolby_warning), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioOutputDevice.HDMI, device().getDolbyDevice());
    }

    @Test
    public void resolutionIsKeptWhenConfirmedAndRevertedOnTimeout() throws Exception {
        PreferenceActivity resolution = (PreferenceActivity) start(BuellerVideoResolutionActivity.class);
        // Row 3 applies a resolution and shows a dialog asking whether to keep it.
        click(resolution, 3);
        AlertDialog revert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(revert);
        // After 21 seconds without an answer the dialog is gone and the committed resolution is
        // still id 0, so the change was not kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(revert.isShowing());
        assertEquals(0, device().getCommittedResolution().getResolutionId());

        // Two more seconds pass on the clock before the next choice is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(resolution, 1);
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        // The message names both the old and the new resolution.
        assertEquals("The resolution changed from Auto to 1080p 60Hz. Keep it?", shadowOf(keep).getMessage().toString());
        keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming keep commits resolution id 16 and closes the screen.
        assertEquals(16, device().getCommittedResolution().getResolutionId());
        assertTrue(resolution.isFinishing());
    }

    @Test
    public void resolutionRequestLeftBeforeItsResultNoLongerHoldsTheScreen() throws Exception {
        ActivityController<BuellerVideoResolutionActivity> screen = Robolectric.buildActivity(
                BuellerVideoResolutionActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        BuellerVideoResolutionActivity resolution = screen.get();
        // Row 1 requests a change, then the screen is stopped and restarted before the request's
        // result arrives.
        resolution.getPreferenceScreen().onItemClick(resolution.getListView(), null, 1, 0);
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Back must still finish the screen, which shows the pending request no longer holds it
        // open.
        resolution.onBackPressed();
        assertTrue(resolution.isFinishing());
    }

    @Test
    public void resolutionTheTvRefusesIsNotChanged() throws Exception {
        // The accepted-modes list 0,4 is written before the screen starts; with it, row 1's
        // resolution is refused, a failure dialog appears and id 0 stays committed.
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "hdmi_accepted_modes", "0,4");
        PreferenceActivity resolution = (PreferenceActivity) start(BuellerVideoResolutionActivity.class);
        click(resolution, 1);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(resolution.getString(R.string.bueller_resolution_fail_title), shadowOf(failed).getTitle().toString());
        assertEquals(0, device().getCommittedResolution().getResolutionId());
    }

    @Test
    public void overscanAcceptStoresTheInsetsAndResetDoesNot() throws Exception {
        // With the stream cleared, logs are not printed but ShadowLog still keeps them in memory,
        // where the metrics entry is read below.
        ShadowLog.stream = null;
        Activity overscan = start(BuellerVideoOverscanActivity.class);
        // Eight down presses raise the bottom inset to 0.01, which the summary reports as screen
        // size reduced by 1.
        for (int i = 0; i < 8; i++) {
            overscan.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        overscan.findViewById(R.id.video_overscan_bt_accept).performClick();
        assertEquals(0.01f, OverscanValues.readOverscanFromSettings(overscan).mBottom, 1e-6f);
        // The first Metrics log entry records the store click.
        assertTrue(ShadowLog.getLogsForTag("Metrics").get(0).msg.contains("clickedStore=1.0"));
        assertEquals("Screen size reduced by 1", BuellerVideoOverscanActivity.getSummary(overscan));

        // What Accept stored stays through a change, Reset and Cancel.
        String stored = Settings.Global.getString(overscan.getContentResolver(), "display_overscan");
        // A new screen starts from the stored value; one more down press is then undone by Reset
        // and Cancel, leaving the setting equal to what Accept wrote.
        overscan = start(BuellerVideoOverscanActivity.class);
        overscan.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        overscan.findViewById(R.id.video_overscan_bt_reset).performClick();
        overscan.findViewById(R.id.video_overscan_bt_cancel).performClick();
        assertEquals(stored, Settings.Global.getString(overscan.getContentResolver(), "display_overscan"));
    }

    @Test
    public void hubShowsSummariesAndTheDiscoverableSwitchSetsWhisperLink() throws Exception {
        // Presetting the optical output makes the audio row summary read over Optical.
        device().setDolby(AudioOutputDevice.TOSLINK);
        PreferenceActivity hub = (PreferenceActivity) start(BuellerDisplayAndSoundsSettingsActivity.class);
        String shown = ScreenRunner.describe(hub);
        assertTrue(shown, shown.contains("Row 0: Audio | Dolby Digital over Optical\n"));
        assertTrue(shown, shown.contains("Row 1: Display | Auto, Full screen\n"));
        assertTrue(shown, shown.contains("Row 2: Second Screen Notifications [off]\n"));

        // Row 2 is the discoverable switch; clicking it makes the activity public in the link
        // settings manager and flips the row to on.
        click(hub, 2);
        assertTrue(new WhisperLinkSettingsManager(hub).isActivityPublic());
        assertTrue(ScreenRunner.describe(hub).contains("Second Screen Notifications [on]"));
    }
}
