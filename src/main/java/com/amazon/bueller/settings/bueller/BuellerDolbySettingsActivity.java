/*
 * Radio-style list of Dolby audio output modes, one CheckBoxPreference per DolbySettings.State,
 * with only one box checked after setState. setState checks the box whose screen position equals
 * the state's index, and first persists through DolbySettings unless onlyUI is set. Choosing HDMI
 * or OPTICAL opens a warning dialog and applies only on confirmation; other choices apply at once.
 * Applying plays a success sound and closes the activity. mDialog is non-null while the warning is
 * up, which blocks further changes; onStop cancels it.
 */
package com.amazon.bueller.settings.bueller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.TextView;

import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DoublePaneSettingsActivity;

/**
 * A multi pane Dolby audio settings drop down panel.
 */
public final class BuellerDolbySettingsActivity extends DoublePaneSettingsActivity {

    /** Dialog box that warns the customer before switching to Dolby audio output. */
    private AlertDialog mDialog = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // onlyUI is true, so creation only syncs the checkboxes to the stored state and writes
            // nothing back.
            final DolbySettings.State state = DolbySettings.getState(this);
            setState(state, true);
        } catch (final Throwable t) {
            Log.e(TAG, "onCreate: unexpected exception", t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        try {
            super.onStart();
            final DolbySettings.State state = DolbySettings.getState(this);
            // Selects the list row of the stored state, so the details pane describes the current
            // mode.
            setInitialSelection(getString(state.getPrefKey()), false);
        } catch (final Throwable t) {
            Log.e(TAG, "onStart: unexpected exception", t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        try {
            if (mDialog != null) {
                // Canceling also fires the dismiss listener, which clears mDialog as well. A
                // dialog left open across stop is therefore dropped without applying its state.
                mDialog.cancel();
                mDialog = null;
            }
            super.onStop();
        } catch (final Throwable t) {
            Log.e(TAG, "onStop: unexpected exception", t);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_dolby_settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleIconId() {
        return R.drawable.system_35;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getTitleTextId() {
        return R.string.bueller_audio_settings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getDetailsPaneLayout() {
        return R.layout.audio_pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void refreshDetailsPane() {
        // The cast assumes every entry is a CheckBoxPreference. The result is null when nothing is
        // selected, and then the pane is left as is.
        final CheckBoxPreference preference = (CheckBoxPreference) getSelectedPreference();
        if(preference != null) {
            final boolean checked = preference.isChecked();
            // Each state has a pair of strings chosen by the checked flag; for example, a checked
            // HDMI row shows audio_hdmi_checked_dolby and audio_hdmi_checked_description.
            final DolbySettings.State state = DolbySettings.State.valueOfKey(preference.getKey(),this);

            final TextView viewDolby = (TextView)findViewById(R.id.audio_dolby_digital);
            final TextView viewDesc = (TextView)findViewById(R.id.audio_description);

            switch(state) {
                case AUTO_HDMI:
                    viewDolby.setText((checked ? R.string.audio_auto_checked_dolby : R.string.audio_auto_unchecked_dolby));
                    viewDesc.setText((checked ? R.string.audio_auto_checked_description : R.string.audio_auto_unchecked_description));
                    break;
                case OFF:
                    viewDolby.setText((checked ? R.string.audio_off_checked_dolby : R.string.audio_off_unchecked_dolby));
                    viewDesc.setText((checked ? R.string.audio_off_checked_description : R.string.audio_off_unchecked_description));
                    break;
                case HDMI:
                    viewDolby.setText((checked ? R.string.audio_hdmi_checked_dolby : R.string.audio_hdmi_unchecked_dolby));
                    viewDesc.setText((checked ? R.string.audio_hdmi_checked_description : R.string.audio_hdmi_unchecked_description));
                    break;
                case OPTICAL:
                    viewDolby.setText((checked ? R.string.audio_optical_checked_dolby : R.string.audio_optical_unchecked_dolby));
                    viewDesc.setText((checked ? R.string.audio_optical_checked_description : R.string.audio_optical_unchecked_description));
                    break;
                default: break;
            }
        }
    }

    private void setState(final DolbySettings.State state, final boolean onlyUI) {
        if (!onlyUI) {
            DolbySettings.setState(state, this);
        }

        // Assumes the first N screen entries match the N states in index order. For example, a
        // state with index 2 checks position 2 and unchecks every other one.
        for(int i = 0; i < DolbySettings.State.values().length; i++) {
            final CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().getPreference(i);
            pref.setChecked(i == state.getIndex());
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        try {
            // Returning false rejects the change, so no checkbox toggles while the warning is
            // showing.
            if (mDialog != null) {
                Log.e(TAG, "onPreferenceChange: dialog is up");
                return false;
            }

            final DolbySettings.State stateNew = DolbySettings.State.valueOfKey(preference.getKey(),this);

            // Shared apply step for both paths: persist the state, update the boxes, give audio
            // feedback, then close the screen.
            final Runnable runnableSetState = new Runnable() {
                @Override
                public void run() {
                    setState(stateNew, false);
                    getAudioManager().playSuccessSound();
                    finish();
                }
            };

            // Unchecking any box, or checking AUTO_HDMI or OFF, takes the else branch. When
            // unchecking, setState re-checks that same state's box, and returning false keeps it
            // checked.
            if((Boolean)newValue && (stateNew == DolbySettings.State.HDMI || stateNew == DolbySettings.State.OPTICAL)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // On this path the method ends by returning false, so the box stays as it was
                // until OK runs the state change and checks it explicitly.
                mDialog = builder.setTitle(stateNew.getLabel())
                        .setMessage(getString(R.string.audio_dolby_warning))
                        .setPositiveButton(getString(R.string.factory_reset_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                runnableSetState.run();
                                ((CheckBoxPreference)preference).setChecked(true);
                                dialog.dismiss();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                // Cleared on every dismissal (OK, back, or cancel in onStop), so
                                // later changes are no longer blocked.
                                mDialog = null;
                            }
                        })
                        .create();

                mDialog.show();
            } else {
                runnableSetState.run();
                return (Boolean)newValue;
            }
        } catch (final Throwable t) {
            Log.e(TAG, "onPreferenceTreeClick: unexpected exception", t);
        }

        // Reached after showing the warning or after an exception; either way the change is
        // rejected.
        return false;
    }
}
