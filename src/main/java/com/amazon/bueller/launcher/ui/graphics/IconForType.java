package com.amazon.bueller.launcher.ui.graphics;

import com.amazon.bueller.launcher.R;

/**
 * The type icons that loading covers show.
 */
public class IconForType {
    /**
     * The drawable of the icon for the current screen's content type. The settings app shows
     * no typed content, so this is the icon for an unknown type.
     */
    public static int currentScreenType() {
        return R.drawable.missing_image_unknown;
    }
}
