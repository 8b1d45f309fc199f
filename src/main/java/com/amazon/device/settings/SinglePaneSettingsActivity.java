package com.amazon.device.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amazon.bueller.settings.R;

/**
 * A settings screen of one list, with a line of details under it about the selected preference.
 */
public abstract class SinglePaneSettingsActivity extends BaseSettingsActivity {

    @Override
    int getContentLayout() {
        return R.layout.single_pane_list_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshMiniDetails(getSelectedPreference());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                refreshMiniDetails(null);
            }
        });
    }

    /**
     * The details text of a preference: by default its extra named by R.string.settings_details_key.
     */
    protected String getDetailsText(Preference preference) {
        return preference == null ? null : preference.getExtras().getString(getString(R.string.settings_details_key));
    }

    /** Shows the details text of preference under the list. */
    protected void refreshMiniDetails(Preference preference) {
        ((TextView) findViewById(R.id.mini_details_container)).setText(getDetailsText(preference));
    }
}
