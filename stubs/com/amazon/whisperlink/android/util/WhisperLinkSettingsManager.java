/*
 * Stand-in for the settings of the device's WhisperLink (second-screen) service: whether this
 * device shows itself to other devices. The flag is kept in the global settings, whose change
 * notifies SETTINGS_URI.
 */
package com.amazon.whisperlink.android.util;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class WhisperLinkSettingsManager {
    private static final String ACTIVITY_PUBLIC = "whisperlink_activity_public";

    public static final Uri SETTINGS_URI = Settings.Global.getUriFor(ACTIVITY_PUBLIC);

    private final Context mContext;

    public WhisperLinkSettingsManager(Context context) {
        mContext = context;
    }

    public boolean isActivityPublic() {
        return Settings.Global.getInt(mContext.getContentResolver(), ACTIVITY_PUBLIC, 0) != 0;
    }

    public void setActivityPublic(boolean isPublic) {
        Settings.Global.putInt(mContext.getContentResolver(), ACTIVITY_PUBLIC, isPublic ? 1 : 0);
    }
}
