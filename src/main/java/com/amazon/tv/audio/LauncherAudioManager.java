/*
 * Plays short interface sounds through one SoundPoolSystemPlayer made in the constructor and held
 * for the object's life. Each public play method takes its raw resource id from SoundIdUtils and
 * goes through play(), which checks the system sound-effects setting before every sound.
 * cleanupAudioContext() hands the player's release to the player.
 */
package com.amazon.tv.audio;

import android.content.Context;
import android.provider.Settings;

/**
 * The UI sounds of one screen, played through a SoundPoolSystemPlayer while the system's sound
 * effects setting is on. cleanupAudioContext() lets the player go.
 */
public class LauncherAudioManager {
    /**
     * Passed unchanged to every playShortResource call, together with VOLUME.
     */
    private static final float RATE = 1f;
    private static final float VOLUME = 1f;

    private final Context mContext;
    private final SoundPoolSystemPlayer mPlayer;

    public LauncherAudioManager(Context context) {
        mContext = context;
        mPlayer = new SoundPoolSystemPlayer(context);
    }

    public void playSuccessSound() {
        play(SoundIdUtils.getSystemSuccessId());
    }

    public void playErrorSound() {
        play(SoundIdUtils.getSystemErrorId());
    }

    public void playNavigationSound() {
        play(SoundIdUtils.getNavSelectSoundId());
    }

    public void playBackNavigationSound() {
        play(SoundIdUtils.getBackNavSoundId());
    }

    public void cleanupAudioContext() {
        mPlayer.cleanup();
    }

    private void play(int soundId) {
        // The setting is read again on each call, so turning sound effects off in system settings
        // silences the next sound without rebuilding this object; a missing setting reads as 1 and
        // counts as on.
        if (Settings.System.getInt(mContext.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0) {
            mPlayer.playShortResource(soundId, RATE, VOLUME);
        }
    }
}
