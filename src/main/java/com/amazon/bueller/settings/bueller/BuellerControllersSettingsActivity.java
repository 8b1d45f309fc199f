package com.amazon.bueller.settings.bueller;

import com.amazon.bueller.settings.R;
import com.amazon.device.settings.SinglePaneSettingsActivity;

/**
 * Configures the settings for Controllers like Game Controller and Fire TV remote.
 */
public final class BuellerControllersSettingsActivity extends SinglePaneSettingsActivity {

    /**
     * This screen is defined entirely by its XML and adds no handlers in code.
     */
    @Override
    protected int getPrefResourceId() {
        return R.xml.bueller_controllers_settings;
    }
}
