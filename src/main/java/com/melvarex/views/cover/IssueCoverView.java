/*
 * Lays out one cover cell by hand. The cover image and its layer share one rectangle, the triangle
 * sits in its top-right corner, and the name and foot lines stack below with a 9 dp gap. The
 * view's size is taken from its minimum width and height rather than from the measure specs, and
 * the cover's size is derived from that width. fillViewWithData sets texts and sub-views at once
 * but posts the Glide load, which clamps each measured dimension to at least 1 px. The holder
 * serves every row of a cover list; only getIssueCoverView assumes the row is this view.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;

/**
 * One issue in a list of covers: the cover with its layer and rubric triangle, then its name and a
 * foot line (its date, or a text of the caller). Like ShortcutCoverView, its size comes from
 * setMinimumWidth and setMinimumHeight.
 */
public class IssueCoverView extends ViewGroup {

    public static class IssueCoverViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
        public String coverName;
        public String coverDate;
        public String coverFootText; // Shown in place of the date when set
        public String accessibilityDescription;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
    }

    /**
     * Holds any row of the lists of covers; getIssueCoverView is for the rows that are covers.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {
        public IssueViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Casts without a check, so it throws ClassCastException for rows that are not
         * IssueCoverView.
         */
        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) itemView;
        }
    }

    private ImageView coverImageView;
    private CoverLayerView coverLayerView;
    private TriangleView triangleView;
    private TextView nameTextView;
    private TextView footTextView;
    private boolean isContentCentered;

    public IssueCoverView(Context context) {
        super(context);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverImageView = findViewById(R.id.cover_image_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        triangleView = findViewById(R.id.triangle_view);
        nameTextView = findViewById(R.id.cover_name_text_view);
        footTextView = findViewById(R.id.cover_foot_text_view);
    }

    /**
     * Requests a layout because only onLayout reads the flag.
     */
    public void setContentCentered(boolean contentCentered) {
        isContentCentered = contentCentered;
        requestLayout();
    }

    public void setCoverLayerViewTag(String tag) {
        coverLayerView.setTag(tag);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
        nameTextView.setText(issueCoverViewAdapter.coverName);
        // Any non-null foot text wins, even an empty one; only null falls back to the date.
        footTextView.setText(issueCoverViewAdapter.coverFootText != null ? issueCoverViewAdapter.coverFootText : issueCoverViewAdapter.coverDate);
        setContentDescription(issueCoverViewAdapter.accessibilityDescription);
        // With a null layer adapter, the layer keeps whatever state it was last bound with, which
        // matters when holders are recycled.
        if (issueCoverViewAdapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(issueCoverViewAdapter.coverLayerViewAdapter);
        }
        // A null adapter is passed through, and TriangleView then paints transparent.
        triangleView.fillViewWithData(issueCoverViewAdapter.triangleViewAdapter);

        // The placeholder is set before the URL check, so a recycled view never keeps an old cover
        // when the new URL is empty.
        coverImageView.setImageResource(R.drawable.cover_placeholder);
        if (Utils.isEmptyString(issueCoverViewAdapter.coverUrl)) {
            return;
        }
        // The size of the request is the cover's, known once measured.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(issueCoverViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(issueCoverViewAdapter.coverSpareUrl)
                        .withImageTimestamp(issueCoverViewAdapter.coverTimestamp))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(Math.max(1, coverImageView.getMeasuredWidth()), Math.max(1, coverImageView.getMeasuredHeight()))
                        .signature(new TimestampGlideSignature(issueCoverViewAdapter.coverTimestamp)))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(coverImageView));
    }

    /**
     * Same proportions as ShortcutCoverView: the cover takes 92% of the width and is 1.294 times as
     * high as wide; the two text lines sit below it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minimumWidth = getMinimumWidth();
        final int minimumHeight = getMinimumHeight();
        // Example: a minimum width of 200 gives a cover 184 wide and (int)(184 × 1.294117647) =
        // 238 high, with a triangle of 184 / 6 = 30.
        final int coverWidth = (minimumWidth * 92) / 100;
        final int coverHeight = (int) (coverWidth * 1.294117647);
        final int coverWidthSpec = MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY);
        final int coverHeightSpec = MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY);
        coverImageView.measure(coverWidthSpec, coverHeightSpec);
        coverLayerView.measure(coverWidthSpec, coverHeightSpec);
        final int triangleSize = MeasureSpec.makeMeasureSpec(coverWidth / 6, MeasureSpec.EXACTLY);
        triangleView.measure(triangleSize, triangleSize);
        final int textWidthSpec = MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY);
        // The text lines are measured at the cover's width with unbounded height; their heights
        // are then used by onLayout, which stacks them from the bottom.
        nameTextView.measure(textWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        footTextView.measure(textWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The specs are ignored, so the parent must set the minimum width and height for this view
        // to have any size.
        setMeasuredDimension(minimumWidth, minimumHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = b - t;
        // When centred, the cover is placed in the middle; for example, a width of 200 and a cover
        // of 184 give a left edge of 8. Otherwise the cover sits flush left.
        final int left = isContentCentered ? ((r - l) - coverImageView.getMeasuredWidth()) / 2 : 0;
        final int right = left + coverImageView.getMeasuredWidth();

        // Stacks from the bottom up: foot, then name, then a 9 dp gap, then the cover. If the view
        // is shorter than its content, the cover's top goes above zero and is cut, not the text.
        final int footTop = height - footTextView.getMeasuredHeight();
        footTextView.layout(left, footTop, right, height);
        final int nameTop = footTop - nameTextView.getMeasuredHeight();
        nameTextView.layout(left, nameTop, right, footTop);

        final int coverBottom = nameTop - Utils.convertDpToPx(getContext(), 9);
        final int coverTop = coverBottom - coverImageView.getMeasuredHeight();
        coverImageView.layout(left, coverTop, right, coverBottom);
        coverLayerView.layout(left, coverTop, right, coverBottom);
        // The triangle's right and top edges match the cover's, placing it in the cover's
        // top-right corner.
        triangleView.layout(right - triangleView.getMeasuredWidth(), coverTop, right, coverTop + triangleView.getMeasuredHeight());
    }
}
