/*
 * Stand-in for the parental-control settings that another component of the device owns: whether a
 * parental PIN guards the device, kept in the secure settings.
 */
package com.amazon.android.settings;

import android.content.Context;
import android.provider.Settings;

public class GlobalControlSettingsProvider {
    private static final String PARENTAL_PIN_ON = "parental_control_pin_on";

    private final Context mContext;

    public GlobalControlSettingsProvider(Context context) {
        mContext = context;
    }

    public boolean isParentalPINOn() {
        return Settings.Secure.getInt(mContext.getContentResolver(), PARENTAL_PIN_ON, 0) != 0;
    }
}
