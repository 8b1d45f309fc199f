/*
 * Stand-in for the device's policy service (device management): named policies whose attributes
 * are kept in the global settings as "<policy>.<attribute>".
 */
package com.amazon.policy;

import android.content.Context;

public class AmazonPolicyManager {
    /** Boolean extra of ADD_DEVICE_ADMIN: activate the admin without asking the user. */
    public static final String EXTRA_SILENT_ACTIVATION = "com.amazon.policy.extra.SILENT_ACTIVATION";

    private final Context mContext;

    private AmazonPolicyManager(Context context) {
        mContext = context;
    }

    public static AmazonPolicyManager newInstance(Context context) {
        return new AmazonPolicyManager(context);
    }

    public Policy getPolicy(String name) {
        return new Policy(mContext, name);
    }
}
