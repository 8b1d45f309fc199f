package com.amazon.bueller;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher library's registry of named, tunable animation values: whole numbers (durations)
 * and pixel amounts, each under its display name.
 */
public class LauncherLibrarySettings {
    private static final LauncherLibrarySettings sInstance = new LauncherLibrarySettings();

    private final Map<String, Integer> mAnimInts = new HashMap<String, Integer>();
    private final Map<String, Float> mAnimPixels = new HashMap<String, Float>();

    public static LauncherLibrarySettings getInstance() {
        return sInstance;
    }

    public synchronized void addAnimInt(String name, int value) {
        mAnimInts.put(name, value);
    }

    /** The value last added under name; a name never added throws NullPointerException. */
    public synchronized int getAnimInt(String name) {
        return mAnimInts.get(name);
    }

    public synchronized void addAnimPixel(String name, float pixels) {
        mAnimPixels.put(name, pixels);
    }
}
