package com.amazon.bueller.launcher.ui.carousel.decorations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;

import com.amazon.bueller.launcher.R;
import com.amazon.bueller.launcher.ui.animation.Animation;
import com.amazon.bueller.launcher.ui.animation.Arrive;
import com.amazon.bueller.launcher.ui.carousel.ViewDecoration;
import com.amazon.bueller.launcher.ui.graphics.IconForType;
import com.amazon.bueller.launcher.ui.list.CoverItemProvider;

/**
 * A decoration that draws a cover's 'loading' animation.<br/>
 * This decoration's behavior is unique in that it resizes itself to match the size of the cover that
 * it actually resides on. Therefore, its {@link #getViewPadding(Rect)} function is a no-op.
 */
public class LoadingDecoration extends ViewDecoration {
    private static final int DIAMOND_BITMAP_ID = R.drawable.loading_tile_fg;
    private static final int BACKGROUND_BITMAP_ID = R.drawable.loading_tile_bg;

    /**
     * Matrix used to position and scale the drawn bitmaps. Reset -> translate to center -> scale -> translate -> draw
     */
    private final Matrix mMatrix = new Matrix();

    /**
     * Shared paint for all loading decorations.
     */
    private static Paint sPaint;
    /**
     * Shared cache of decoded images, keyed by resource id.
     */
    private static final SparseArray<Bitmap> sBitmaps = new SparseArray<Bitmap>(4);

    private final Context mContext;

    private float mScale = 0.8f;

    private Animation mIconAnimation = null;
    private Animation mBackgroundAnimation = null;
    
    private static final float ICON_DURATION = 0.5f;
    private static final float BACKGROUND_DURATION = 0.3f;
    
    private Bitmap mIcon;
    
    @Deprecated
    public LoadingDecoration(Context context) {
        mContext = context;
        mIcon = getBitmap(IconForType.currentScreenType());
    }
    
    public LoadingDecoration(Context context, int typeIconResId) {
    	mContext = context;
    	mIcon = getBitmap(typeIconResId);
    }
    
    @Override
    public void release() {
        if(mIconAnimation != null) {
            mIconAnimation.release();
            mIconAnimation = null;
        }
        if(mBackgroundAnimation != null) {
            mBackgroundAnimation.release();
            mBackgroundAnimation = null;
        }
    }

    /**
     * Sets the amount that the loading icon should scale compared to the total size available to it
     * @param scale a float value normalized to the 0 to 1 range, where 1 is 100% and 0 is 0%
     */
    public void setScale(float scale) {
        mScale = scale;
    }
    
    public void setItemData(CoverItemProvider<?> item) {
    }
    
    /**
     * Decoded bitmaps are cached across all instances, keyed by resource id, until freeBitmaps().
     * A decode that returns null is stored as null, which reads as a miss, so that id is decoded
     * again on the next call.
     */
    private Bitmap getBitmap(int resId) {
    	Bitmap bitmap = sBitmaps.get(resId);
    	if (bitmap == null) {
    		bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    		sBitmaps.put(resId, bitmap);
    	}
    	return bitmap;
    }
    
    /**
     * Both animations restart only when the reference changes. Calling setUnknownIcon() while the
     * icon is already null starts nothing.
     */
    public void setIcon(Bitmap icon) {
    	if (icon != mIcon) {
    		mIcon = icon;
    		startAnimations();
    	}
    }
    
    public void setUnknownIcon() {
    	setIcon(null);
    }
    
    // The decoration draws within the cover bounds, so no extra padding is needed.
    @Override
    public Rect getViewPadding(Rect cover) {
        return cover;
    }

    @Override
    public void draw(Canvas canvas, Rect coverBounds) {
        ensurePaint();
        // With null bounds nothing is drawn, and pending animations are not advanced.
        if(coverBounds != null) {
        	Bitmap background = getBitmap(BACKGROUND_BITMAP_ID);
        	// This converts the background bitmap's pixel height to the cover's height. For
        	// example, a 300px cover over a 150px bitmap gives 2.0. The same factor sizes the icon
        	// below, so the icon tracks the cover height.
        	float artScale = (float) coverBounds.height() / background.getHeight();
        	
        	float additionalIconScale = 1f;
        	// While incomplete, each frame calls invalidate() and uses the animation's current
        	// value. Once complete, it is released and the factor stays at 1.
        	if(mIconAnimation != null) {
	            if(!mIconAnimation.isComplete()) {
	                invalidate();
	                additionalIconScale = mIconAnimation.update();
	            } else {
	                mIconAnimation.release();
	                mIconAnimation = null;
	            }
        	}
        	
        	float backgroundScale = 1f;
        	if(mBackgroundAnimation != null) {
                if(!mBackgroundAnimation.isComplete()) {
                    invalidate();
                    backgroundScale = mBackgroundAnimation.update();
                } else {
                    mBackgroundAnimation.release();
                    mBackgroundAnimation = null;
                }
            }
        	
        	// save() and restore() confine the clipRect below to this draw, so later decorations
        	// are not clipped to the cover.
        	canvas.save();
        	
        	// Draw the background 
        	// (scale it to match the cover's height and width)
        	canvas.drawBitmap(background, null, coverBounds, sPaint);
        	
        	// Draw the diamond behind the icon
        	// (scale it to match the cover's height and expand the width to fit)
        	// (translate it from the center of the cover to under the icon)
        	canvas.clipRect(coverBounds);
        	Bitmap diamond = getBitmap(DIAMOND_BITMAP_ID);
        	// This centers the diamond on the origin, normalizes it to a unit square, stretches it
        	// to the cover, then moves it to the cover center.
        	mMatrix.reset();
        	mMatrix.postTranslate(-diamond.getScaledWidth(canvas) * .5f, -diamond.getScaledHeight(canvas) * .5f);
	        mMatrix.postScale(1f / diamond.getWidth(), 1f / diamond.getHeight());
	        // The width factor is 2 - backgroundScale. At 0 the diamond is twice the cover width,
	        // and at 1 it matches the cover. For example, a 200px cover at 0.25 gives 350px.
	        mMatrix.postScale(coverBounds.width() * (1 - backgroundScale + 1), coverBounds.height());
	        mMatrix.postTranslate(coverBounds.width() * .5f + coverBounds.left, coverBounds.height() * .5f + coverBounds.top);
        	canvas.drawBitmap(diamond, mMatrix, sPaint);
            
	        if (mIcon != null) {
	        	mMatrix.reset();
	            mMatrix.postTranslate(-mIcon.getScaledWidth(canvas) * .5f, -mIcon.getScaledHeight(canvas) * .5f);
	            // The scale is uniform, so the icon keeps its aspect ratio. For example, mScale
	            // 0.8 and artScale 2.0 draw the icon at 1.6x its pixel size.
	            mMatrix.postScale(mScale * artScale * additionalIconScale, mScale * artScale * additionalIconScale);
	            mMatrix.postTranslate(coverBounds.width() * .5f + coverBounds.left, coverBounds.height() * .5f + coverBounds.top);
	            canvas.drawBitmap(mIcon, mMatrix, sPaint);
	        }
        	
        	canvas.restore();
        }
    }

    private void startAnimations() {
        mIconAnimation = Arrive.transition(ICON_DURATION, 0f, 1f,mIconAnimation);
        mBackgroundAnimation = Arrive.transition(BACKGROUND_DURATION, 0f, 1f, mBackgroundAnimation);
    }
    
    /**
     * sPaint is created lazily because freeBitmaps() nulls it.
     */
    private void ensurePaint() {
    	if(sPaint == null) {
    		sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	}
    }

    /**
     * Clears all of the bitmaps that the LoadingDecorations have cached, so that they
     * can be garbage collected and free up a little bit of RAM.<br/>
     * Does not block on this call, it just clears the cache.
     */
    public static void freeBitmaps() {
        // Instances keep the icons they already hold. Only later getBitmap() calls decode again.
        sBitmaps.clear();
        sPaint = null;
    }

}
