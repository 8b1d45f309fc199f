package com.amazon.bueller.launcher.util;

/**
 * How urgently a request to an outside service is to be served.
 */
public enum ServiceRequestPriority {
    LOW
}
