package com.amazon.bueller.launcher.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A dialog that shows the view its SingleViewProvider makes, such as a page of text to read.
 */
public class ReadDialogFragment extends DialogFragment {
    private SingleViewProvider mProvider;

    public void setContentViewProvider(SingleViewProvider provider) {
        mProvider = provider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        View view = mProvider.getView(getActivity(), inflater, frame);
        if (view != frame && view != null && view.getParent() == null) {
            frame.addView(view);
        }
        return frame;
    }
}
