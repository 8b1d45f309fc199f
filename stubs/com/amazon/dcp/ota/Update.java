/*
 * Stand-in for the client library of the device's system-update (OTA) service: one package of an
 * update.
 */
package com.amazon.dcp.ota;

public class Update {
    private final String mVersionName;
    private final String mReleaseNotes;

    Update(String versionName, String releaseNotes) {
        mVersionName = versionName;
        mReleaseNotes = releaseNotes;
    }

    public String getPackageName() {
        return "os";
    }

    public String getPackageVersionName() {
        return mVersionName;
    }

    public int getPackageVersionCode() {
        return mVersionName.hashCode();
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }
}
