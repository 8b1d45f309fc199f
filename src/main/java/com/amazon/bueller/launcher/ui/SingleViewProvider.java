package com.amazon.bueller.launcher.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the one view that a dialog shows.
 */
public interface SingleViewProvider {
    /** Returns the view for container; it may inflate into container and return it. */
    View getView(Context context, LayoutInflater layoutInflater, ViewGroup container);
}
