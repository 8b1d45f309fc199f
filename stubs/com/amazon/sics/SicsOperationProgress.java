/*
 * Stand-in for the client library of the device's image-cache service (SICS): which state of an
 * image is asked for, the one it is in or the one requested for it.
 */
package com.amazon.sics;

public enum SicsOperationProgress {
    Current,
    Request
}
