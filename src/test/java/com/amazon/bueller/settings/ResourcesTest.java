/*
 * Checks that the running application is the settings application's singleton instance, and that
 * R's string ids resolve to their expected text.
 */
package com.amazon.bueller.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void resourceApkServesTheIdsOfR() {
        assertTrue(SettingsApplication.getInstance() == RuntimeEnvironment.getApplication());
        assertEquals("Game Controllers",
                RuntimeEnvironment.getApplication().getString(R.string.bluetooth_controllers_settings_title));
    }
}
