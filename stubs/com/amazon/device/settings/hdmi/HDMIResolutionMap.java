/*
 * Stand-in for the device's HDMI resolution table: the output modes that the settings offer, each
 * with the id of the mode (its CEA-861 video code) by which the device's audio/video service
 * applies and reports it.
 */
package com.amazon.device.settings.hdmi;

public class HDMIResolutionMap {
    public enum SupportedResolutionsEnum {
        Resolution_Auto(0),
        Height1080_Width1920_60Hz_Aspect16x9_Progressive(16),
        Height1080_Width1920_50Hz_Aspect16x9_Progressive(31),
        Height720_Width1280_60Hz_Aspect16x9_Progressive(4),
        Height720_Width1280_50Hz_Aspect16x9_Progressive(19),
        Height480_Width720_60Hz_Aspect16x9_Progressive(3);

        private final int mId;

        SupportedResolutionsEnum(int id) {
            mId = id;
        }
    }

    /** The id that applies the resolution. */
    public static int giveTriggerIdForSupportedResolution(SupportedResolutionsEnum resolution) {
        return resolution.mId;
    }

    /** The resolution with the given id, or null for an id of no supported resolution. */
    public static SupportedResolutionsEnum giveResolutionEnum(int resolutionId) {
        for (SupportedResolutionsEnum resolution : SupportedResolutionsEnum.values()) {
            if (resolution.mId == resolutionId) {
                return resolution;
            }
        }
        return null;
    }
}
