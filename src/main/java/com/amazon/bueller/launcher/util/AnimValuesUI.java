/*
 * Seeds the shared LauncherLibrarySettings with animation durations and start offsets read from
 * app resources. Each value is stored under a readable key string that names its unit. init must
 * run before anything reads these keys. Two values are derived from the zoom list duration instead
 * of being read directly.
 */
package com.amazon.bueller.launcher.util;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.bueller.LauncherLibrarySettings;
import com.amazon.bueller.launcher.R;

public class AnimValuesUI {

    public static final String BREADCRUMB_APPEAR_DURATION = "Breadcrumb_Appear_Animation_Duration_(ms)";
    public static final String BREADCRUMB_VANISH_DURATION = "Breadcrumb_Vanish_Animation_Duration_(ms)";
    public static final String CAROUSEL_FRAGMENT_2D_TO_1D_TRANSITION_DURATION = "Carousel_Fragment_2d_To_1d_Transition_Duration_(ms)";
    public static final String ONE_D_TO_LIST_FADE_DURATION = "1D_to_List_Fade_Duration_(ms)";
    public static final String ONE_D_TO_LIST_SLIDE_DURATION = "1D_to_List_-_Slide_Duration_(ms)";
    public static final String ONE_D_TO_LIST_LIST_START_X = "1D_to_List_-_List_Starting_X_(dp)";
    public static final String CAROUSEL_1D_STARTING_X = "List_to_1D_-_1D_Starting_x_(dp)";
    public static final String ZOOM_LIST_DURATION_MS = "List_to_1D_-_Duration_(ms)";
    public static final String GLOBAL_NAV_ANIMATION_LATENCY_CORRECTION_MS =
            "Global_Nav_-_Duration_to_leave_icon_visible_after_animation_(ms)";

    public static final int ANIMATION_REQUEST_RESTART = 2;

    public static void init(final Context context) {
        final Resources res = context.getResources();

        final LauncherLibrarySettings settings = LauncherLibrarySettings.getInstance();

        settings.addAnimInt(BREADCRUMB_APPEAR_DURATION,
                res.getInteger(R.integer.bread_crumb_animation_duration_ms));
        settings.addAnimInt(CAROUSEL_FRAGMENT_2D_TO_1D_TRANSITION_DURATION,
                res.getInteger(R.integer.carousel_fragment_2d_to_1d_transition_duration));

        // Integer division halves the zoom list duration. For example, 500 ms gives 250, and an
        // odd 501 ms also gives 250.
        settings.addAnimInt(ONE_D_TO_LIST_FADE_DURATION, res.getInteger(
                R.integer.zoom_list_duration_ms) / 2);
        // Reads back the fade duration stored just above, so this call must stay after the fade
        // entry; the breadcrumb vanish therefore also equals half the zoom list duration.
        settings.addAnimInt(BREADCRUMB_VANISH_DURATION, settings
                .getAnimInt(ONE_D_TO_LIST_FADE_DURATION));
        settings.addAnimInt(ONE_D_TO_LIST_SLIDE_DURATION,
                res.getInteger(R.integer.zoom_list_duration_ms) / 2);
        // getDimension converts the dp resource to pixels for the screen density, so the stored
        // value is in pixels even though the key says dp.
        settings.addAnimPixel(ONE_D_TO_LIST_LIST_START_X,
                res.getDimension(R.dimen.zoom_list_start_x));
        settings.addAnimPixel(CAROUSEL_1D_STARTING_X,
                res.getDimension(R.dimen.carousel_1d_starting_x));
        settings.addAnimInt(ZOOM_LIST_DURATION_MS, res.getInteger(R.integer.zoom_list_duration_ms));
        settings.addAnimInt(GLOBAL_NAV_ANIMATION_LATENCY_CORRECTION_MS, res.getInteger(R.integer.global_nav_animation_latency_correction_ms));
    }
}
