package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

import java.io.File;

/**
 * Title    : RailwayItemView.java
 * Package  : com.melvarex.reader
 *
 * Description : Item of the railway list. Contains image of the page, page number and
 * selection indicator
 */
public class RailwayItemView extends ViewGroup {
    // MEMBERS
    /**
     * State of an item (aligned to Left, Right or Center)
     */
    public enum ThumbnailAlignment {
        /**
         * CENTER is the value set on inflate. TO_LEFT and TO_RIGHT pin the image to one edge of
         * the item instead of centering it in the gutter-widened width.
         */
        TO_LEFT, TO_RIGHT, CENTER
    }

    /**
     * View Ratio Factor (height / width)
     */
    private static final float VIEW_RATIO = 1.75f;

    // Variables
    private View selectionIndicatorView;       // Selection Indicator (on top of image)
    private ImageView imageView;               // Image of page
    private TextView pageNumber;               // Page number (below image of page)
    private ProgressBar thumbLoader;           // Progress Bar when Thumb is loading
    private ThumbnailAlignment thumbnailAlignment; // Alignment of this item in view

    // CONSTRUCTOR
    public RailwayItemView(Context context) {
        super(context);
    }

    public RailwayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // LIFECYCLE MANAGEMENT
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are looked up by id, so the inflated layout must contain all four ids. The
        // measure and layout passes dereference each of them.
        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = findViewById(R.id.page_image_view);
        pageNumber = findViewById(R.id.page_number_text_view);
        thumbLoader = findViewById(R.id.thumbLoader);
        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    // METHODS
    /**
     * Fit the view with the received view adapter
     */
    public void fillViewWithData(RailwayItemViewAdapter adapter){
        selectionIndicatorView.setVisibility(adapter.isSelected ? VISIBLE : GONE);

        // Shown again on each bind because a recycled item may have hidden it. Only the success
        // action below hides it.
        thumbLoader.setVisibility(VISIBLE);
        // Deferred so override() reads imageView's measured size after a layout pass instead of at
        // bind time, when a freshly created item still measures 0x0. The application context keeps
        // the request independent of the activity's lifecycle.
        this.post(() -> {
            // Load Thumb image with Glide
            Glide.with(getContext().getApplicationContext())
                    .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                    .listener(new ImageRequestListener(getContext()).withOnSuccessAction(() -> {
                        if (thumbLoader.getVisibility() == VISIBLE) {
                            thumbLoader.setVisibility(GONE);
                        }
                    }))
                    .transition(GenericTransitionOptions.with(R.anim.fade_in))
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                    .into(imageView);
        });

        pageNumber.setText(getContext().getString(R.string.page_number, adapter.pageNumber));

        // Read only in onLayout, so the new alignment takes effect at the next layout pass.
        thumbnailAlignment = adapter.thumbnailAlignment;
    }

    /**
     * Measure View to display
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Image View takes 95% of the item width derived from the minimum height
        int selectionIndicatorMaxWidth = (int) (getMinimumHeight() / VIEW_RATIO);
        // Example: a minimum height of 350 px gives a 200 px base width, a 190 px image width and,
        // on the next line, a 245 px image height.
        int imageViewMaxWidth = (int) (selectionIndicatorMaxWidth * 0.95);
        int imageViewMaxHeight = (int) (imageViewMaxWidth * 1.294117647);
        int selectionIndicatorHeight = Utils.convertDpToPx(getContext(), 3);

        // Measure children
        selectionIndicatorView.measure(MeasureSpec.makeMeasureSpec(imageViewMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(selectionIndicatorHeight, MeasureSpec.EXACTLY));
        imageView.measure(MeasureSpec.makeMeasureSpec(imageViewMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageViewMaxHeight, MeasureSpec.EXACTLY));

        // Unspecified specs let the page label and loader take their natural size. onLayout
        // centers them using these measured sizes.
        pageNumber.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        thumbLoader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // With the 200 px base width, the gutter is 13 px in portrait and 25 px in landscape, so
        // the item is 203 or 215 px wide. The height always equals the minimum height, whatever
        // the parent spec.
        int gutter = selectionIndicatorMaxWidth / 15;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gutter = selectionIndicatorMaxWidth / 8;
        }

        // Set dimensions
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec((imageView.getMeasuredWidth() + gutter), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMinimumHeight(), MeasureSpec.EXACTLY)
        );
    }

    /**
     * Layout all children
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int measuredWidth = r - l;
        int measuredHeight = b - t;

        // Default Case : Align The thumb to the center
        int thumbLeftPosition = (measuredWidth - imageView.getMeasuredWidth()) / 2;
        // thumbnailAlignment must be non-null, since switching on a null enum throws
        // NullPointerException and a new RailwayItemViewAdapter leaves it null. CENTER has no case
        // and keeps the centered default.
        switch (thumbnailAlignment) {
            case TO_LEFT:
                thumbLeftPosition = 0;
                break;
            case TO_RIGHT:
                thumbLeftPosition = measuredWidth - imageView.getMeasuredWidth();
                break;
        }
        int thumbRightPosition = thumbLeftPosition + imageView.getMeasuredWidth();

        // Allocate a gap between the top and the Selection indicator
        int gap = measuredHeight / 20;
        // With a 350 px item the gap is 17 px. The indicator starts 17 px down, and the image
        // starts 17 px below the indicator's bottom.
        int indicatorTop = gap;
        int indicatorBottom = indicatorTop + selectionIndicatorView.getMeasuredHeight();

        // Layout selection indicator at the top
        selectionIndicatorView.layout(thumbLeftPosition, indicatorTop, thumbRightPosition, indicatorBottom);

        // Layout image view inside bounds of view with respect to the gap
        int imageViewTop = selectionIndicatorView.getBottom() + gap;
        int imageViewBottom = imageView.getMeasuredHeight() + imageViewTop;
        imageView.layout(thumbLeftPosition, imageViewTop, thumbRightPosition, imageViewBottom);

        // Layout loader centered over imageView
        int loaderViewTop = imageViewTop + imageView.getMeasuredHeight() / 2 - thumbLoader.getMeasuredHeight() / 2;
        int loaderViewLeft = thumbLeftPosition + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
        int loaderViewRight = loaderViewLeft + thumbLoader.getMeasuredWidth();
        int loaderViewBottom = loaderViewTop + thumbLoader.getMeasuredHeight();
        thumbLoader.layout(loaderViewLeft, loaderViewTop, loaderViewRight, loaderViewBottom);

        // Layout page number view below the image
        int pageNumberLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth())/2;
        // The page number is centered horizontally on the image, 10 dp below it, so it follows the
        // image's left or right alignment.
        int pageNumberTop = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int pageNumberRight = pageNumberLeft + pageNumber.getMeasuredWidth();
        int pageNumberBottom = pageNumberTop + pageNumber.getMeasuredHeight();
        // Layout
        pageNumber.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);
    }

    // VIEW HOLDER CLASS
    public static class RailwayItemViewHolder extends RecyclerView.ViewHolder {
        public RailwayItemViewHolder(View itemView) {
            super(itemView);
        }

        public RailwayItemView getRailwayItemView() {
            // The cast assumes the holder was created with a RailwayItemView. Any other item view
            // throws ClassCastException here.
            return (RailwayItemView) this.itemView;
        }
    }

    // VIEW ADAPTER CLASS
    public static class RailwayItemViewAdapter {
        /**
         * Plain data for one item, and fillViewWithData reads every field. thumbFilePath is
         * wrapped in a File, so it must not be null.
         */
        public int pageNumber;
        public String thumbFilePath;
        public ThumbnailAlignment thumbnailAlignment;
        public boolean isSelected;
    }
}
