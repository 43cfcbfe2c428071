/*
 * Builds a horizontal row of image views, one per page, and gives one of them the selected
 * drawable and every other dot the unselected one. initWithDotParams stores both drawables,
 * rebuilds the row from scratch and selects the first dot. selectDotAtPosition only swaps
 * drawables, so it relies on init having stored them.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;

import com.melvarex.utils.Utils;

/**
 * A row of dots, one per page, the current page's dot drawn with its own drawable.
 */
public class DotsIndicatorView extends LinearLayout {

    @DrawableRes
    private int unselectedDotRes;
    @DrawableRes
    private int selectedDotRes;

    public DotsIndicatorView(Context context) {
        this(context, null);
    }

    public DotsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void initWithDotParams(int dotsCount, int spacingDp, @DrawableRes int unselectedDotRes, @DrawableRes int selectedDotRes) {
        this.unselectedDotRes = unselectedDotRes;
        this.selectedDotRes = selectedDotRes;
        removeAllViews();
        // Each dot gets the margin on both sides, so neighbours sit twice the spacing apart: 4 dp
        // gives 8 dp between dots and 4 dp at each end.
        int spacing = Utils.convertDpToPx(getContext(), spacingDp);
        for (int i = 0; i < dotsCount; i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(spacing, 0, spacing, 0);
            addView(dot, layoutParams);
        }
        selectDotAtPosition(0);
    }

    /**
     * A position outside 0 to count-1 leaves every dot unselected.
     */
    public void selectDotAtPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? selectedDotRes : unselectedDotRes);
        }
    }
}
