/*
 * Stand-in for the client library of the device's image-cache service (SICS): the states of an
 * image in the cache.
 */
package com.amazon.sics;

public enum SicsImageState {
    NotLoaded,
    Downloaded,
    Available
}
