/*
 * Stand-in for the client library of the device's system-update (OTA) service: the kinds of
 * update.
 */
package com.amazon.dcp.ota;

public enum UpdateType {
    OS
}
