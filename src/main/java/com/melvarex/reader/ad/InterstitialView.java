/*
 * Draws a full-screen, mostly opaque overlay holding the interstitial's image, a close control and
 * a progress bar, and builds and places these children in code. The close button stays hidden
 * while a per-second countdown from the skip value runs. When a duration is set, the progress bar
 * fills in 100 steps and then closes the interstitial. Both timers share one main-thread Handler,
 * and closing goes through closeInterstitial, which stops the timers and calls the
 * DismissListener. saveState and restoreState pass countdown, progress and button visibility
 * through InterstitialManager, so a recreated dialog continues where it stopped.
 */
package com.melvarex.reader.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.viewer.controller.ReaderDataHolder;

public class InterstitialView extends ViewGroup {
    
    public interface DismissListener {
        void onDismiss();
    }

    public interface InterstitialClickListener {
        /**
         * Receives the interstitial's name and link when the image is tapped; the view itself
         * opens nothing.
         */
        void onInterstitialClicked(String name, String url);
    }
    private DismissListener dismissListener;
    private InterstitialClickListener clickListener;
    
    private InterstitialData data;

    private ImageView imageView;
    private Button closeButton;
    private TextView countdownLabel;
    private ProgressBar progressBar;
    /**
     * Seconds left before the close button appears; the countdown runnable reads this field on
     * each tick, so restoreState changes where it continues.
     */
    private long countdown;
    /**
     * Next progress step to draw, from 0 to 100; the running progress timer reads it the same way.
     */
    private int progress;
    // One handler for the countdown and the progress, so closing cancels both.
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setInterstitialClickListener(InterstitialClickListener clickListener) {
        this.clickListener = clickListener;
    }
    
    public InterstitialView(Context context, InterstitialData interstitialData) {
        super(context);
        // data must be set before init, which reads it throughout.
        data = interstitialData;
        init();
    }

    public InterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // An alpha of 230 out of 255 leaves the page behind faintly visible.
        setBackgroundColor(Color.argb(230, 0, 0, 0));

        // ImageView
        imageView = new ImageView(getContext());
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(view -> {
            // Taps do nothing when no listener is set.
            if (clickListener != null ) {
                clickListener.onInterstitialClicked(data.getName(), data.getUrl());
            }
        });
        addView(imageView);

        // Close Button
        closeButton = new Button(getContext());
        closeButton.setVisibility(GONE);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        closeButton.setBackground(drawable);
        closeButton.setOnClickListener(view -> closeInterstitial());
        addView(closeButton);

        // Countdown Label
        countdownLabel = new TextView(getContext());
        countdownLabel.setTextColor(Color.WHITE);
        countdownLabel.setTextSize(16);
        // The label and the close button share one box in onLayout, so they are switched together:
        // showCloseButton hides the label as it reveals the button.
        countdownLabel.setVisibility(View.VISIBLE);
        countdownLabel.setGravity(Gravity.CENTER);
        countdownLabel.setPadding(20, 20, 20, 20);
        addView(countdownLabel);

        // Progress Bar
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setBackgroundColor(Color.argb(100, 100, 100, 100));
        progressBar.setProgressTintMode(PorterDuff.Mode.OVERLAY);
        progressBar.setVisibility(GONE);
        addView(progressBar);

        setupImageView();
        setupCloseButton();
        setupCountdown();
        // With no positive duration the progress bar stays hidden, and the interstitial closes
        // only through the button.
        if (data.getInterstitialDuration() > 0) {
            progress = 0;
            startProgressBar();
        }
    }

    public void saveState() {
        // The state goes to the singleton manager instead of a Bundle, so only the one current
        // interstitial can be saved.
        InterstitialManager.getInstance().setCurrentInterstitialState(new InterstitialState(countdown, progress, closeButton.getVisibility() == View.VISIBLE));
    }

    /**
     * With no saved state nothing changes. Otherwise the close button is shown again, or the
     * countdown that init started goes on from its saved value.
     */
    public void restoreState() {
        InterstitialState state = InterstitialManager.getInstance().getCurrentInterstitialState();
        if (state != null) {
            countdown = state.countdown;
            progress = state.progress;
            if (state.isCloseButtonVisible) {
                showCloseButton();
            } else {
                countdownLabel.setText(String.valueOf(countdown));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Position the ImageView (60% of the height, vertically centered, with a side margin)
        int margin = 40;

        // On a view 2000 pixels tall, the image is 1200 high and spans from 400 to 1600.
        int imageHeight = (int) (height * 0.6);
        int topHalfDelta = (height - imageHeight) / 2;
        imageView.layout(margin, topHalfDelta, width - margin, imageHeight + topHalfDelta);

        int closeButtonWrapperWidth = 100;
        int closeButtonWrapperHeight = 100;


        // On a view 1080 wide, the close box spans x 930 to 1030 and y 50 to 150, 50 pixels in
        // from the top-right corner.
        int closeButtonLeft = width - closeButtonWrapperWidth - 50;
        int closeButtonRight = width - 50;

        // countdown
        countdownLabel.layout(closeButtonLeft, 50, closeButtonRight, closeButtonWrapperHeight + 50);
        int progressbarLeft = margin;
        int progressbarBottom = height - margin;
        int progressbarTop = height - 60;
        // The bar runs from 40 pixels in on the left to 80 short of the right edge; it is 20
        // pixels tall and ends 40 above the bottom.
        int progressbarRight = width - 2 * margin;

        closeButton.layout(closeButtonLeft,50, closeButtonRight, closeButtonWrapperHeight + 50);
        // progressBar
        progressBar.layout(progressbarLeft,
                progressbarTop, progressbarRight, progressbarBottom);
    }

    private void setupImageView() {
        // Image sources are tried in order: a cached bitmap that is not recycled, then the http
        // URL through Glide, then a document page thumbnail.
        if (data.getCachedImage() != null && !data.getCachedImage().isRecycled()) {
            imageView.setImageBitmap(data.getCachedImage());
        } else if (data.isValidImageURL()) {
            Glide.with(getContext())
                    .load(data.getImageURL())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .into(imageView);
        } else if (data.getTargetPage() != 0) { // 0 means no target page
            ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
             int documentPagesCount = readerDataHolder.getDocumentPagesCount();

            int targetPage = data.getTargetPage();
            // Same mapping as in InterstitialData: with 10 pages, 3 gives index 2 and -2 gives
            // index 8.
            targetPage = targetPage > 0 ? targetPage - 1 : targetPage + documentPagesCount;
            if (targetPage >= 0 && targetPage < documentPagesCount) {
                readerDataHolder.extractThumbnailForPage(targetPage, getContext().getResources().getDisplayMetrics().widthPixels, new ReaderDataHolder.ThumbnailCallback() {
                    @Override
                    public void onExtractionCompleted(Bitmap bitmap) {
                        // The thumbnail is set whenever extraction finishes, which can be after
                        // the view is already showing.
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    private void setupCloseButton() {
        closeButton.setVisibility(GONE);
    }

    private void setupCountdown() {
        // close button becomes available after "skip" seconds
        if (data.getSkip() > 0) {
            // With skip 3 the label reads 3, 2, 1 at one-second steps, and the button appears
            // after 3 seconds.
            countdown = data.getSkip();
            countdownLabel.setText(String.valueOf(data.getSkip()));
            countdownLabel.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            startCountdown();
        } else {
            // A skip of 0 or less shows the close button straight away.
            showCloseButton();
        }
    }

    private void showCloseButton() {
        countdownLabel.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void startCountdown() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                  countdown--;
                  // Reaching zero ends the chain without posting another tick.
                  if (countdown <= 0) {
                        showCloseButton();
                  } else {
                        countdownLabel.setText(String.valueOf(countdown));
                        handler.postDelayed(this, 1000);
                  }
            }
        }, 1000);
    }

    // Fills the progress bar over the interstitial duration, then closes the interstitial
    private void startProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        // Each of the 100 steps lasts a hundredth of the duration: 10 seconds gives 100 ms per
        // step.
        long progressTickMillis = (data.getInterstitialDuration() * 1000) / 100;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Post-increment draws the current value and then advances it, so the bar shows 0
                // through 100 and the close comes on the next tick, after 101 ticks in all.
                progressBar.setProgress(progress++);
                if (progress <= 100) {
                    handler.postDelayed(this, progressTickMillis);
                } else {
                    closeInterstitial();
                }
            }
        }, progressTickMillis);
    }


    private void closeInterstitial() {
        if (handler != null) {
            // Clearing all callbacks stops both the countdown and the progress ticks before the
            // listener dismisses the dialog.
            handler.removeCallbacksAndMessages(null);
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
     }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves with its dialog (dismissed or recreated): its ticks must not close it later.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
