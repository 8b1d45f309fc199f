/*
 * Starts settings screens with explicit intents through the screen runner and checks the behaviour
 * they share: the rendered rows and details pane, the details refresh when the selection moves,
 * preference changes routed to the screen, and the select and click extras. settle advances the
 * main looper after each step that posts work, before any check reads the views.
 */
package com.amazon.device.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.bueller.settings.bueller.BuellerAudioSettingsActivity;
import com.amazon.bueller.settings.bueller.BuellerControllersSettingsActivity;
import com.amazon.bueller.settings.bueller.bluetooth.BuellerHurleySettingsActivity;
import com.amazon.bueller.settings.host.ScreenRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base screens' contract, through screens started as the start command starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Builds an explicit intent for the given screen class against the Robolectric application;
     * callers add any extras.
     */
    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /**
     * Runs the main-looper work due within the next 100 ms of virtual time, so posted selection
     * and list updates land before the assertions read them.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void audioScreenStartsWithItsRowsAndPane() throws Exception {
        // describe renders the screen as text, with the title, each row and its checkbox state,
        // the selected row and the details text, and the whole text is compared at once.
        String shown = ScreenRunner.describe(ScreenRunner.start(intent(BuellerAudioSettingsActivity.class)));
        assertEquals("Screen: BuellerAudioSettingsActivity\n"
                + "Title: Audio\n"
                + "Row 0: Navigation Sounds [on]\n"
                + "Row 1: Dolby Digital Output\n"
                + "Selected: Navigation Sounds\n"
                + "Details: Sounds play as you move around the menus.\n", shown);
    }

    @Test
    public void selectionRefreshesTheDetailsPane() throws Exception {
        BuellerAudioSettingsActivity audio =
                (BuellerAudioSettingsActivity) ScreenRunner.start(intent(BuellerAudioSettingsActivity.class));
        // One DPAD down moves the selection from row 0 to row 1, which must also replace the text1
        // details text with row 1's description.
        audio.getListView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        settle();
        assertEquals("Dolby Digital Output", audio.getSelectedPreference().getTitle());
        assertEquals(audio.getString(R.string.audio_dolby_description),
                ((TextView) audio.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void xmlAndAddedRowsReportChangesToTheScreenWhichAcceptsThem() throws Exception {
        BuellerAudioSettingsActivity audio =
                (BuellerAudioSettingsActivity) ScreenRunner.start(intent(BuellerAudioSettingsActivity.class));
        Preference sounds = audio.getPreferenceScreen().findPreference("audio_navigation_sounds");
        assertSame(audio, sounds.getOnPreferenceChangeListener());
        // Clicking row 0 toggles Navigation Sounds, which starts on, so the screen is expected to
        // write 0 to the system sound-effects setting.
        audio.getPreferenceScreen().onItemClick(audio.getListView(), null, 0, 0);
        assertEquals(0, Settings.System.getInt(audio.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED));

        CheckBoxPreference added = new CheckBoxPreference(audio);
        added.setKey("added");
        // The row is announced with onPreferenceAdded before it joins the screen, and the screen
        // is expected to make itself the row's change listener.
        audio.onPreferenceAdded(added);
        audio.getPreferenceScreen().addPreference(added);
        assertSame(audio, added.getOnPreferenceChangeListener());
        settle();
        // The screen already has two rows, so the added one sits at position 2; clicking it is
        // expected to check it.
        audio.getPreferenceScreen().onItemClick(audio.getListView(), null, 2, 0);
        assertTrue(added.isChecked());
    }

    @Test
    public void initialSelectionSelectsAndClicksOnlyWhenAskedAndTrusted() throws Exception {
        // The select extra picks the row by its key, and the click extra asks for that row to be
        // clicked as well.
        Intent select = intent(BuellerControllersSettingsActivity.class)
                .putExtra(BaseSettingsActivity.EXTRA_SELECT, "bluetooth_controllers_settings")
                .putExtra(BaseSettingsActivity.EXTRA_CLICK, true);
        BuellerControllersSettingsActivity hub = (BuellerControllersSettingsActivity) ScreenRunner.start(select);
        assertEquals("Game Controllers", hub.getSelectedPreference().getTitle());
        assertEquals(hub.getString(R.string.bluetooth_controllers_settings_details),
                ((TextView) hub.findViewById(R.id.mini_details_container)).getText().toString());
        // The hub is not declared with the launcher-settings permission, so the click is not trusted.
        assertNull(shadowOf(hub).getNextStartedActivity());

        // Called directly, setInitialSelection selects Remotes, and its click opens the remote
        // screen while the hub stays open.
        hub.setInitialSelection("remote_control_settings", true);
        settle();
        assertEquals("Remotes", hub.getSelectedPreference().getTitle());
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(BuellerHurleySettingsActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(hub.isFinishing());
    }
}
