/*
 * A table-of-contents row that lays out its own children and shows either a header with just a
 * theme label, or an entry with title, description and a page label. fillViewWithData stores the
 * data holder and sets visibility and text, and onMeasure and onLayout then read that stored
 * holder to size and place the children by hand, so data must be bound before the first measure
 * pass. The child labels are looked up by id once inflation finishes. The nested holder lets a
 * RecyclerView reuse these rows, and the nested data class carries what each row shows.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

public class ReaderTableOfContentsItemView extends ViewGroup {

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView pageNumberTextView;

    /**
     * Last bound data; onMeasure and onLayout dereference it, so measuring before fillViewWithData
     * throws a NullPointerException.
     */
    private ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter;

    public ReaderTableOfContentsItemView(Context context) {
        super(context);
    }

    public ReaderTableOfContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTableOfContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation has finished, so the lookups happen here rather than
        // in the constructors; an id missing from the layout leaves its field null.
        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
    }

    public void fillViewWithData(ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter) {

        this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapter;

        // Both branches set all four visibilities because a recycled row may switch between header
        // and entry.
        if (readerTableOfContentsItemViewAdapter.isHeader) {

            themeTextView.setVisibility(VISIBLE);
            titleTextView.setVisibility(GONE);
            descriptionTextView.setVisibility(GONE);
            pageNumberTextView.setVisibility(GONE);

            themeTextView.setText(readerTableOfContentsItemViewAdapter.theme);
            setBackgroundResource(android.R.color.transparent);
        } else {

            themeTextView.setVisibility(GONE);
            titleTextView.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(VISIBLE);
            pageNumberTextView.setVisibility(VISIBLE);

            titleTextView.setText(readerTableOfContentsItemViewAdapter.title);
            descriptionTextView.setText(readerTableOfContentsItemViewAdapter.description);
            // The stored number is shown one higher through the page_number format string, e.g.
            // pageNumber 4 displays as 5.
            pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), readerTableOfContentsItemViewAdapter.pageNumber + 1));

            // The tag holds the raw, unshifted page number so code that only has the row view can
            // read it back.
            setTag(R.string.view_tag_key, readerTableOfContentsItemViewAdapter.pageNumber);
            setBackgroundResource(R.color.panels_color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width is taken from the spec whatever its mode; the height is built up from the
        // visible children.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = 0;

        if (readerTableOfContentsItemViewAdapter.isHeader) {

            // The header label is measured with no constraint, then a 30 dp top gap is added; the
            // shared 15 dp bottom gap is added below.
            themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            measuredHeight += themeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        } else {

            // An empty title or description adds no height; each child that is present adds its
            // own height plus a 15 dp gap.
            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title)) {
                // Text is capped at 95% of the row width, matching the 2.5% margin per side used
                // in onLayout, e.g. a 1000 px row gives at most 950 px.
                titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                measuredHeight += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }

            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.description)) {
                descriptionTextView.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                measuredHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }

            // A negative page number skips the page label, so it adds no height.
            if (readerTableOfContentsItemViewAdapter.pageNumber > -1) {
                pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                measuredHeight += pageNumberTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
        }

        // Bottom padding. Worked example at 3x density, where 15 dp is 45 px: title 60,
        // description 120 and page 40 give 105 + 165 + 85 + 45 = 400 px.
        measuredHeight += Utils.convertDpToPx(getContext(), 15);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int measuredWidth = right - left;
        int measuredHeight = bottom - top;

        // Half of 5% of the width, e.g. 1000 px gives a 25 px left margin.
        int horizontalMargin = (measuredWidth * 5 / 100) / 2;

        int childRight, childBottom, childLeft, childTop;

        if (readerTableOfContentsItemViewAdapter.isHeader) {

            childTop = Utils.convertDpToPx(getContext(), 30);
            childLeft = horizontalMargin;
            childRight = childLeft + themeTextView.getMeasuredWidth();
            childBottom = childTop + themeTextView.getMeasuredHeight();

            themeTextView.layout(childLeft, childTop, childRight, childBottom);
        } else {

            // The title starts 15 dp from the top, and the description starts 15 dp below the
            // title's bottom.
            childTop = Utils.convertDpToPx(getContext(), 15);
            childLeft = horizontalMargin;
            childRight = childLeft + titleTextView.getMeasuredWidth();
            childBottom = childTop + titleTextView.getMeasuredHeight();

            titleTextView.layout(childLeft, childTop, childRight, childBottom);

            childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
            childLeft = horizontalMargin;
            childRight = childLeft + descriptionTextView.getMeasuredWidth();
            childBottom = childTop + descriptionTextView.getMeasuredHeight();

            descriptionTextView.layout(childLeft, childTop, childRight, childBottom);

            // The page label is pinned to the right margin and 15 dp above the row's bottom,
            // whatever the title and description heights.
            childRight = measuredWidth - horizontalMargin;
            childLeft = childRight - pageNumberTextView.getMeasuredWidth();
            childBottom = measuredHeight - Utils.convertDpToPx(getContext(), 15);
            childTop = childBottom - pageNumberTextView.getMeasuredHeight();

            pageNumberTextView.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    /**
     * Wraps a row so RecyclerView can reuse it; the getter casts the stored itemView back to the
     * row type.
     */
    public static class ReaderTableOfContentsItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderTableOfContentsItemViewHolder(ReaderTableOfContentsItemView itemView) {
            super(itemView);
        }

        public ReaderTableOfContentsItemView getReaderTableOfContentsItemView() {
            return (ReaderTableOfContentsItemView) itemView;
        }
    }

    /**
     * Plain data with public fields: isHeader decides whether theme or title, description and page
     * are shown, and a negative pageNumber leaves no height for the page label.
     */
    public static class ReaderTableOfContentsItemViewAdapter {

        public String theme;
        public String title;
        public String description;
        public int pageNumber;
        public boolean isHeader;
    }
}
