/*
 * Stand-in for one attribute of a policy of the device's policy service (see AmazonPolicyManager).
 */
package com.amazon.policy;

public class PolicyAttribute {
    private final String mValue;

    PolicyAttribute(String value) {
        mValue = value;
    }

    public Boolean getBoolean() {
        return Boolean.valueOf(mValue);
    }
}
