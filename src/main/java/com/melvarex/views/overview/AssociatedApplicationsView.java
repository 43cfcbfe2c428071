/*
 * Shows a titled section with a horizontal pager, an optional "more" button and an optional dots
 * indicator, all inflated from one layout in the constructor. fillViewWithData sets the title and
 * the visibility of the button and the dots, and those visibilities then steer which branches
 * onMeasure and onLayout take. Clicks on the button go to a callback held by weak reference, along
 * with the tag stored on this view. Page changes in the pager move the selected dot. Callers reach
 * the pager through getViewPager to attach their own adapter.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

public class AssociatedApplicationsView extends ViewGroup {
    private TextView titleTextView;
    private View separatorView;
    private TextView moreButtonView;
    private ViewPager viewPager;
    private DotsIndicatorView dotsIndicatorView;
    /**
     * Held weakly, so this view never keeps the callback alive; the caller must keep its own
     * strong reference, or clicks are silently dropped once it is collected.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;

    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.overview_associated_applications_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_button);
        moreButtonView.setOnClickListener(onClickListener);
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        dotsIndicatorView = findViewById(R.id.dots_indicator_view);

        // Starts as a reference to null so get() returns null and clicks are ignored until
        // setAssociatedApplicationsViewCallback is called.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    private final OnClickListener onClickListener = view -> {
        if (associatedApplicationsViewCallbackWeakReference.get() != null) {
            // The string form of the tag stored under view_tag_key is what the callback receives
            // as its category.
            String tag = getTag(R.string.view_tag_key).toString();
            associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(tag);
        }
    };

    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // The page index goes to the indicator unchanged, so the pager is expected to have no
            // more pages than the dotsCount given in fillViewWithData.
            dotsIndicatorView.selectDotAtPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback) {
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter){
        titleTextView.setText(associatedApplicationsViewAdapter.title);
        // GONE rather than INVISIBLE, so onLayout skips placing the button and puts the title at
        // the fixed top spacing instead of centring it on the button.
        moreButtonView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? View.VISIBLE : View.GONE);
        // A single page or none hides the indicator; the visibility set here decides whether
        // onMeasure adds the dots height and bottom space.
        if (associatedApplicationsViewAdapter.dotsCount > 1) {
            dotsIndicatorView.setVisibility(View.VISIBLE);
            dotsIndicatorView.initWithDotParams(associatedApplicationsViewAdapter.dotsCount, 2, R.drawable.grey_dot_non_selected_item, R.drawable.grey_dot_selected_item);
        } else {
            dotsIndicatorView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthPercent = 97;
        int elementsPadding =  35;
        // The section takes 97% of the offered width; for example, 1000 px offered gives 970 px.
        final int width = (MeasureSpec.getSize(widthMeasureSpec) * widthPercent) / 100;
        final int darkGreyLineViewHeight = 1;
        final int bottomSpace = 20;

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0 , MeasureSpec.UNSPECIFIED));
        if (moreButtonView.getVisibility() == View.VISIBLE) {
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        // The separator gets whatever width is left on the title row after the title, the button
        // and 35 dp of padding.
        int separatorLineViewWidth = width - titleTextView.getMeasuredWidth();
        separatorLineViewWidth -= moreButtonView.getMeasuredWidth();
        separatorLineViewWidth -= Utils.convertDpToPx(getContext(), elementsPadding);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorLineViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), darkGreyLineViewHeight), MeasureSpec.EXACTLY));

        // Nombre d'or au carré
        final double imageViewHeightRatio = Math.pow(GenericConst.GOLDEN_RATIO, 2.0);
        // Pager height is the width divided by GOLDEN_RATIO squared, then halved on tablets.
        int imageViewHeight = (int) (width / imageViewHeightRatio);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            imageViewHeight = imageViewHeight / 2;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Compound division on an int truncates the double result back to an int.
            imageViewHeight /= GenericConst.GOLDEN_RATIO; // Une dimension plus petite en paysage
        }

        viewPager.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageViewHeight, MeasureSpec.EXACTLY));

        // Total height is pager plus title plus 35 dp, plus the indicator height and 20 dp when
        // the dots are shown.
        int viewHeight = viewPager.getMeasuredHeight() + titleTextView.getMeasuredHeight();
        viewHeight += Utils.convertDpToPx(getContext(), elementsPadding);
        if (dotsIndicatorView.getVisibility() == View.VISIBLE) {
            dotsIndicatorView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            viewHeight += dotsIndicatorView.getMeasuredHeight();
            viewHeight += Utils.convertDpToPx(getContext(), bottomSpace);
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int minimalSpaceBetweenImageView = Utils.convertDpToPx(getContext(), 10);
        final int smallPadding = 6;
        final int minimalPadding = 5;
        int top = 0;
        int bottom = 0;
        int left = minimalSpaceBetweenImageView;
        int right = 0;

        if (moreButtonView.getVisibility() == View.VISIBLE) {
            // The button is right-aligned 6 dp from the right edge and sits 10 dp below the top.
            right = width - Utils.convertDpToPx(getContext(), smallPadding);
            left = right - moreButtonView.getMeasuredWidth();
            top = minimalSpaceBetweenImageView;
            bottom = top + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(left, top, right, bottom);
        }

        if (moreButtonView.getVisibility() == View.VISIBLE) {
            // Centres the title vertically on the button; with a 40 px button and a 30 px title,
            // the title starts 5 px below the button's top.
            top = moreButtonView.getTop() + ((moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2);
        } else {
            top = minimalSpaceBetweenImageView;
        }
        left = minimalSpaceBetweenImageView;
        right = left + titleTextView.getMeasuredWidth();
        bottom = top + titleTextView.getMeasuredHeight();
        titleTextView.layout(left, top, right, bottom);

        left = titleTextView.getRight() + minimalSpaceBetweenImageView;
        // The separator starts at the title's vertical midpoint, 10 dp to the right of the title.
        top = titleTextView.getTop() + (titleTextView.getMeasuredHeight() / 2);
        right = left + separatorView.getMeasuredWidth();
        bottom = top + separatorView.getMeasuredHeight();
        separatorView.layout(left, top, right, bottom);

        left = minimalSpaceBetweenImageView;
        // The pager sits 10 dp below the title and is indented 10 dp from the left.
        top = titleTextView.getBottom() + minimalSpaceBetweenImageView;
        right = left + viewPager.getMeasuredWidth();
        bottom = top + viewPager.getMeasuredHeight();
        viewPager.layout(left, top, right, bottom);

        if (dotsIndicatorView.getVisibility() == View.VISIBLE) {

            // Centres the indicator horizontally in the laid-out width, 5 dp below the pager.
            int offset = (width - dotsIndicatorView.getMeasuredWidth()) / 2;
            left = offset;
            top = viewPager.getBottom() + Utils.convertDpToPx(getContext(), minimalPadding);
            right = left + dotsIndicatorView.getMeasuredWidth();
            bottom = top + dotsIndicatorView.getMeasuredHeight();
            dotsIndicatorView.layout(left, top, right, bottom);
        }
    }

    /**
     * Callback appelé lors d'un clic sur le bouton plus
     */
    public interface AssociatedApplicationsViewCallback {
        void onPlusButtonClicked(String category);
    }

    public static class AssociatedApplicationsViewAdapter {
        public String title;
        public boolean isMoreButtonEnabled;
        public int dotsCount; // If > 1 then the dots indicator will show
    }
}
