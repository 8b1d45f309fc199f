/*
 * Draws two carousel cover decorations into bitmaps and checks their padding and sampled pixels.
 * The loading decoration keeps the cover rect as its padding and paints only inside the cover. The
 * shadow decoration grows the rect by the focused shadow width on every side, and what it draws
 * changes once its select amount is set to one.
 */
package com.amazon.bueller.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.amazon.bueller.launcher.ui.carousel.decorations.LoadingDecoration;
import com.amazon.bueller.launcher.ui.carousel.decorations.ShadowDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void loadingDecorationFillsTheCoverWithTileDiamondAndIcon() {
        LoadingDecoration decoration = new LoadingDecoration(mApp, R.drawable.missing_image_unknown);
        Rect cover = new Rect(0, 0, 100, 150);
        // getViewPadding returns the very Rect it was given, and the next assert shows that its
        // bounds are left as they were.
        assertSame(cover, decoration.getViewPadding(cover));
        assertEquals(new Rect(0, 0, 100, 150), cover);

        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The bitmap is larger than the 100 by 150 cover, so pixels past x=100 show whether
        // drawing stays inside the cover.
        decoration.draw(new Canvas(bitmap), cover);

        // Three points inside the cover each have an exact opaque colour, while x=150 lies outside
        // the cover and must stay fully transparent (0).
        assertEquals(0xff2b2f36, bitmap.getPixel(2, 2));
        assertEquals(0xff5a6270, bitmap.getPixel(50, 30));
        assertEquals(0xff8a94a6, bitmap.getPixel(50, 75));
        assertEquals(0, bitmap.getPixel(150, 75));
        decoration.release();
    }

    @Test
    public void shadowDecorationPadsAndCrossfadesToTheFocusedShadow() {
        ShadowDecoration decoration = new ShadowDecoration(mApp);
        // The float dimension is truncated to whole pixels. With a width of 10, for example, the
        // 100..200 cover pads out to 90..210 on both axes.
        int focused = (int) mApp.getResources().getDimension(R.dimen.cover_focused_drop_shadow_width);
        assertEquals(new Rect(100 - focused, 100 - focused, 200 + focused, 200 + focused),
                decoration.getViewPadding(new Rect(100, 100, 200, 200)));

        Rect cover = new Rect(100, 100, 200, 200);
        Bitmap unfocused = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        decoration.draw(new Canvas(unfocused), cover);
        // Unfocused, some shadow shows just right of the cover at x=202, but there is none just
        // left of it at x=98.
        assertTrue(Color.alpha(unfocused.getPixel(202, 150)) > 0);
        assertEquals(0, Color.alpha(unfocused.getPixel(98, 150)));

        // setSelectAmount returns true when the amount changes and false when it is set to the
        // same value again.
        assertTrue(decoration.setSelectAmount(1f));
        assertFalse(decoration.setSelectAmount(1f));
        Bitmap selected = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        decoration.draw(new Canvas(selected), cover);
        // At full selection the left side at x=98 carries shadow too.
        assertTrue(Color.alpha(selected.getPixel(98, 150)) > 0);
    }
}
