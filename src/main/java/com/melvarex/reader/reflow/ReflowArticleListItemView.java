/*
 * Draws one row of the article list: a thumbnail at the left, the title with an optional
 * description beside it, an optional page label at the bottom right, and a separator along the
 * bottom edge. ArticleListItemViewAdapter carries a row's data, and fillViewWithData copies it
 * into child views that are looked up after inflation. onMeasure sizes the children from the row
 * width and asks for a row height of half that width. onLayout then positions the children by
 * hand, so the layout file supplies the children but not their positions.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

public class ReflowArticleListItemView extends ViewGroup {

    /**
     * Plain data for one row; isSelected switches the background to the panel color.
     */
    public static class ArticleListItemViewAdapter {
        public String title;
        public String pages;
        public String description;
        public String thumbFilePath;
        public String accessibilityDescription;
        public boolean isSelected;
    }

    /**
     * Only wraps the row view; the getter's cast relies on the constructor accepting nothing but
     * this view type.
     */
    public static class ArticleListItemViewHolder extends RecyclerView.ViewHolder {

        public ArticleListItemViewHolder(@NonNull ReflowArticleListItemView itemView) {
            super(itemView);
        }

        public ReflowArticleListItemView getReflowArticleListItemView() {
            return (ReflowArticleListItemView) itemView;
        }

    }

    private ImageView thumbnail;
    private TextView title;
    private TextView description;
    private TextView pages;
    private View separatorView;

    public ReflowArticleListItemView(Context context) {
        super(context);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Looked up once after inflation; fillViewWithData, onMeasure and onLayout all assume these
     * ids exist in the row layout.
     */
    private void initView() {
        title = findViewById(R.id.article_title_text_view);
        description = findViewById(R.id.article_description_text_view);
        pages = findViewById(R.id.pages_numbers_text_view);

        thumbnail = findViewById(R.id.thumb_image_view);

        separatorView = findViewById(R.id.separator_view);
    }

    public void fillViewWithData(@NonNull ArticleListItemViewAdapter itemViewAdapter) {
        // Both branches set a color so that a recycled row does not keep an earlier selection.
        if (itemViewAdapter.isSelected) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.panels_color));
        } else {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        title.setText(itemViewAdapter.title);

        // Empty fields hide their view with GONE, and onMeasure then skips measuring it.
        if (Utils.isEmptyString(itemViewAdapter.description)) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            description.setText(itemViewAdapter.description);
        }

        if (Utils.isEmptyString(itemViewAdapter.pages)) {
            pages.setVisibility(View.GONE);
        } else {
            pages.setVisibility(View.VISIBLE);
            pages.setText(itemViewAdapter.pages);
        }

        // Load image through Glide
        this.post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(itemViewAdapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder)).into(thumbnail)
        );

        // The thumbnail request above runs later from the view's queue. It reads the file through
        // readEncryptedBytesFromFile and skips both of Glide's caches, so every bind decodes the
        // file again and the placeholder shows until it is done.
        setContentDescription(itemViewAdapter.accessibilityDescription);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked example for a 1000 px row: the thumbnail is 250 px wide and 250 × GOLDEN_RATIO px
        // tall, the text gets up to 1000 − 250 px minus 30dp, the separator is 800 px wide and the
        // row is asked to be 500 px tall.
        int thumbnailRatio = 25;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int remainingWidth;

        // Measure thumbnail image
        int requestedWidth = width * thumbnailRatio / 100;
        int requestedHeight = (int) (requestedWidth * GenericConst.GOLDEN_RATIO);
        thumbnail.measure(
                MeasureSpec.makeMeasureSpec(requestedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(requestedHeight, MeasureSpec.EXACTLY)
        );

        // Measure title, description and pages layouts
        remainingWidth = width - (thumbnail.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 30));
        // The text views get at most the width left beside the thumbnail and unlimited height, so
        // long titles wrap and report their full height.
        title.measure(
                MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        if (description.getVisibility() == View.VISIBLE) {
            description.measure(
                    MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (pages.getVisibility() == View.VISIBLE) {
            // The page label is measured without limits, so it takes its natural text size.
            pages.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Measure the separator view
        int separatorWidth = width * 80 / 100;
        separatorView.measure(
                MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY)
        );

        // Now measure ourself
        int height = (int) (width / 2f);
        setMeasuredDimension(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The thumbnail sits 10dp from the left edge and is centred vertically.
        int thumbAndTextSpaceHorizontal = Utils.convertDpToPx(getContext(), 10);
        // Thumbnail layout
        int thumbnailTop = (getMeasuredHeight() - thumbnail.getMeasuredHeight()) / 2;
        int thumbnailLeft = thumbAndTextSpaceHorizontal;
        int thumbnailRight = thumbnailLeft + thumbnail.getMeasuredWidth();
        int thumbnailBottom = thumbnailTop + thumbnail.getMeasuredHeight();
        thumbnail.layout(thumbnailLeft, thumbnailTop, thumbnailRight, thumbnailBottom);

        // Title layout
        int availableHeight = bottom - top;
        // A gone description keeps the height it was last measured with, so it counts only when shown.
        int totalTextHeight = title.getMeasuredHeight() + (description.getVisibility() == View.VISIBLE ? description.getMeasuredHeight() : 0) + Utils.convertDpToPx(getContext(), 5);
        // The text block is centred on a point 0.381966011231047 of the way down rather than at
        // the middle. For example, a 500 px row with 100 px of text gives (int) 190.98 − 50 = 140
        // px for the title top.
        int titleOffset = (int) (availableHeight * 0.381966011231047) - totalTextHeight / 2;
        int titleLeft = thumbnail.getRight() + Utils.convertDpToPx(getContext(), 10);
        int titleTop = titleOffset;
        int titleRight = titleLeft + title.getMeasuredWidth();
        int titleBottom = titleTop + title.getMeasuredHeight();
        title.layout(titleLeft, titleTop, titleRight, titleBottom);

        // Description layout
        if (description.getVisibility() == View.VISIBLE) {
            // The 5dp gap here matches the 5dp already counted in totalTextHeight.
            int descriptionTop = title.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int descriptionLeft = title.getLeft();
            int descriptionRight = descriptionLeft + description.getMeasuredWidth();
            int descriptionBottom = descriptionTop + description.getMeasuredHeight();
            description.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);
        }

        // Pages layout --> in right
        if (pages.getVisibility() == View.VISIBLE) {
            // The label sits 10dp in from the right and bottom edges. Coordinates are relative to
            // this view, hence right − left.
            int pagesBottom = getMeasuredHeight() - Utils.convertDpToPx(getContext(), 10);
            int pagesTop = pagesBottom - pages.getMeasuredHeight();
            int pagesRight = right - left - Utils.convertDpToPx(getContext(), 10);
            int pagesLeft = pagesRight - pages.getMeasuredWidth();
            pages.layout(pagesLeft, pagesTop, pagesRight, pagesBottom);
        }

        // Layout the separator view --> start where the thumbnail starts, and end 10dp before the
        // right edge
        int separatorLeft = thumbnail.getLeft();
        // The separator's bounds come from the thumbnail's left edge and the view's right inset,
        // not from its 80% measured width, and it fills the bottom edge of the row.
        int separatorBottom = getMeasuredHeight();
        int separatorTop = separatorBottom - separatorView.getMeasuredHeight();
        int separatorRight = right - left - Utils.convertDpToPx(getContext(), 10);
        separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);
    }

}
