package com.amazon.bueller.settings;

/**
 * Defines string constants for accessing permissions defined in the Manifest
 */
public final class Manifest {
    /**
     * Defines permissions string constants
     */
    public static final class permission {
        /**
         * Permission checks compare these as exact strings, so each value must match its manifest
         * declaration character for character.
         */
        public static final java.lang.String APPLICATION_SETTINGS = "amazon.permission.APPLICATION_SETTINGS";

        /**
         * Used to check what app should appear in the application settings application.
         */
        public static final java.lang.String BLACKLISTED_IN_APPS_SETTINGS = "amazon.permission.BLACKLISTED_IN_APPS_SETTINGS";

        public static final java.lang.String CancelAll = "com.amazon.bueller.notification.CancelAll";

        public static final java.lang.String LAUNCHER_SETTINGS = "com.amazon.tv.permission.LAUNCHER_SETTINGS";
    }
}
