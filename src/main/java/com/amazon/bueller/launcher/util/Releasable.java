package com.amazon.bueller.launcher.util;

/**
 * An object that holds something to hand back when it is no longer used.
 */
public interface Releasable {
    void release();
}
