/*
 * Static helpers that confine a preference screen to one preference while an action runs, and
 * later unlock every entry again. They walk only the screen's direct children.
 */
package com.amazon.bueller.settings.bueller.bluetooth;

import android.preference.Preference;
import android.preference.PreferenceScreen;

public class PreferenceNavigationHelper
{
    public static void disableNavigation(PreferenceScreen screen, BluetoothDevicePreference preference)
    {
        final int count = screen.getPreferenceCount();

        for (int i = 0; i < count; ++i)
        {
            final Preference pref = screen.getPreference(i);
            // Compares by reference, so only that exact object stays usable; a null preference
            // leaves none enabled.
            if (pref != preference)
            {
                pref.setSelectable(false);
                pref.setShouldDisableView(true);
                pref.setEnabled(false);
            }
        }
    }

    /**
     * Re-enables every direct child, including any that were disabled for other reasons.
     * setShouldDisableView is left as disableNavigation set it.
     */
    public static void enableNavigation(PreferenceScreen screen)
    {
        final int count = screen.getPreferenceCount();

        for (int i = 0; i < count; ++i)
        {
            final Preference pref = screen.getPreference(i);
            pref.setSelectable(true);
            pref.setEnabled(true);
        }
    }
}
