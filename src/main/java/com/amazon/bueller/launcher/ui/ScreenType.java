package com.amazon.bueller.launcher.ui;

/**
 * The kind of launcher screen the library draws in.
 */
public class ScreenType {
    /** Whether covers sit in a 2-D list; the settings app shows none. */
    public static boolean is2DScreenType() {
        return false;
    }
}
