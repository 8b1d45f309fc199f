/*
 * Stand-in for the client library of the device's system-update (OTA) service: why a check for
 * updates is made.
 */
package com.amazon.dcp.ota;

public enum UpdateCheckReason {
    Unscheduled
}
