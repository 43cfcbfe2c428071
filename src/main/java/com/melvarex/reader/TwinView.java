/*
 * Shows a page thumbnail as a minimap: it draws the bitmap, dims everything outside a rectangle
 * given as fractions of the view's size, and outlines that rectangle. setTwinIsShown fades the
 * view in or out over 300 ms, and a flag makes show and hide requests be ignored while a fade is
 * running. It rests at 0.9 alpha and is tilted 30 degrees about the Y axis in landscape.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AspectRatioImageView;

public class TwinView extends AspectRatioImageView {

    private static final int ANIMATION_DURATION = 300;
    private static final double TRANSPARENCY = 0.6;

    private boolean isViewAnimating;

    private final Paint semitransparentPaint = new Paint();
    private RectF visibleRectangle;
    private final RectF[] darkRectangles;
    private final Paint bordersPaint;

    private final static float VIEW_ALPHA = 0.9f;
    private final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    public TwinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        semitransparentPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
        // 102 of 255 makes the dimming about 40% opaque.
        semitransparentPaint.setAlpha(102);

        // Four rectangles are allocated once and reset in each onDraw, so drawing creates no new
        // objects.
        darkRectangles = new RectF[4];
        darkRectangles[0] = new RectF();
        darkRectangles[1] = new RectF();
        darkRectangles[2] = new RectF();
        darkRectangles[3] = new RectF();

        bordersPaint = new Paint();
        bordersPaint.setColor(ContextCompat.getColor(context, R.color.panel_back_color));
        bordersPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
        bordersPaint.setStyle(Paint.Style.STROKE);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRotationY(30);
        }
        setVisibility(VISIBLE);
        setAlpha(VIEW_ALPHA);
    }

    void setThumbBitmap(Bitmap thumbBitmap) {
        // A null or recycled bitmap is ignored, and the current image stays.
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            setImageBitmap(thumbBitmap);
        }
    }

    /**
     * The rectangle is kept by reference, with each edge as a fraction from 0 to 1 of the width or
     * height; invalidate schedules a redraw with it.
     */
    void drawVisibleRectangleOnJoystick(RectF visibleRectangle) {
        this.visibleRectangle = visibleRectangle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getDrawable() == null) {
            return;
        }

        // Assumes the drawable is a BitmapDrawable, as setImageBitmap provides; any other type
        // throws ClassCastException. A recycled bitmap skips only the image, and the overlay is
        // still drawn.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            super.onDraw(canvas);
        }

        if (this.visibleRectangle == null) {
            return;
        }

        // Fractions become pixels, e.g. left 0.25, right 0.75, top 0.1, bottom 0.4 on a 200 by 300
        // view gives 50, 30, 150, 120.
        float left = (this.visibleRectangle.left * getMeasuredWidth());
        float top = (this.visibleRectangle.top * getMeasuredHeight());
        float right = (this.visibleRectangle.right * getMeasuredWidth());
        float bottom = (this.visibleRectangle.bottom * getMeasuredHeight());

        // Left and right strips cover the full height, and top and bottom strips fill only the
        // space between them, so no area is dimmed twice.
        darkRectangles[0].set(0, 0, left, getMeasuredHeight());
        darkRectangles[1].set(left, 0, right, top);
        darkRectangles[2].set(right, 0, getMeasuredWidth(), getMeasuredHeight());
        darkRectangles[3].set(left, bottom, right, getMeasuredHeight());

        for (RectF dR : darkRectangles) {
            canvas.drawRect(dR, semitransparentPaint);
        }

        canvas.drawRect(left, top, right, bottom, bordersPaint);
    }

    void setTwinIsShown(boolean isShown) {

        // A request that matches the current visibility does nothing.
        if (isShown && getVisibility() == GONE) {
            showViewAnimated();
        } else if (!isShown && getVisibility() == VISIBLE) {
            hideViewAnimated();
        }
    }

    private void showViewAnimated() {

        // A show that arrives during a running fade is dropped.
        if (isViewAnimating) {
            return;
        }

        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(VIEW_ALPHA)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> {
                    // Alpha is set to 0 before the view is made visible, so the fade always starts
                    // from fully transparent.
                    isViewAnimating = true;
                    setAlpha(0.0f);
                    setVisibility(VISIBLE);
                })
                .withEndAction(() -> isViewAnimating = false);
    }

    private void hideViewAnimated() {

        if (getVisibility() == GONE || isViewAnimating) {
            return;
        }

        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0.0f)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> isViewAnimating = true)
                .withEndAction(
                        () -> {
                            // The view becomes GONE only after the fade-out has finished, so the
                            // fade stays visible.
                            setVisibility(GONE);
                            isViewAnimating = false;
                        }
                );
    }
}
