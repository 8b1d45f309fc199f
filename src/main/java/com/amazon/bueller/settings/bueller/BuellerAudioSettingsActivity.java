/*
 * Shows system sound settings: a navigation-sounds switch stored in the system
 * SOUND_EFFECTS_ENABLED setting, plus a details pane that explains the selected entry. onCreate
 * syncs the switch from the setting, treating an unset value as on. The switch's click listener
 * writes the setting back, plays a confirmation sound and redraws the pane. refreshDetailsPane
 * chooses its text by the selected preference's key, and a static helper supplies the menu summary
 * from the Dolby state.
 */
package com.amazon.bueller.settings.bueller;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * Controls System Sound settings.
 *
 */
public final class BuellerAudioSettingsActivity extends DoublePaneSettingsActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            final SwitchPreference soundsPreference = (SwitchPreference) getPreferenceScreen()
                    .findPreference(getString(R.string.audio_navigation_sounds_key));
            // If the switch is absent from the loaded screen, nothing is bound and the setting is
            // left untouched.
            if (soundsPreference != null) {
                soundsPreference
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                            public boolean onPreferenceClick(final Preference preference) {
                                // Writes 1 when the switch is checked and 0 otherwise, matching
                                // the equals-1 test used when the value is read below.
                                Settings.System.putInt(
                                        getContentResolver(),
                                        Settings.System.SOUND_EFFECTS_ENABLED,
                                        ((SwitchPreference) preference).isChecked() ? 1 : 0);
                                getAudioManager().playSuccessSound();
                                refreshDetailsPane();
                                return true;
                            }
                        });
                // Defaults to 1, so a device that lacks the setting shows the switch on.
                final boolean enabled = Settings.System.getInt(getContentResolver(),
                        Settings.System.SOUND_EFFECTS_ENABLED, 1) == 1;
                soundsPreference.setChecked(enabled);
            }
        } catch (final Throwable t) {
            // Errors are only logged, so the activity stays open even if the switch was not bound.
            Log.e(TAG, "onCreate: unexpected exception", t);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (final Throwable t) {
            Log.e(TAG, "onStart: unexpected exception", t);

        }

    }

    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_audio_settings;
    }

    @Override
    protected int getTitleIconId() {
        return R.drawable.system_35;
    }

    @Override
    protected int getTitleTextId() {
        return R.string.bueller_audio_settings;
    }

    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.simple_text_fragment;
    }

    @Override
    protected void refreshDetailsPane() {
        final Preference pref = getSelectedPreference();
        if (pref != null) {
            final TextView view = (TextView) findViewById(android.R.id.text1);
            // Any selected entry other than the sound switch gets the Dolby description; with no
            // selection, the text is left unchanged.
            if (getString(R.string.audio_navigation_sounds_key)
                    .equals(pref.getKey())) {
                view.setText(((SwitchPreference) pref).isChecked() ? R.string.audio_navigation_sounds_on
                        : R.string.audio_navigation_sounds_off);
            } else {
                view.setText(R.string.audio_dolby_description);
            }
        }
    }

    /**
     * Summary text for the audio menu item, based on the Dolby state.
     * @param context of the requester
     * @return text id for the appropriate summary text
     */
    public static int getSummaryStringResourceId(final Context context) {
        // Returns the label resource of the current Dolby state rather than text, so callers
        // resolve the string themselves.
        return DolbySettings.getState(context).getLabel();
    }
}
