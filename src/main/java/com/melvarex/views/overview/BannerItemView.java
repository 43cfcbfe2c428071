/*
 * Shows a banner slide as two full-size images stacked in the same bounds, a background and a
 * foreground, each loaded with Glide from a URL. The two ImageViews come from XML children found
 * in onFinishInflate, so this view only works when inflated from a layout with those ids. Loading
 * is posted so it runs after the view has been measured, and the measured size then sets the
 * decode size.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;

public class BannerItemView extends ViewGroup {
    private ImageView backgroundImageView;
    private ImageView foregroundImageView;

    public BannerItemView(Context context) {
        super(context);
    }

    public BannerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundImageView = findViewById(R.id.background_image_view);
        foregroundImageView = findViewById(R.id.foreground_image_view);
    }

    public void fillViewWithData(BannerItemViewAdapter bannerItemViewAdapter) {
        // Posting defers loading to the message queue, so the ImageViews normally have measured
        // sizes by then for the override below.
        post(() -> {
            if (getContext() == null) {
                return;
            }
            loadImageAtUrlInImageView(bannerItemViewAdapter.backgroundImageUrl, backgroundImageView);
            loadImageAtUrlInImageView(bannerItemViewAdapter.foregroundImageUrl, foregroundImageView);
        });
    }

    private void loadImageAtUrlInImageView(String imageUrl, ImageView imageView) {
        // An empty URL leaves that ImageView untouched, so a banner can have only one of the two
        // layers.
        if (Utils.isEmptyString(imageUrl)) {
            return;
        }

        Glide.with(getContext())
                .load(imageUrl)
                .listener(new ImageRequestListener(getContext()).withImageView(imageView))
                .apply(new RequestOptions()
                        .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight())
                )
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(imageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both images take the full offered size exactly, whatever the spec mode, so they overlap
        // completely.
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        foregroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = backgroundImageView.getMeasuredWidth();
        int maxHeight = backgroundImageView.getMeasuredHeight();
        backgroundImageView.layout(0, 0, maxWidth, maxHeight);

        maxWidth = foregroundImageView.getMeasuredWidth();
        maxHeight = foregroundImageView.getMeasuredHeight();
        foregroundImageView.layout(0, 0, maxWidth, maxHeight);
    }

    public static class BannerItemViewAdapter {
        public String backgroundImageUrl;
        public String foregroundImageUrl;
    }
}
