/*
 * Checks three launcher views inside a Robolectric activity. The progress view lays out its child
 * bar as a share of its own width. The shimmer text view has a shader on its paint after it starts
 * animating and is drawn, and has none after clearAnimation. The read dialog fragment shows
 * whatever view its provider adds.
 */
package com.amazon.bueller.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.amazon.bueller.launcher.ui.ReadDialogFragment;
import com.amazon.bueller.launcher.ui.view.ProgressView;
import com.amazon.bueller.launcher.ui.view.ShimmerTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherViewsTest {
    private final Activity mActivity = Robolectric.setupActivity(Activity.class);

    @Test
    public void progressViewSizesItsBarByPercent() {
        ProgressView progress = new ProgressView(mActivity);
        View bar = new View(mActivity);
        // The progress view finds its bar by R.id.progress_bar, so the child must carry that id.
        bar.setId(R.id.progress_bar);
        progress.addView(bar);
        progress.setProgress(40);
        progress.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
        progress.layout(0, 0, 200, 10);
        // 40 percent of the 200-pixel width gives the 80-pixel bar.
        assertEquals(80, bar.getWidth());
    }

    @Test
    public void shimmerRunsUntilClearAnimation() {
        ShimmerTextView shimmer = new ShimmerTextView(mActivity);
        shimmer.setText("Connecting");
        // Laid out to 100 by 20 so that the view has a size when it is drawn below.
        shimmer.layout(0, 0, 100, 20);
        shimmer.startAnimation();
        shimmer.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 20,
                android.graphics.Bitmap.Config.ARGB_8888)));
        // The shader is checked after one draw of the running animation.
        assertNotNull(shimmer.getPaint().getShader());
        shimmer.clearAnimation();
        // clearAnimation leaves the paint with no shader.
        assertNull(shimmer.getPaint().getShader());
    }

    @Test
    public void readDialogShowsTheProvidedView() {
        final TextView text = new TextView(mActivity);
        ReadDialogFragment dialog = new ReadDialogFragment();
        // The provider adds the text view to the container and returns the container as the
        // dialog's view, so the text's parent is the dialog view.
        dialog.setContentViewProvider((context, inflater, container) -> {
            container.addView(text);
            return container;
        });
        mActivity.getFragmentManager().beginTransaction().add(dialog, "read text").commit();
        // Idling the main looper runs the committed transaction, which creates the dialog's view.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog.getView(), text.getParent());
    }
}
