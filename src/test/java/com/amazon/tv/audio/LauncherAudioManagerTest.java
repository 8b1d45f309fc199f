/*
 * Checks that the launcher's audio manager plays its success, error and back-navigation sounds
 * through a SoundPool once they are loaded, and plays nothing while the system sound-effects
 * setting is off. The pool is reached by reflection through the manager's player, and AsyncTask
 * work runs inline on the test thread.
 */
package com.amazon.tv.audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.SoundPool;
import android.provider.Settings;

import com.amazon.bueller.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class LauncherAudioManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void eachSoundReachesTheSoundPoolWhileSoundEffectsAreOn() throws Exception {
        // The player's preload runs at once on this thread, so nothing races the pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LauncherAudioManager audio = new LauncherAudioManager(mApp);
        ShadowSoundPool pool = soundPool(audio);
        int[] sounds = { R.raw.system_success, R.raw.system_error, R.raw.e_menu_nav_backward_v6b };
        // A sound plays once the pool reports it loaded; the first request of one loads it.
        audio.playSuccessSound();
        // notifyResourceLoaded marks each sound as loaded, as the pool's load callback would.
        for (int sound : sounds) {
            pool.notifyResourceLoaded(sound, true);
        }
        audio.playSuccessSound();
        audio.playErrorSound();
        audio.playBackNavigationSound();
        for (int sound : sounds) {
            assertTrue(pool.wasResourcePlayed(sound));
        }

        pool.clearPlayed();
        // clearPlayed runs first so the earlier error sound cannot satisfy the check; with
        // SOUND_EFFECTS_ENABLED at 0 the next request must stay silent.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        audio.playErrorSound();
        assertFalse(pool.wasResourcePlayed(R.raw.system_error));
    }

    private static ShadowSoundPool soundPool(LauncherAudioManager audio) throws Exception {
        // Reads the private mPlayer field and then that player's mSoundPool field, so renaming
        // either field breaks this lookup.
        java.lang.reflect.Field player = LauncherAudioManager.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        java.lang.reflect.Field pool = SoundPoolSystemPlayer.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return Shadow.extract((SoundPool) pool.get(player.get(audio)));
    }
}
