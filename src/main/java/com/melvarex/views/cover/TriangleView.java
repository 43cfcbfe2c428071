/*
 * Fills a right triangle whose corners are the view's top-left, top-right and bottom-right, in the
 * colour set by fillViewWithData; with no adapter the colour is transparent.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The coloured triangle in the top right corner of a cover (the colour of its rubric). A transparent
 * colour draws nothing.
 */
public class TriangleView extends View {

    public static class TriangleViewAdapter {
        public int triangleColor;
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TriangleView(Context context) {
        this(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {
        paint.setColor(triangleViewAdapter == null ? Color.TRANSPARENT : triangleViewAdapter.triangleColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt from the current width and height on every draw, so it follows any
        // resize. Both constructors set the paint's fill style.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
