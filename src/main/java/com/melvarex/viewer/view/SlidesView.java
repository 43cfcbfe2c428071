/*
 * Shows a list of slides one at a time. Each entry is split on '#' into an image file path, an
 * ImageView.ScaleType name and an optional legend. showSlide is the only place the current slide
 * changes: the constructor, a horizontal fling and the auto-slide timer all go through it, and it
 * clamps or wraps the index. A confirmed single tap is turned into performClick, so an owner's
 * click listener sees taps but not swipes. The timer runs only while the view is attached.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Shows image slides one at a time ("path#scaleType#legend" each): a swipe goes to the next or
 * previous one, a timer may turn them, marks and legend are optional.
 */
public class SlidesView extends FrameLayout {

    private final List<String> slides;
    private final boolean loop;
    private final boolean marksShown;
    private final int autoSlideSeconds;
    private final ImageView imageView;
    private final TextView legendView;
    private final GestureDetector gestureDetector;
    private int position;
    /**
     * Reschedules itself after each turn, so slides advance every autoSlideSeconds until
     * onDetachedFromWindow removes it. With loop off it keeps firing at the last slide, where
     * showSlide leaves the position unchanged.
     */
    private final Runnable autoSlide = new Runnable() {
        @Override
        public void run() {
            showSlide(position + 1);
            postDelayed(this, autoSlideSeconds * 1000L);
        }
    };

    public SlidesView(Context context, List<String> slides, boolean loop, boolean marksShown, int autoSlideSeconds, int position) {
        super(context);
        this.slides = slides;
        this.loop = loop;
        this.marksShown = marksShown;
        this.autoSlideSeconds = autoSlideSeconds;
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        legendView = new TextView(context);
        legendView.setTextColor(Color.WHITE);
        legendView.setBackgroundColor(0x99000000);
        legendView.setPadding(12, 6, 12, 6);
        addView(legendView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is needed for the detector to receive the rest of the
                // gesture and report flings and taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling that is more vertical than horizontal is ignored. A leftward fling
                // (negative velocity) goes to the next slide, and a rightward one goes to the
                // previous slide.
                if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
                showSlide(velocityX < 0 ? SlidesView.this.position + 1 : SlidesView.this.position - 1);
                return true;
            }
        });
        // The start index is clamped into range, so 7 with 5 slides shows index 4. With no slides
        // the max gives 0, and showSlide returns at once.
        showSlide(Math.max(0, Math.min(position, slides.size() - 1)));
    }

    public int getPosition() {
        return position;
    }

    private void showSlide(int newPosition) {
        if (slides.isEmpty()) return;
        if (newPosition < 0 || newPosition >= slides.size()) {
            if (!loop) return;
            // An out-of-range index wraps only when looping. With 5 slides, -1 becomes (-1+5)%5 =
            // 4 and 5 becomes 0. Without loop the call is ignored.
            newPosition = (newPosition + slides.size()) % slides.size();
        }
        position = newPosition;
        // The -1 limit keeps trailing empty fields, so "a.jpg#CENTER#" still splits into three
        // parts.
        String[] parts = slides.get(position).split("#", -1);
        // valueOf needs the second part to be an exact ScaleType constant name, such as
        // CENTER_CROP.
        imageView.setScaleType(ImageView.ScaleType.valueOf(parts[1]));
        Glide.with(this).load(new File(parts[0])).into(imageView);
        String legend = parts.length > 2 ? parts[2] : "";
        if (marksShown)
            legend = String.format(Locale.getDefault(), "%d/%d  %s", position + 1, slides.size(), legend);
        legendView.setText(legend.trim());
        // The legend bar is hidden when there is neither a legend nor a mark to show.
        legendView.setVisibility(legend.trim().isEmpty() ? GONE : VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first turn waits a full interval, so the starting slide is shown for
        // autoSlideSeconds before the first change.
        if (autoSlideSeconds > 0) postDelayed(autoSlide, autoSlideSeconds * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoSlide);
        super.onDetachedFromWindow();
    }
}
