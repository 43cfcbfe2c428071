/*
 * A media control panel built from an inflated layout: a slider, time and duration labels, a pace
 * label, rewind, play, forward and close buttons, and a spinner, all sized and placed by hand in
 * onMeasure and onLayout. User clicks and slider drags go to an AudioPlayerViewCallback held
 * through a WeakReference, so this view does not keep the callback alive. With no callback set, or
 * after it has been collected, those events are dropped. The owner pushes playback state back in
 * through the setters, and showViewAnimated and hideViewAnimated fade the whole panel in and out.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.lang.ref.WeakReference;

public class AudioPlayerView extends ViewGroup {

    /**
     * Fade length in milliseconds, shared by showViewAnimated and hideViewAnimated.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * initView sets this to a WeakReference holding null rather than to null itself, so the
     * listeners can call get() before any callback is set. setAudioPlayerViewCallback replaces the
     * whole reference.
     */
    private WeakReference<AudioPlayerViewCallback> audioPlayerViewCallbackWeakReference;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    //Views
    private View backgroundView;
    private Slider slider;
    private TextView timeTextView;
    private TextView paceTextView;
    private TextView durationTextView;
    private ImageView rewindImageView;
    private ImageView playImageView;
    private ImageView forwardImageView;
    private ProgressBar progressBar;
    private ImageView closeImageView;

    public AudioPlayerView(Context context) {
        super(context);
        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The layout is inflated with attachToRoot true, so its children become direct children of
     * this ViewGroup and only this class's onMeasure and onLayout position them. Every clickable
     * child shares one listener that dispatches on view id.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.audio_player_layout, this, true);
        backgroundView = findViewById(R.id.background_view);
        slider = findViewById(R.id.slider);
        // Only user drags are forwarded. setProgress and resetPlayerView set the value in code, so
        // they report fromUser as false and never echo back to the callback. The float value is
        // rounded before forwarding, so 12.6 becomes 13.
        slider.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {
                if (audioPlayerViewCallbackWeakReference.get() != null) {
                    audioPlayerViewCallbackWeakReference.get().onSliderValueChanged(Math.round(value));
                }
            }
        });
        timeTextView = findViewById(R.id.time_text_view);
        paceTextView = findViewById(R.id.pace_text_view);
        paceTextView.setOnClickListener(onClickListener);
        rewindImageView = findViewById(R.id.rewind_image_view);
        rewindImageView.setOnClickListener(onClickListener);
        playImageView = findViewById(R.id.play_image_view);
        playImageView.setOnClickListener(onClickListener);
        progressBar = findViewById(R.id.progress_bar);
        forwardImageView = findViewById(R.id.forward_image_view);
        forwardImageView.setOnClickListener(onClickListener);
        closeImageView = findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(onClickListener);
        durationTextView = findViewById(R.id.duration_text_view);
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        audioPlayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Java runs field initializers before the constructor body, so this listener is already
     * non-null when initView attaches it. A click on any id not listed here does nothing.
     */
    private final OnClickListener onClickListener = (View view) -> {
        if (audioPlayerViewCallbackWeakReference.get() == null) {
            return;
        }
        if (view.getId() == R.id.pace_text_view) {
            audioPlayerViewCallbackWeakReference.get().onPaceButtonClicked();
        } else if (view.getId() == R.id.rewind_image_view) {
            audioPlayerViewCallbackWeakReference.get().onRewindButtonClicked();
        } else if (view.getId() == R.id.play_image_view) {
            audioPlayerViewCallbackWeakReference.get().onPlayButtonClicked();
        } else if (view.getId() == R.id.forward_image_view) {
            audioPlayerViewCallbackWeakReference.get().onForwardButtonClicked();
        } else if (view.getId() == R.id.close_image_view) {
            audioPlayerViewCallbackWeakReference.get().onCloseButtonClicked();
        }
    };

    /**
     * Only a weak reference is kept. The caller must keep its own strong reference, or callbacks
     * stop silently once the object is collected.
     */
    public void setAudioPlayerViewCallback(AudioPlayerViewCallback audioPlayerViewCallback) {
        this.audioPlayerViewCallbackWeakReference = new WeakReference<>(audioPlayerViewCallback);
    }

    public void setTime(String time) {
        timeTextView.setText(time);
    }

    public void setPaceNormal() {
        paceTextView.setText(R.string.audio_pace_normal);
    }

    public void setPaceMedium() {
        paceTextView.setText(R.string.audio_pace_medium);
    }

    public void setPaceFast() {
        paceTextView.setText(R.string.audio_pace_fast);
    }

    public void setProgress(int progress) {
        slider.setValue(progress);
    }

    public void setPlaying() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_pause));
    }

    public void setPaused() {
        playImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_play));
    }

    /**
     * The spinner and the play button swap visibility. onLayout centres the spinner on the same
     * point as the play button, so it takes the button's place while loading.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(VISIBLE);
            playImageView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            playImageView.setVisibility(VISIBLE);
        }
    }

    public void setSliderEnabled(boolean enabled) {
        slider.setEnabled(enabled);
    }

    public void setDurationText(String durationText) {
        durationTextView.setText(durationText);
    }

    /**
     * Sets the slider range to run from 0 to timestamp. setProgress values use the same units as
     * this upper bound.
     */
    public void setDurationTimestamp(float timestamp) {
        slider.setValueFrom(0.0f);
        slider.setValueTo(timestamp);
    }

    public void setSliderLabelFormatter(LabelFormatter formatter) {
        slider.setLabelFormatter(formatter);
    }

    /**
     * Returns the controls to their idle state: both labels show the empty time, the slider is at
     * 0, the pace is normal and the play icon is shown. The slider range, its enabled state and
     * the spinner visibility are left unchanged.
     */
    public void resetPlayerView() {
        setTime(this.getContext().getString(R.string.empty_time));
        setDurationText(this.getContext().getString(R.string.empty_time));
        slider.setValue(0);
        paceTextView.setText(R.string.audio_pace_normal);
        setPaused();
    }

    /**
     * The start action sets alpha to 0 and makes the view visible, so a GONE panel fades in from
     * transparent. An already visible panel would first jump to transparent and then fade back in.
     */
    public void showViewAnimated() {
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(1)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withStartAction(() -> {
                    setAlpha(0.0f);
                    setVisibility(VISIBLE);
                });
    }

    /**
     * After fading to 0, the end action sets the view to GONE, so it stops taking layout space and
     * touches. Its alpha stays at 0, which is why showViewAnimated resets alpha when it starts.
     */
    public void hideViewAnimated() {
        animate()
                .setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(accelerateDecelerateInterpolator)
                .withEndAction(() -> setVisibility(GONE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The slider gets 85% of the width, for example 850 px of 1000, and picks its own height.
        slider.measure(MeasureSpec.makeMeasureSpec(width * 85 / 100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The background starts at the slider's vertical middle minus 2 dp (see onLayout), so its
        // height is chosen to make its bottom land exactly on this view's bottom. For example,
        // with a height of 300, a slider of 48 and 2 dp = 6 px, the height is 300 - 24 + 6 = 282
        // and the top is 24 - 6 = 18, so the bottom is 300.
        int backgroundViewHeight = height - slider.getMeasuredHeight() / 2 + Utils.convertDpToPx(getContext(), 2);
        backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(backgroundViewHeight, MeasureSpec.EXACTLY));

        // Rewind, play and forward are 45 dp squares and close is a 35 dp square. The text views
        // and the spinner take their natural size.
        int sizeInPx = Utils.convertDpToPx(getContext(), 45);
        timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        paceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rewindImageView.measure(MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY));
        playImageView.measure(MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY));
        progressBar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        forwardImageView.measure(MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sizeInPx, MeasureSpec.EXACTLY));
        closeImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY));
        durationTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The panel always takes exactly the size its parent offers, whatever the measure mode.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The slider
        int sliderLeft = (r - l - slider.getMeasuredWidth()) / 2;
        int sliderRight = sliderLeft + slider.getMeasuredWidth();
        // The slider sits at the very top, so the background covers its lower half.
        int sliderBottom = slider.getMeasuredHeight();
        slider.layout(sliderLeft, 0, sliderRight, sliderBottom);

        // Background view under the slider
        int backgroundViewTop = slider.getMeasuredHeight() / 2 - Utils.convertDpToPx(getContext(), 2);
        int backgroundViewRight = backgroundView.getMeasuredWidth();
        int backgroundViewBottom = backgroundViewTop + backgroundView.getMeasuredHeight();
        backgroundView.layout(0, backgroundViewTop, backgroundViewRight, backgroundViewBottom);

        // The time text view
        int timeTextViewLeft = Utils.convertDpToPx(getContext(), 5);
        // getTop() is valid here because the background was laid out just above. Every later child
        // reads positions from views already placed in this method, so the order of these blocks
        // matters.
        int timeTextViewTop = backgroundView.getTop() + Utils.convertDpToPx(getContext(), 10);
        int timeTextViewRight = timeTextViewLeft + timeTextView.getMeasuredWidth();
        int timeTextViewBottom = timeTextViewTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);

        // The play button
        int playImageViewLeft = (r - l - playImageView.getMeasuredWidth()) / 2;
        // Each control is centred vertically inside the background band, not inside the whole
        // panel.
        int playImageViewTop = backgroundView.getTop() + (backgroundView.getMeasuredHeight() - playImageView.getMeasuredHeight()) / 2;
        int playImageViewRight = playImageViewLeft + playImageView.getMeasuredWidth();
        int playImageViewBottom = playImageViewTop + playImageView.getMeasuredHeight();
        playImageView.layout(playImageViewLeft, playImageViewTop, playImageViewRight, playImageViewBottom);

        // The progress bar
        if (progressBar.getVisibility() == VISIBLE) {
            // The spinner is placed only while it is visible. setProgressVisible switches it to or
            // from GONE, and that change requests a new layout.
            int progressBarLeft = (r - l - progressBar.getMeasuredWidth()) / 2;
            int progressBarTop = backgroundView.getTop() + (backgroundView.getMeasuredHeight() - progressBar.getMeasuredHeight()) / 2;
            int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
            int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
            progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
        }

        // The rewind button
        int rewindImageViewRight = playImageView.getLeft() - Utils.convertDpToPx(getContext(), 15);
        // Rewind's right edge sits 15 dp left of the play button's placed left edge. The row is
        // built outward from play: pace is 20 dp left of rewind, forward is 15 dp right of play,
        // and close is 20 dp right of forward.
        int rewindImageViewLeft = rewindImageViewRight - rewindImageView.getMeasuredWidth();
        int rewindImageViewTop = backgroundView.getTop() + (backgroundView.getMeasuredHeight() - rewindImageView.getMeasuredHeight()) / 2;
        int rewindImageViewBottom = rewindImageViewTop + rewindImageView.getMeasuredHeight();
        rewindImageView.layout(rewindImageViewLeft, rewindImageViewTop, rewindImageViewRight, rewindImageViewBottom);


        // The pace text view
        int paceTextViewRight = rewindImageView.getLeft() - Utils.convertDpToPx(getContext(), 20);
        // Pace is right-aligned against the rewind button. Because its width comes from its text,
        // a longer pace label grows leftward.
        int paceTextViewLeft = paceTextViewRight - paceTextView.getMeasuredWidth();
        int paceTextViewTop = backgroundView.getTop() + (backgroundView.getMeasuredHeight() - paceTextView.getMeasuredHeight()) / 2;
        int paceTextViewBottom = paceTextViewTop + paceTextView.getMeasuredHeight();
        paceTextView.layout(paceTextViewLeft, paceTextViewTop, paceTextViewRight, paceTextViewBottom);

        // The forward button
        int forwardImageViewLeft = playImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        // Forward is placed from play.getRight(), so it always keeps a 15 dp gap from the play
        // button.
        int forwardImageViewTop = backgroundView.getTop() + (backgroundView.getMeasuredHeight() - forwardImageView.getMeasuredHeight() ) / 2;
        int forwardImageViewRight = forwardImageViewLeft + forwardImageView.getMeasuredWidth();
        int forwardImageViewBottom = forwardImageViewTop + forwardImageView.getMeasuredHeight();
        forwardImageView.layout(forwardImageViewLeft, forwardImageViewTop, forwardImageViewRight, forwardImageViewBottom);

        // The close button
        int closeImageViewLeft = forwardImageView.getRight() + Utils.convertDpToPx(getContext(), 20);
        // Close is positioned from forward's placed right edge. Nothing limits it to the panel's
        // width.
        int closeImageViewTop = backgroundView.getTop() + (backgroundView.getMeasuredHeight() - closeImageView.getMeasuredHeight() ) / 2;
        int closeImageViewRight = closeImageViewLeft + closeImageView.getMeasuredWidth();
        int closeImageViewBottom = closeImageViewTop + closeImageView.getMeasuredHeight();
        closeImageView.layout(closeImageViewLeft, closeImageViewTop, closeImageViewRight, closeImageViewBottom);

        // Duration text view
        int durationTextViewRight = r - l - Utils.convertDpToPx(getContext(), 5);
        // The duration label is right-aligned 5 dp in from the right edge and 10 dp below the
        // background's top, mirroring the time label on the left.
        int durationTextViewLeft = durationTextViewRight - durationTextView.getMeasuredWidth();
        int durationTextViewTop = backgroundView.getTop() + Utils.convertDpToPx(getContext(), 10);
        int durationTextViewBottom = durationTextViewTop + durationTextView.getMeasuredHeight();
        durationTextView.layout(durationTextViewLeft, durationTextViewTop, durationTextViewRight, durationTextViewBottom);
    }

    /**
     * Each button maps to one method. onSliderValueChanged gets the rounded slider value, and only
     * for user drags.
     */
    public interface AudioPlayerViewCallback {

        void onCloseButtonClicked();
        void onPaceButtonClicked();
        void onRewindButtonClicked();
        void onPlayButtonClicked();
        void onForwardButtonClicked();
        void onSliderValueChanged(int value);

    }
}
