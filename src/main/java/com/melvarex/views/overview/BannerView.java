/*
 * Shows a paging banner whose height follows the golden ratio, with an optional dots indicator
 * drawn over the bottom and optional auto-advance. createDotsIfAny must be called to set the dot
 * count and period; until then the count is zero, so the indicator and auto-scroll stay off.
 * Auto-scroll is a one-shot delayed runnable that moves the pager forward one page. The smooth
 * scroll it starts enters the settling state, and the listener then schedules the next run, which
 * keeps the loop going. Dragging cancels the pending run.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

public class BannerView extends ViewGroup {
    private ViewPager viewPager;
    private long autoScrollPeriod; // In milliseconds
    private int dotsCount; // The dots indicator shows if > 1
    /**
     * Always moves one page forward and never wraps; onPageSelected maps pages past the last dot
     * back onto the dots.
     */
    private final Runnable slideRunnable = () -> {
        if (dotsCount > 1) {
            int newSlideId = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(newSlideId, true);
        }
    };
    private DotsIndicatorView dotsIndicatorView;

    public BannerView(Context context) {
        super(context);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.overview_banner_layout, this, true);

        viewPager = findViewById(R.id.pager);
        // Padding and margin are raw pixels, not dp, so neighbouring pages peek in by an amount
        // that depends on screen density.
        viewPager.setPadding(30,0,30,0);
        viewPager.setPageMargin(30);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        dotsIndicatorView = findViewById(R.id.dots_indicator_view);
    }

    public void createDotsIfAny(int dotsCount, long autoScrollPeriod) {
        this.dotsCount = dotsCount;
        this.autoScrollPeriod = autoScrollPeriod;
        if (dotsCount > 1) {
            dotsIndicatorView.setVisibility(View.VISIBLE);
            dotsIndicatorView.initWithDotParams(dotsCount, 5, R.drawable.white_dot_non_selected_item, R.drawable.white_dot_selected_item);
            startAutomaticAnimationIfAny();
        } else {
            dotsIndicatorView.setVisibility(View.GONE);
        }
    }

    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Maps any page index onto a dot; with 3 dots, page 7 selects dot 1.
            int selectedPosition = position % dotsCount;
            dotsIndicatorView.selectDotAtPosition(selectedPosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (dotsCount > 1) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    stopAutomaticAnimationIfAny();
                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    startAutomaticAnimationIfAny();
                }
            }
        }
    };

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void startAutomaticAnimationIfAny() {
        // A period of zero or less turns auto-scroll off while the dots still show.
        if (autoScrollPeriod > 0) {
            postDelayed(slideRunnable, autoScrollPeriod);
        }
    }

    public void stopAutomaticAnimationIfAny() {
        removeCallbacks(slideRunnable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // In landscape the height is capped at 60% of the screen height in pixels; for example,
        // 1080 px gives a cap of 648 px.
        int height = (int) (width / GenericConst.GOLDEN_RATIO);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6);
            if (height > maxHeight) {
                height = maxHeight;
            }
        }

        viewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (dotsIndicatorView.getVisibility() == View.VISIBLE) {
            dotsIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int left = 0;
        int top = 0;
        int right = viewPager.getMeasuredWidth();
        int bottom = viewPager.getMeasuredHeight();
        viewPager.layout(left, top, right, bottom);
        if (dotsIndicatorView.getVisibility() == View.VISIBLE) {
            int offset = (width - dotsIndicatorView.getMeasuredWidth()) / 2;
            left = offset;
            right = left + dotsIndicatorView.getMeasuredWidth();
            // The indicator is overlaid on the pager, centred horizontally with its bottom edge 10
            // dp above the view's bottom.
            bottom = height - Utils.convertDpToPx(getContext(), 10);
            top = bottom - dotsIndicatorView.getMeasuredHeight();
            dotsIndicatorView.layout(left, top, right, bottom);
        }
    }
}
