package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * View displayed in the IssueTableContentsView
 */
public class IssueTableContentsItemView extends ViewGroup {

    /**
     * Data used to display information in an IssueTableContentsItemView
     */
    public static class IssueTableContentsItemViewAdapter {
        /**
         * An entry is either a section header or an article row. isHeader picks which texts are
         * shown and how the view measures and lays itself out.
         */
        public boolean isHeader;
        public String theme; // Displayed only if isHeader is true
        public String title; // Displayed only if isHeader is false
        public String description; // Displayed only if isHeader is false
    }

    /**
     * ViewHolder implementation to display a IssueTableContentsItemView item
     */
    public static class IssueTableContentsItemViewHolder extends RecyclerView.ViewHolder {
        public IssueTableContentsItemViewHolder(IssueTableContentsItemView itemView) {
            super(itemView);
        }

        /**
         * The cast holds because the constructor only accepts an IssueTableContentsItemView.
         */
        public IssueTableContentsItemView getIssueTableContentsItemView() {
            // The itemView is a IssueTableContentsItemView
            return (IssueTableContentsItemView)itemView;
        }
    }

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    // The adapter attached to this view
    private IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;

    public IssueTableContentsItemView(Context context) {
        super(context);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        themeTextView = findViewById(R.id.theme_text_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    /**
     * Fills this view with the data contained in the IssueTableContentsItemViewAdapter in argument
     * @param issueTableContentsItemViewAdapter The adapter
     */
    public void fillViewWithData(IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter) {

        // Keep a reference to the issue table contents item view adapter
        this.issueTableContentsItemViewAdapter = issueTableContentsItemViewAdapter;

        // Hide or display the appropriate sub-views
        if (issueTableContentsItemViewAdapter.isHeader) {
            // Both branches set all three visibilities because a recycled view may last have shown
            // the other kind of entry.
            themeTextView.setText(issueTableContentsItemViewAdapter.theme);
            themeTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(issueTableContentsItemViewAdapter.title);
            descriptionTextView.setText(issueTableContentsItemViewAdapter.description);
            themeTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter is read without a null check, so fillViewWithData must run before the first
     * measure pass. The height counts only the texts actually shown. A header is theme height + 30
     * dp top + 15 dp bottom. A row adds each non-empty title and description with 15 dp each, then
     * 15 dp at the bottom.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Retrieve the size of the new layout
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // The height we compute
        int height = 0;

        // Process depending on whether we have a header or a normal view
        if (issueTableContentsItemViewAdapter.isHeader) {
            // Measure the theme text view
            themeTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // The height starts here
            height = themeTextView.getMeasuredHeight();

            // We also need to account for a margin to the top of the TextView
            height += Utils.convertDpToPx(getContext(), 30);
        } else {

            // Texts may use up to 95% of the width. With the 2.5% left offset used in onLayout,
            // this leaves 2.5% on the right. Example: a width of 1000 px gives at most 950 px of
            // text, starting at 25 px.
            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.title)) {
                // Measure the title text view
                titleTextView.measure(View.MeasureSpec.makeMeasureSpec((width * 95) / 100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            } else {
                // No title: its height drops to 0, so a recycled row lays out no stale title height
                titleTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
            }

            if (!Utils.isEmptyString(issueTableContentsItemViewAdapter.description)) {
                // Measure the description text view
                descriptionTextView.measure(View.MeasureSpec.makeMeasureSpec((width * 95) / 100, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
        }

        // We also need to account for a margin to the bottom of the view
        height += Utils.convertDpToPx(getContext(), 15);

        // Set the measured dimension for this view
        setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    /**
     * Same precondition as onMeasure: the adapter must have been set. The offsets mirror the
     * spacing counted in onMeasure so the children fit the measured height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The width of the new layout
        final int width = r - l;

        // Process layout depending on whether we have a header or a normal view
        if (issueTableContentsItemViewAdapter.isHeader) {
            // Compute margins
            final int leftMargin = ((width * 5) / 100) / 2;
            // These 30 dp match the top margin added to the header height in onMeasure.
            final int topMargin = Utils.convertDpToPx(getContext(), 30);

            // Layout the theme text view
            themeTextView.layout(leftMargin, topMargin, leftMargin + themeTextView.getMeasuredWidth(), topMargin + themeTextView.getMeasuredHeight());

        } else {
            // Compute left and top margins
            final int leftMargin = ((width * 5) / 100) / 2;
            // The title starts 15 dp down and the description sits 15 dp below the title's bottom.
            // Both match the 15 dp added per text in onMeasure.
            final int topMargin = Utils.convertDpToPx(getContext(), 15);

            // Layout the title text view
            titleTextView.layout(leftMargin, topMargin, leftMargin + titleTextView.getMeasuredWidth(), topMargin + titleTextView.getMeasuredHeight());

            // Layout the description text view
            descriptionTextView.layout(leftMargin, titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15), leftMargin + descriptionTextView.getMeasuredWidth(), titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15) + descriptionTextView.getMeasuredHeight());
        }
    }
}
