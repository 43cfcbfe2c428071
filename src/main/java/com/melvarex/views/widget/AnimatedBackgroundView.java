/*
 * A background layer that inflates a layout holding an image view and a plain view laid over it,
 * loads a remote image into the image view with Glide, and can run a slow zoom on the image once
 * it has loaded. Every constructor calls initView, so both child fields are set before any measure
 * or layout pass. onMeasure makes the image 20% larger than this view in portrait and keeps the
 * overlay at exactly this view's size. onLayout centres the image horizontally and pins both
 * children to the top. displayBackgroundImageWithUrl reads the image view's current measured size,
 * so its result depends on whether a measure pass has already run.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;

public class AnimatedBackgroundView extends ViewGroup {

    private View whiteAlphaView;
    private ImageView animatedImageView;

    public AnimatedBackgroundView(Context context) {
        super(context);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.animated_background_layout, this, true);
        animatedImageView = findViewById(R.id.animated_image_view);
        whiteAlphaView = findViewById(R.id.white_alpha_view);
    }

    /**
     * The image is set to 70% opacity before the request starts. The timestamp is wrapped in a
     * TimestampGlideSignature, and Glide includes request signatures in its cache key.
     */
    public void displayBackgroundImageWithUrl(String url, long timestamp, boolean animated) {
        animatedImageView.setAlpha(0.7f);
        Glide
                .with(getContext().getApplicationContext())
                .load(url)
                .listener(new ImageRequestListener(getContext())
                        .withOnSuccessAction(() -> {
                            // The zoom starts only when the load succeeds and animated is true. It
                            // scales to 2x over 60,000 ms at a constant rate, and its end action
                            // starts a second 60-second scale back to 1x. Nothing restarts it
                            // after that, so the zoom runs out once and back once.
                            if (animated) {
                                animatedImageView
                                        .animate()
                                        .scaleX(2)
                                        .scaleY(2)
                                        .setDuration(60 * 1000)
                                        .setInterpolator(new LinearInterpolator())
                                        .withEndAction(() -> {
                                            animatedImageView
                                                    .animate()
                                                    .scaleX(1)
                                                    .scaleY(1)
                                                    .setInterpolator(new LinearInterpolator())
                                                    .setDuration(60 * 1000);
                                        });
                            }
                        }))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(animatedImageView.getMeasuredWidth(), animatedImageView.getMeasuredHeight())
                        .signature(new TimestampGlideSignature(timestamp))
                )
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(animatedImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int animatedImageViewWidth;
        int animatedImageViewHeight;
        // In portrait, for example, a 1080×1920 view gives an image of 1296×2304, because the
        // multiplication runs before the integer division. The width is forced with EXACTLY, but
        // the height is passed as UNSPECIFIED, so the image view picks its own height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            animatedImageViewWidth = width * 12 / 10;
            animatedImageViewHeight = height * 12 / 10;
        } else {
            animatedImageViewWidth = width;
            animatedImageViewHeight = height;
        }
        animatedImageView.measure(
                MeasureSpec.makeMeasureSpec(animatedImageViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(animatedImageViewHeight, MeasureSpec.UNSPECIFIED)
        );
        whiteAlphaView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // In the portrait example, left = (1080 - 1296) / 2 = -108, so the oversized image spills
        // evenly past both side edges. Its bottom is its own measured height, so it can also
        // extend below this view.
        int animatedImageViewLeft = (r - l - animatedImageView.getMeasuredWidth() ) / 2;
        int animatedImageViewRight = animatedImageViewLeft + animatedImageView.getMeasuredWidth();
        int animatedImageViewBottom = animatedImageView.getMeasuredHeight();
        animatedImageView.layout(animatedImageViewLeft, 0, animatedImageViewRight, animatedImageViewBottom);
        whiteAlphaView.layout(0, 0, r - l, whiteAlphaView.getMeasuredHeight());
    }
}
