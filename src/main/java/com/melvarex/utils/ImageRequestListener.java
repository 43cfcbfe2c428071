/*
 * Builder-style Glide listener: the with* setters each return this and fill in the view, spare
 * URL, timestamp and success action before the listener is passed to a load. Both callbacks return
 * false, so Glide still sets the image or its error placeholder itself. When a load of any URL
 * other than the spare one fails, the spare URL is loaded into the view with the same timestamp
 * signature. That load gets a fresh listener carrying only the success action, so a failing spare
 * URL is not tried again.
 */
package com.melvarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * Glide listener of the app's images: runs an action once an image is shown, and on a failed load
 * loads the spare URL, when there is one, into the image view.
 */
public class ImageRequestListener implements RequestListener<Drawable> {

    private final Context context;
    private ImageView imageView;
    private String imageSpareUrl;
    /**
     * Stays 0 when never set; it keys the spare load's cache entry through
     * TimestampGlideSignature.
     */
    private long imageTimestamp;
    private Runnable onSuccessAction;

    public ImageRequestListener(Context context) {
        this.context = context.getApplicationContext();
    }

    public ImageRequestListener withImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
        this.imageSpareUrl = imageSpareUrl;
        return this;
    }

    public ImageRequestListener withImageTimestamp(long imageTimestamp) {
        this.imageTimestamp = imageTimestamp;
        return this;
    }

    public ImageRequestListener withOnSuccessAction(Runnable onSuccessAction) {
        this.onSuccessAction = onSuccessAction;
        return this;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
        // The comparison with the model stops a loop: when the failed load was the spare URL
        // itself, nothing is retried. Without a view there is nowhere to load into.
        if (imageView != null && !Utils.isEmptyString(imageSpareUrl) && !imageSpareUrl.equals(model)) {
            // Posted: Glide does not allow a new load into the view from inside this callback.
            imageView.post(() -> Glide.with(context)
                    .load(imageSpareUrl)
                    .listener(new ImageRequestListener(context).withOnSuccessAction(onSuccessAction))
                    .apply(new RequestOptions().signature(new TimestampGlideSignature(imageTimestamp)))
                    .into(imageView));
        }
        return false;
    }

    @Override
    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
        if (onSuccessAction != null) {
            onSuccessAction.run();
        }
        return false;
    }
}
