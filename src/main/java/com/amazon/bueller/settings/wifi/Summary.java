package com.amazon.bueller.settings.wifi;

import android.content.Context;
import android.net.NetworkInfo;

import com.amazon.bueller.settings.R;

/**
 * The text that says what state a network connection is in.
 */
class Summary {
    /**
     * The entry of R.array.wifi_status for the state, or null when the array has no text for it.
     */
    static String get(Context context, NetworkInfo.DetailedState state) {
        String[] statuses = context.getResources().getStringArray(R.array.wifi_status);
        int index = state.ordinal();
        return index < statuses.length && statuses[index].length() > 0 ? statuses[index] : null;
    }
}
