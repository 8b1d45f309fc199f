package com.amazon.bueller.launcher.util;

import android.view.View;

import com.amazon.bueller.launcher.R;

/**
 * Pseudo visibility represents some untrue aspect of visibility. The visibility returned by
 * {@link View#getVisibility()} does not necessarily reflect what the user sees on screen.
 * When a pseudo visibility tag is set on a view, it takes precedence over the view's real
 * visibility.
 */
public class PseudoVisibilityUtils {

    /**
     * getViewIsVisible compares the tag by reference, so only these autoboxed instances
     * (Boolean.TRUE and Boolean.FALSE) are recognized.
     */
    private static final Boolean VIEW_VISIBLE = true;
    private static final Boolean VIEW_HIDDEN = false;

    public interface Listener {

        public void onPseudoVisibilityChanged(View visibilityChangedView, boolean isVisible);
    }

    /**
     * Get whether or not the given view is pseudo visible.
     *
     * @param view the view to check for pseudo visibility status.
     * @return true if the view is pseudo visible, otherwise false.
     */
    public static boolean getViewIsVisible(final View view) {
        boolean fakeVisibility = false;

        // A null view reads as not visible.
        if (view != null) {
            final Object tagVal = view.getTag(R.id.pseudo_visibility_tag);
            if (tagVal == null) {
                // With no tag, the view's real visibility is used; INVISIBLE and GONE both read as
                // hidden.
                fakeVisibility = (view.getVisibility() == View.VISIBLE);
            } else {
                fakeVisibility = (tagVal == VIEW_VISIBLE);
            }
        }

        return fakeVisibility;
    }

    /**
     * Set whether or not the given view is pseudo visible.
     *
     * @param view the view use on which to set pseudo visibility
     * @param isVisible whether or not the view should be set to pseudo visible.
     */
    public static void setViewIsVisible(final View view, final boolean isVisible) {
        if (view != null) {
            // Once set, the tag stays, and from then on getViewIsVisible ignores the view's real
            // visibility. The listener is notified on every call, even when the value is
            // unchanged.
            view.setTag(R.id.pseudo_visibility_tag, isVisible ? VIEW_VISIBLE : VIEW_HIDDEN);
            if (view instanceof Listener) {
                final Listener listener = (Listener) view;
                listener.onPseudoVisibilityChanged(view, isVisible);
            }
        }
    }
}
