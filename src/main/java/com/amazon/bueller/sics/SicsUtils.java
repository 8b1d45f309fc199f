package com.amazon.bueller.sics;

import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;

public class SicsUtils {
    /** The number of images in the cache whose current or requested state is state. */
    public static int getSicsCacheSize(ISicsCache cache, SicsOperationProgress progress, SicsImageState state) {
        int count = 0;
        for (ISicsImage image : cache.getImages()) {
            if (image.getImageState(progress) == state) {
                count++;
            }
        }
        return count;
    }
}
