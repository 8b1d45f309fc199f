package com.amazon.bueller.launcher.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Utils class for query the current TV DEMO mode state.
 */
public class TvDemoManager {

    private static final String TV_DEMO_MODE_SETTING_NAME = "tv_retail_demo_mode";
    private static final int TV_DEMO_MODE_SETTING_OFF = 0;
    private static final int TV_DEMO_MODE_SETTING_ON = 1;

    /**
     * Retrieves the current TV DEMO state.
     *
     * @param context the context to get the ContentResolver from.
     * @return true if the TV DEMO mode is ON or false otherwise.
     */
    public static boolean isDemo(final Context context) {
        // A missing setting counts as off. Any value other than 1, such as 2, also reads as not in
        // demo mode.
        int demoModeSettingValue = Settings.Secure.getInt(
                context.getContentResolver(),
                TV_DEMO_MODE_SETTING_NAME,
                TV_DEMO_MODE_SETTING_OFF);

        return demoModeSettingValue == TV_DEMO_MODE_SETTING_ON;
    }

}
