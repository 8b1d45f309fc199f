/*
 * Stand-in for the client library of the device's image-cache service (SICS): one image in the
 * cache.
 */
package com.amazon.sics;

public interface ISicsImage {
    SicsImageState getImageState(SicsOperationProgress progress);
}
