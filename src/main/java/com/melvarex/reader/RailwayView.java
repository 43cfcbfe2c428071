package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Title    : RailwayView.java
 * Package  : com.melvarex.reader
 *
 * Description : Complete composite view: RecyclerView + Slider + Cover Thumb Image view
 */
public class RailwayView extends ViewGroup {
    // MEMBERS
    /**
     * Callback notified on user interaction
     */
    public interface RailwayViewCallback {
        void onPageClickedAtIndex(int index);
        void onCoverThumbClicked();
    }

    // Inner Listener class
    private final View.OnClickListener onCoverThumbClickListener = view -> {
        // The callback is held weakly, so clicks are dropped once the registered callback is no
        // longer strongly referenced elsewhere.
        if (this.railwayViewCallbackWeakReference.get() != null) {
            this.railwayViewCallbackWeakReference.get().onCoverThumbClicked();
        }
    };
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (railwayViewCallbackWeakReference.get() != null){
                railwayViewCallbackWeakReference.get().onPageClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    // Variables
    private boolean sliderInverted;
    private Slider slider;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ImageView coverThumbImageView;
    /**
     * Created once in initViews and handed to RailwayAdapter. fillViewWithData clears and refills
     * this same instance and never reassigns it.
     */
    private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;
    private WeakReference<RailwayViewCallback> railwayViewCallbackWeakReference;

    // CONSTRUCTOR
    public RailwayView(Context context) {
        super(context);
    }

    public RailwayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // LIFECYCLE MANAGEMENT
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    // METHODS
    /**
     * Initialize views
     */
    private void initViews() {
        // Must exist before RailwayAdapter is built a few lines below, since it receives this
        // instance.
        railwayItemViewAdapterList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        RailwayAdapter railwayAdapter = new RailwayAdapter(railwayItemViewAdapterList);
        recyclerView.setAdapter(railwayAdapter);

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(onScrollListener);

        slider = findViewById(R.id.pages_slider);
        slider.addOnChangeListener((changedSlider, value, fromUser) -> {
            // Only user drags scroll the list. setValue calls from the scroll listener and from
            // centerRailwayAtPosition report fromUser as false, so they do not trigger a scroll
            // back.
            if (fromUser) {
                // Round value to a discrete position and scroll to it
                linearLayoutManager.scrollToPosition(Math.round(value));
            }
        });

        coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setOnClickListener(onCoverThumbClickListener);

        // A reference to null rather than a null field lets the click listeners call get() before
        // any callback is set.
        railwayViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Update UI with data
     */
    public void fillViewWithData(RailwayViewAdapter railwayViewAdapter){
        // Read only in onLayout, where it mirrors the cover and slider.
        sliderInverted = railwayViewAdapter.isSliderInverted;

        this.post(() -> {
            Glide.with(getContext().getApplicationContext())
                    .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayViewAdapter.coverFilePath)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                    .into(coverThumbImageView);
        });

        slider.setLabelFormatter(railwayViewAdapter.labelFormatter);
        // The slider range is the item index range, so 12 pages give values 0 to 11. One page
        // gives no range: the slider is hidden, its range kept valid.
        int lastItemIndex = railwayViewAdapter.railwayItemViewAdapterList.size() - 1;
        slider.setVisibility(lastItemIndex > 0 ? VISIBLE : GONE);
        slider.setValueTo(Math.max(lastItemIndex, 1));

        if (!railwayItemViewAdapterList.isEmpty()) {
            railwayItemViewAdapterList.clear();
        }
        // addAll copies the entries, so later changes to the caller's list are not shown until
        // fillViewWithData is called again.
        railwayItemViewAdapterList.addAll(railwayViewAdapter.railwayItemViewAdapterList);

        // Full rebind because the contents are replaced wholesale.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Set callback for Reader UI update
     */
    public void setRailwayViewCallback(RailwayViewCallback railwayViewCallback) {
        this.railwayViewCallbackWeakReference = new WeakReference<>(railwayViewCallback);
    }

    /**
     * Scroll railway to the item at given position
     */
    void centerRailwayAtPosition(int position, boolean animate) {
        // Fraction of the view width used as offset from the left
        float completionPercentage = 0.5f;

        // if not on animation, depending on device orientation a percentage of view width will be different
        if (!animate) {
            // animate only picks the offset, because scrollToPositionWithOffset below always jumps
            // without animation. For example, a 1080 px wide list gives a 54 px offset in
            // portrait, 270 px in landscape, and 540 px when animate is true.
            completionPercentage = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.05f : 0.25f;
        }
        int offset = (int) (recyclerView.getWidth() * completionPercentage);

        // Scroll to a given item at a calculated position from its left
        linearLayoutManager.scrollToPositionWithOffset(position, offset);

        // Then refresh slider progression
        int numberOfItems = recyclerView.getAdapter().getItemCount();
        // The slider range is the item index range, so position 6 of 12 items (range 0 to 11) is 6.
        int progression = (numberOfItems == 0) ? 0 : position;
        slider.setValue(progression);
    }

    /**
     * Measure View to display
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fetch size given by parent
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Measure Cover Thumb Image View
        coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 60), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 85), MeasureSpec.EXACTLY));

        // Measure Slider
        int maxSliderWidth = parentWidth - coverThumbImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
        // The 30 dp left out of the slider width covers the 10 dp before the cover, the 10 dp gap
        // between cover and slider, and 10 dp at the far edge.
        slider.measure(MeasureSpec.makeMeasureSpec(maxSliderWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));


        // Cap Recycler View height to the available space
        int maxRecyclerHeight = parentHeight - Utils.convertDpToPx(getContext(), 105);
        // 105 dp equals the 85 dp cover plus the 20 dp onLayout adds to it. Example at 3 px per
        // dp: a 1080x1500 px parent wants 1566 px but is capped at 1185 px.
        int desiredRecyclerHeight = (int) (parentWidth * 1.45);
        int recyclerFinalHeight = (desiredRecyclerHeight <= maxRecyclerHeight) ? desiredRecyclerHeight : maxRecyclerHeight;

        // Measure RecyclerView
        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerFinalHeight, MeasureSpec.EXACTLY)
        );

        // The view always takes the parent's full size, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Layout all views at given bounds
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout RecyclerView
        int parentHeight = bottom - top;
        int coverHeight = coverThumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        // Centers the list and the cover row together vertically. With the numbers above, (1500 -
        // 315 - 1185) / 2 = 0.
        int recyclerTop = (parentHeight - coverHeight - recyclerView.getMeasuredHeight())/2;
        int recyclerBottom = recyclerTop + recyclerView.getMeasuredHeight();
        recyclerView.layout(0, recyclerTop, right - left, recyclerBottom);

        // Layout Cover Thumb Image View
        int coverTop = recyclerView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int coverBottom = coverTop + coverThumbImageView.getMeasuredHeight();
        int coverLeft = Utils.convertDpToPx(getContext(), 10);
        int coverRight = coverLeft + coverThumbImageView.getMeasuredWidth();

        // Mirror when slider is inverted
        if(sliderInverted){
            // When inverted, the cover sits 10 dp from the right edge and the slider is laid out
            // to its left.
            coverRight = right - left - Utils.convertDpToPx(getContext(), 10);
            coverLeft = coverRight - coverThumbImageView.getMeasuredWidth();
        }
        coverThumbImageView.layout(coverLeft, coverTop, coverRight, coverBottom);

        // Layout Page Slider
        int sliderLeft = coverThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int sliderRight = sliderLeft + slider.getMeasuredWidth();
        // Centers the slider vertically on the cover.
        int sliderBottom = coverThumbImageView.getTop() + coverThumbImageView.getMeasuredHeight() / 2 + slider.getMeasuredHeight() / 2;
        int sliderTop = sliderBottom - slider.getMeasuredHeight();

        // Mirror when slider is inverted
        if(sliderInverted) {
            sliderRight = coverThumbImageView.getLeft() - Utils.convertDpToPx(getContext(), 10);
            sliderLeft = sliderRight - slider.getMeasuredWidth();
        }
        slider.layout(sliderLeft, sliderTop, sliderRight, sliderBottom);
    }

    // INNER CLASSES
    /**
     * Scroll listener
     * Set the slider value depending on the recyclerView position
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        private int scrollState;
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Remembered so onScrolled ignores calls made while idle, such as those RecyclerView
            // reports after a layout or a non-animated jump. The value set by
            // centerRailwayAtPosition is then kept.
            this.scrollState = newState;
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // While the list is being scrolled, change slider progress
            if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                // Offset over scrollable distance, scaled to the slider range and truncated. An
                // offset of 500 px, a range of 3000 px, a width of 1000 px and a valueTo of 11
                // give 0.25 * 11 = 2.75, which is set as 2.
                float threshold = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
                int progression = (int) (recyclerView.computeHorizontalScrollOffset() / threshold * slider.getValueTo());
                slider.setValue(progression);
            }
        }
    };

    // VIEW ADAPTER CLASS
    public static class RailwayViewAdapter {
        /**
         * Final, so callers fill the list in place rather than replace it.
         */
        public final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;
        public LabelFormatter labelFormatter;
        public String coverFilePath;
        public boolean isSliderInverted;

        public RailwayViewAdapter() {
             this.railwayItemViewAdapterList = new ArrayList<>();
        }
    }
}
