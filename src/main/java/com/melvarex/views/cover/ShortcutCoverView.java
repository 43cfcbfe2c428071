package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

/**
 * Shortcut item view displayed among the issue covers
 */
public class ShortcutCoverView extends ViewGroup {

    /**
     * Data used to display information in a ShortcutCoverView
     */
    public static class ShortcutCoverViewAdapter {
        /**
         * -1 is also 0xFFFFFFFF, which is opaque white as an ARGB color, so white cannot be
         * applied through this field.
         */
        public int shortcutColor; // If this value is -1, the default background of the colored view is kept
    }

    /**
     * ViewHolder used to display the ShortcutCoverView item
     */
    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {
        public ShortcutCoverViewHolder(View itemView) {
            super(itemView);
        }
    }

    private View coloredView;
    private TextView seeMoreTextView;
    private ImageView iconImageView;
    private TextView emptyTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coloredView = findViewById(R.id.colored_view);
        seeMoreTextView = findViewById(R.id.see_more_text_view);
        iconImageView = findViewById(R.id.icon_view);
        emptyTextView = findViewById(R.id.empty_text_view);
    }

    /**
     * Fills this view with the data contained in the ShortcutCoverViewAdapter in argument
     * @param shortcutCoverViewAdapter The adapter
     */
    public void fillViewWithData(ShortcutCoverViewAdapter shortcutCoverViewAdapter) {

        // Keep the default background when no color is set
        if (shortcutCoverViewAdapter.shortcutColor != -1) {
            coloredView.setBackgroundColor(shortcutCoverViewAdapter.shortcutColor);
        }
    }

    /**
     * The measure specs are ignored; the size comes from setMinimumWidth and setMinimumHeight.
     * These must be set beforehand, or every child is measured from a width of 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get the minimum width/height of this view
        final int minimumWidth = getMinimumWidth();
        final int minimumHeight = getMinimumHeight();

        // Measure the background view (occupy 92% of the width)
        final int coloredViewWidth = (minimumWidth * 92) / 100;
        // Example: a minimum width of 300 px gives a colored view 276 px wide and (int)(276 ×
        // 1.294117647) = 357 px tall. The see-more text is then capped at 262 px, and the icon is
        // (int)(276 / 1.6180339887) = 170 px wide and as tall as the colored view.
        coloredView.measure(View.MeasureSpec.makeMeasureSpec(coloredViewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(coloredViewWidth * 1.294117647), View.MeasureSpec.EXACTLY));

        // Measure the text view
        seeMoreTextView.measure(View.MeasureSpec.makeMeasureSpec((coloredViewWidth * 95) / 100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Measure the icon image view
        iconImageView.measure(View.MeasureSpec.makeMeasureSpec((int)(coloredView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(coloredView.getMeasuredHeight(), View.MeasureSpec.EXACTLY));

        // Measure the empty text view
        emptyTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Set the measured dimension of this view
        setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(minimumWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(minimumHeight, View.MeasureSpec.EXACTLY));
    }

    /**
     * Children are placed from the bottom up, and each step reads the bounds of the one laid out
     * before it, so the order of the calls matters.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The height of the view
        final int height = b - t;

        // Insert the empty TextView and center it horizontally
        final int emptyTextViewLeft = ((r - l) - emptyTextView.getMeasuredWidth()) / 2;
        // The label is centered horizontally: with a 300 px width and a 100 px label, it spans 100
        // to 200.
        final int emptyTextViewRight = emptyTextViewLeft + emptyTextView.getMeasuredWidth();
        int emptyTextViewTop = height - emptyTextView.getMeasuredHeight();
        emptyTextView.layout(emptyTextViewLeft, emptyTextViewTop, emptyTextViewRight, height);

        // Layout the colored view above the empty text view
        final int coloredViewRight = coloredView.getMeasuredWidth();
        // The colored view ends 9 dp above the label's top, which is only known after the layout
        // call above.
        final int coloredViewBottom = emptyTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        final int coloredViewTop = coloredViewBottom - coloredView.getMeasuredHeight();
        // The colored view is anchored at the left edge; because it is 92% as wide as this view,
        // the spare 8% stays on the right.
        coloredView.layout(0, coloredViewTop, coloredViewRight, coloredViewBottom);

        // Layout the text view and the image view
        final int sumOfRequiredHeight = seeMoreTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);

        // These are the left and top positions of the text. The text and icon are centered as one
        // block whose height includes an 8 dp gap.
        final int seeMoreTextViewLeft = coloredView.getLeft() + ((coloredView.getMeasuredWidth() - seeMoreTextView.getMeasuredWidth()) / 2);
        final int seeMoreTextViewTop = coloredView.getTop() + ((coloredView.getMeasuredHeight() - sumOfRequiredHeight) / 2);

        // Layout the text view at the center of the background view
        seeMoreTextView.layout(seeMoreTextViewLeft, seeMoreTextViewTop, seeMoreTextViewLeft + seeMoreTextView.getMeasuredWidth(), seeMoreTextViewTop + seeMoreTextView.getMeasuredHeight());

        // Layout the icon image view below the text view, centered horizontally
        final int iconImageViewLeft = coloredView.getLeft() + ((coloredView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2);
        // The icon is placed 8 dp below the text's bottom, so the text must be laid out first.
        final int iconImageViewTop = seeMoreTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);

        iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewLeft + iconImageView.getMeasuredWidth(), iconImageViewTop + iconImageView.getMeasuredHeight());
    }
}
