package com.amazon.device.launcher;

/**
 * The states a launcher menu can be put in (Navigator.sync).
 */
public enum MenuState {
    DEFAULT,
    FOCUSED,
    SELECTED
}
