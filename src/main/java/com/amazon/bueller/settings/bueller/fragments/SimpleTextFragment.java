/*
 * Shows one line of text from either a string or a string resource, whichever setter ran last.
 * Setters store the value and apply it right away only once onCreateView has found the text view.
 * onResume reapplies the stored value, preferring the string over the resource id.
 */
package com.amazon.bueller.settings.bueller.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.bueller.settings.R;

/**
 * Displays simple text.
 */
public class SimpleTextFragment extends Fragment {

    /**
     * A value of zero means no resource is set.
     */
    private int mStringResId;
    private String mString;
    private TextView mText1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        /*
         * Inflate the layout for this fragment
         */
        View v = inflater.inflate(R.layout.simple_text_fragment, container, false);
        mText1 = (TextView) v.findViewById(android.R.id.text1);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mString != null) {
            mText1.setText(mString);
        } else if (mStringResId > 0) {
            mText1.setText(mStringResId);
        }
    }

    public void setText(String string) {
        mStringResId = 0;
        mString = string;
        // mText1 is null before onCreateView, so the value is only stored, and onResume shows it.
        if (mText1 != null) {
            mText1.setText(mString);
        }
    }

    /**
     * The parameter is a string resource id, and setting it clears any stored string.
     */
    public void setText(int string) {
        mString = null;
        mStringResId = string;
        if (mText1 != null) {
            mText1.setText(mStringResId);
        }
    }
}
