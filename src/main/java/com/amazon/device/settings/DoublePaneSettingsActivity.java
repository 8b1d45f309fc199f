package com.amazon.device.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amazon.bueller.settings.R;

/**
 * A settings screen of two panes: the titled list of preferences on the left, and on the right a
 * details pane about the selected preference, which refreshDetailsPane() fills whenever the
 * selection changes.
 */
public abstract class DoublePaneSettingsActivity extends BaseSettingsActivity
        implements AdapterView.OnItemSelectedListener {

    /** The drawable shown beside the title, or 0 for none. */
    protected abstract int getTitleIconId();

    /** The title string, or 0 for no title. */
    protected abstract int getTitleTextId();

    /** The layout of the details pane, inflated into R.id.detail_frame. */
    protected abstract int getDetailsPaneLayout();

    /** Shows the details of the selected preference (if any) in the details pane. */
    protected abstract void refreshDetailsPane();

    @Override
    int getContentLayout() {
        return R.layout.double_pane_list_content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = (TextView) findViewById(R.id.title_text);
        if (getTitleTextId() != 0) {
            title.setText(getTitleTextId());
            title.setCompoundDrawablesWithIntrinsicBounds(getTitleIconId(), 0, 0, 0);
        } else {
            title.setVisibility(View.GONE);
        }
        ViewGroup detailFrame = (ViewGroup) findViewById(R.id.detail_frame);
        getLayoutInflater().inflate(getDetailsPaneLayout(), detailFrame, true);
        getListView().setOnItemSelectedListener(this);
        refreshDetailsPane();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        refreshDetailsPane();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        refreshDetailsPane();
    }
}
