/*
 * Maps a four-value Dolby output choice to and from the device audio/video settings service. State
 * holds a label string resource and a preference key resource for each choice, and can be looked
 * up by ordinal or by the resolved key string. getState reads the service's Dolby device and
 * translates it to a State. setState translates a State back and writes it. Both fetch the service
 * from the given Context on each call and pass any Throwable to UnhandledException instead of
 * throwing.
 */
package com.amazon.bueller.settings.bueller;

import android.content.Context;
import android.util.Log;

import com.amazon.bueller.UnhandledException;
import com.amazon.bueller.settings.R;
import com.amazon.device.settings.DeviceAudioVideoSettingsManager;

public class DolbySettings
{
    private static final String TAG = DolbySettings.class.getSimpleName();

    //
    // The mutually exclusive Dolby states

    public static enum State
    {
        AUTO_HDMI(R.string.audio_auto, R.string.key_audio_auto),
        OFF(R.string.audio_off, R.string.key_audio_off),
        HDMI(R.string.audio_hdmi, R.string.key_audio_hdmi),
        OPTICAL(R.string.audio_optical, R.string.key_audio_optical);

        private final int mLabel;
        private final int mPrefKey;
        /**
         * Filled lazily by valueOfKey with the resolved text of mPrefKey, so each key resource is
         * read at most once per State; it stays null until the first lookup.
         */
        private String mPrefKeyString;

        private State(int label, int prefKey)
        {
            mLabel = label;
            mPrefKey = prefKey;
        }

        public int getLabel()
        {
            return mLabel;
        }

        /**
         * The index is the declaration order, so AUTO_HDMI is 0 and OPTICAL is 3; reordering the
         * constants changes every index passed to valueOf.
         */
        public int getIndex()
        {
            return this.ordinal();
        }

        public int getPrefKey()
        {
            return mPrefKey;
        }

        /**
         * Reverse of getIndex: an ordinal outside 0 to 3 is logged and rejected with
         * IllegalArgumentException rather than returning null.
         */
        public static State valueOf(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                Log.e(TAG, "State.valueOf: unrecognized ordinal: " + ordinal);
                throw new IllegalArgumentException();
            } else {
                return values()[ordinal];
            }
        }

        /**
         * Checks the resolved key strings in declaration order and returns the first match; if
         * nothing matches, including a null prefKey, it returns null.
         */
        public static State valueOfKey(String prefKey, Context context) {
            for (State state : values()) {
                if (state.mPrefKeyString == null) {
                    state.mPrefKeyString = context.getString(state.mPrefKey);
                }
                if (state.mPrefKeyString.equals(prefKey)) {
                    return state;
                }
            }
            return null;
        }
    }

    public static State getState(Context context) {
        // OFF is what the method returns for None, for an unrecognized device, and for any failure
        // while reading the service.
        State state = State.OFF;
        try {
            DeviceAudioVideoSettingsManager avSettingsManager  = (DeviceAudioVideoSettingsManager) context.getSystemService("amazon_audio_video");
            DeviceAudioVideoSettingsManager.AudioOutputDevice device = avSettingsManager.getDolbyDevice();
            switch (device) {
                /* cases TOSLINK, HDMI, Auto_HDMI, None match values of State */
                case TOSLINK:
                    return State.OPTICAL;
                case HDMI:
                    return State.HDMI;
                case Auto_HDMI:
                    return State.AUTO_HDMI;
                case None:
                    break;
                default:
                    Log.w(TAG, "getState: unrecognized AudioOutputDevice " + device);
                    break;
            }
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
        return state;
    }
    
    public static void setState(State state, Context context) {
        try {
            DeviceAudioVideoSettingsManager avSettingsManager  = (DeviceAudioVideoSettingsManager) context.getSystemService("amazon_audio_video");
            switch (state) {
                /* cases TOSLINK, HDMI, Auto_HDMI, None match values of State */
                case OPTICAL:
                    avSettingsManager.setDolby(DeviceAudioVideoSettingsManager.AudioOutputDevice.TOSLINK);
                    return;
                case HDMI:
                    avSettingsManager.setDolby(DeviceAudioVideoSettingsManager.AudioOutputDevice.HDMI);
                    return;
                case AUTO_HDMI:
                    avSettingsManager.setDolby(DeviceAudioVideoSettingsManager.AudioOutputDevice.Auto_HDMI);
                    return;
                case OFF:
                    break;
                default:
                    Log.e(TAG, "setState: unrecognized State " + state);
                    break;
            }
            // Reached for OFF and for any unrecognized State, so both write None.
            avSettingsManager.setDolby(DeviceAudioVideoSettingsManager.AudioOutputDevice.None);
        } catch (Throwable t) {
            UnhandledException.onException(TAG, t);
        }
    }
}
