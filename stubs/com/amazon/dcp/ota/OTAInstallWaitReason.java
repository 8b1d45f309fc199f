/*
 * Stand-in for the client library of the device's system-update (OTA) service: a reason why a
 * downloaded update is not installed yet.
 */
package com.amazon.dcp.ota;

public class OTAInstallWaitReason {
    public enum Severity {
        SilentInstallBlocker,
        InstallBlocker
    }

    private final String mName;
    private final Severity mSeverity;

    OTAInstallWaitReason(String name, Severity severity) {
        mName = name;
        mSeverity = severity;
    }

    public Severity getSeverity() {
        return mSeverity;
    }

    @Override
    public String toString() {
        return mName;
    }
}
