/*
 * Maps each interface sound to its raw resource id in the launcher's R class, so callers such as
 * LauncherAudioManager ask for a sound by purpose rather than by resource name. Every getter
 * returns a constant and keeps no state.
 */
package com.amazon.tv.audio;

import com.amazon.bueller.launcher.R;

/**
 * The raw sound resource of each UI sound.
 */
public class SoundIdUtils {
    public static int getVoiceSearchOnId() {
        return R.raw.voice_search_on;
    }

    public static int getNavSelectSoundId() {
        return R.raw.system_navigation;
    }

    public static int getBackNavSoundId() {
        return R.raw.e_menu_nav_backward_v6b;
    }

    public static int getVoiceSearchOffId() {
        return R.raw.voice_search_off;
    }

    public static int getVoiceSearchResultsDeliveredId() {
        return R.raw.e_results_delivered_v5;
    }

    public static int getSystemErrorId() {
        return R.raw.system_error;
    }

    public static int getSystemSuccessId() {
        return R.raw.system_success;
    }
}
