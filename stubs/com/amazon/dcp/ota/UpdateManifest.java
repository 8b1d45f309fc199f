/*
 * Stand-in for the client library of the device's system-update (OTA) service: an update on offer
 * and its packages.
 */
package com.amazon.dcp.ota;

import java.util.Collections;
import java.util.List;

public class UpdateManifest {
    private final Update mUpdate;
    boolean mDownloaded;

    UpdateManifest(Update update) {
        mUpdate = update;
    }

    public List<Update> getUpdates() {
        return Collections.singletonList(mUpdate);
    }

    public String getIdentifier() {
        return "os-" + mUpdate.getPackageVersionName();
    }
}
