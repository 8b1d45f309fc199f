/*
 * Stand-in for the device's description of an HDMI output mode, as its audio/video service
 * reports it.
 */
package com.amazon.device.settings.hdmi;

public class ResolutionInfoStruct {
    private final int mResolutionId;

    public ResolutionInfoStruct(int resolutionId) {
        mResolutionId = resolutionId;
    }

    public int getResolutionId() {
        return mResolutionId;
    }
}
