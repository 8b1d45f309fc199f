/*
 * Stand-in for one policy of the device's policy service (see AmazonPolicyManager).
 */
package com.amazon.policy;

import android.content.Context;
import android.provider.Settings;

public class Policy {
    private final Context mContext;
    private final String mName;

    Policy(Context context, String name) {
        mContext = context;
        mName = name;
    }

    /** The attribute, or null when the policy does not set it. */
    public PolicyAttribute getAttribute(String name) {
        String value = Settings.Global.getString(mContext.getContentResolver(), mName + "." + name);
        return value == null ? null : new PolicyAttribute(value);
    }
}
