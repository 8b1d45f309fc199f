/*
 * Draws a cover's drop shadow from nine-patch images whose alpha crossfades with the cover's
 * selection amount. doPreloading, run on the main thread, decodes the three shadow images in order
 * on one background thread and stores them in static futures that every instance shares. The draw
 * path then fetches them through Utils.getFromFuture. Shadow sizes are static too and are re-read
 * from resources by each constructor. draw picks between two treatments, chosen either by
 * setUse2dListShadows or by the current screen type.
 */
package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.ScreenType;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.util.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class overrides the overlay for a cover in order to have a shadow displayed.
 */
public class ShadowDecoration extends ViewDecoration {
    private static final String TAG = ShadowDecoration.class.getSimpleName();

    private final Rect mBounds;

    private float mSelectedAmount = 0f;
    private int mAlpha  = 255;

    /**
     * Static and shared by every instance; each constructor overwrites them with the same resource
     * values.
     */
    private static float sFocusedShadowWidth;
    private static float sDefaultShadowWidth;
    private static float sDefaultShadowHeight;
    private static float sDefaultHomeShadowWidth;
    private static float sDefaultHomeShadowHeight;

    /**
     * Null means the treatment is chosen from ScreenType.is2DScreenType() on every draw; once set,
     * this value overrides the screen type.
     */
    private Boolean mUse2dListShadows = null;

    private final Context mContext;

    public enum State {
        DEFAULT,
        HOME,
    };

    public void setUse2dListShadows(boolean use2dListShadows) {
        mUse2dListShadows = use2dListShadows;
    }

    private State mState = State.DEFAULT;

    /**
     * With an integer selected alpha, a value of 1 or more draws the selected shadow and 254 or
     * less draws the unselected one, so both are drawn during the crossfade.
     */
    private static final float MAX_ALPHA = 254.0f;
    private static final float MIN_ALPHA = 1.0f;

    /**
     * Assigned together, only inside doPreloading; sFocusedShadowFuture being non-null marks that
     * preloading has started.
     */
    private static Future<NinePatchDrawable> sFocusedShadowFuture;
    private static Future<NinePatchDrawable> sDefaultShadowFuture;
    private static Future<NinePatchDrawable> sDefaultHomeShadowFuture;

    public ShadowDecoration(Context context) {
        mContext = context;
        mBounds = new Rect();

        // Throws unless called on the main thread, so instances can only be built there.
        doPreloading(context);

        final Resources res = context.getResources();
        sFocusedShadowWidth = res.getDimension(R.dimen.cover_focused_drop_shadow_width);
        sDefaultShadowWidth = res.getDimension(R.dimen.cover_default_drop_shadow_width);
        sDefaultShadowHeight = res.getDimension(R.dimen.cover_default_drop_shadow_height);
        sDefaultHomeShadowWidth = res.getDimension(R.dimen.cover_default_home_drop_shadow_width);
        sDefaultHomeShadowHeight = res.getDimension(R.dimen.cover_default_home_drop_shadow_height);
    }

    public void setState(State state) {
        mState = state;
    }

    @Override
    public boolean setSelectAmount(float selectedAmount) {
        // Reports a change only when the integer alpha changes; moving from 0.5 to 0.501 gives 127
        // both times, so it returns false.
        int oldAlpha = getSelectedAlpha();
        mSelectedAmount = selectedAmount;
        int newAlpha = getSelectedAlpha();

        return newAlpha != oldAlpha;
    }

    public void setAlpha(int alpha) {
         mAlpha = alpha;
    }

    public float getSelectedAmount() {
        return mSelectedAmount;
    }

    private int getSelectedAlpha() {
        // Expects an amount from 0 to 1 and truncates, so 0.5 gives 127.
        return (int)(255  * mSelectedAmount);
    }

    // Grows the cover bounds by the focused shadow width on every side.
    @Override
    public Rect getViewPadding(Rect cover) {
        // Mutates and returns the caller's rect; each int edge takes the float width through a
        // truncating compound assignment.
        cover.top -= sFocusedShadowWidth;
        cover.left -= sFocusedShadowWidth;
        cover.right += sFocusedShadowWidth;
        cover.bottom += sFocusedShadowWidth;

        return cover;
    }

    @Override
    public void draw(Canvas canvas, Rect coverBounds) {
        if(coverBounds != null) {
            // Works on a copy so the shadow extents added below never alter the caller's rect.
            mBounds.set(coverBounds);

            // An overall alpha of 0 means fully transparent, so nothing is drawn.
            if(mAlpha < MIN_ALPHA) {
                return;
            }

            // Scales both shadows; with mAlpha 128 and a fully selected cover, the focused shadow
            // gets (int)(255 * 128/255) = 128.
            final float alphaPercent = mAlpha / 255f;

            final int selectedAlpha = getSelectedAlpha();
            final NinePatchDrawable defaultShadow = getDefaultShadow(mContext);

            boolean usingNewTreatment = mUse2dListShadows == null ?
                    ScreenType.is2DScreenType() : mUse2dListShadows;

            if(!usingNewTreatment) {
                if (selectedAlpha >= MIN_ALPHA) {
                    final NinePatchDrawable focusedShadow = getFocusedShadow(mContext);
                    // Writes the canvas clip rect straight into the drawable's bounds, so the
                    // focused shadow fills the whole clip area.
                    canvas.getClipBounds(focusedShadow.getBounds());
                    focusedShadow.setAlpha((int) (selectedAlpha *  alphaPercent));
                    focusedShadow.draw(canvas);
                }

                // The unselected shadow fades out as selection grows: a selected alpha of 100
                // draws the focused shadow at 100 and this one at 155.
                if (selectedAlpha <= MAX_ALPHA) {
                    mBounds.right += sDefaultShadowWidth;
                    mBounds.bottom += sDefaultShadowHeight;
                    defaultShadow.setBounds(mBounds);

                    defaultShadow.setAlpha((int) ((255 - selectedAlpha) *  alphaPercent));
                    defaultShadow.draw(canvas);
                }
            } else {
                // In this treatment the browse shadow is the selected one and the home shadow is
                // the unselected one.
                if (selectedAlpha >= MIN_ALPHA) {
                    mBounds.right += sDefaultShadowWidth;
                    mBounds.bottom += sDefaultShadowHeight;
                    defaultShadow.setBounds(mBounds);

                    defaultShadow.setAlpha((int)(selectedAlpha *  alphaPercent));
                    defaultShadow.draw(canvas);

                    // Restores the cover rect so the home shadow's extents are added to the cover
                    // and not stacked on the browse shadow's.
                    mBounds.set(coverBounds);
                }

                if (selectedAlpha <= MAX_ALPHA) {
                    mBounds.right += sDefaultHomeShadowWidth;
                    mBounds.bottom += sDefaultHomeShadowHeight;
                    final NinePatchDrawable defaultHomeShadow = getDefaultHomeShadow(mContext);
                    defaultHomeShadow.setBounds(mBounds);
                    defaultHomeShadow.setAlpha((int) ((255 - selectedAlpha) *  alphaPercent));
                    defaultHomeShadow.draw(canvas);
                }
            }
        }
    }

    /**
     * Safe to call repeatedly: only the first call submits the decodes, and the main-thread check
     * keeps two calls from both seeing a null future.
     */
    public static void doPreloading(Context context) {
        // Assert on main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Preloading must be " +
                    "triggered from the main thread to prevent race conditions.");
        }

        if (sFocusedShadowFuture == null) {
            final Resources res = context.getResources();
            // A single thread runs the three decodes one after another, in submission order.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            sFocusedShadowFuture = executor.submit(new Callable<NinePatchDrawable>() {
                @Override
                public NinePatchDrawable call() {
                    // Uses the captured Resources, so the background task does not touch the
                    // Context.
                    final Bitmap bitmap = BitmapFactory.decodeResource(res,
                            R.drawable.box_art_shadow_browse_focused);

                    // Builds the drawable from the bitmap's own nine-patch chunk, with an empty
                    // padding rect.
                    return new NinePatchDrawable(res, bitmap, bitmap.getNinePatchChunk(),
                            new Rect(), null);
                }
            });

            sDefaultShadowFuture = executor.submit(new Callable<NinePatchDrawable>() {
                @Override
                public NinePatchDrawable call() {
                    final Bitmap bitmap = BitmapFactory.decodeResource(res,
                            R.drawable.box_art_shadow_browse);

                    return new NinePatchDrawable(res, bitmap, bitmap.getNinePatchChunk(),
                            new Rect(), null);
                }
            });

            sDefaultHomeShadowFuture = executor.submit(new Callable<NinePatchDrawable>() {
                @Override
                public NinePatchDrawable call() {
                    final Bitmap bitmap = BitmapFactory.decodeResource(res,
                            R.drawable.box_art_shadow_home);

                    return new NinePatchDrawable(res, bitmap, bitmap.getNinePatchChunk(),
                            new Rect(), null);
                }
            });
        }
    }

    /**
     * Calls doPreloading first so the future exists even before any constructor has run; this also
     * puts the same main-thread requirement on draw.
     */
    private static NinePatchDrawable getDefaultShadow(Context context) {
        doPreloading(context);
        return Utils.getFromFuture(sDefaultShadowFuture);
    }

    private static NinePatchDrawable getDefaultHomeShadow(Context context) {
        doPreloading(context);
        return Utils.getFromFuture(sDefaultHomeShadowFuture);
    }

    private static NinePatchDrawable getFocusedShadow(Context context) {
        doPreloading(context);
        return Utils.getFromFuture(sFocusedShadowFuture);
    }
}
