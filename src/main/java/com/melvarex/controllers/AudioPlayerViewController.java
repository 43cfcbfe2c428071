/*
 * Connects an AudioPlayerView to a PodcastManager in both directions. Button and slider callbacks
 * from the view become manager calls: stop, play or pause, speed change, forward, rewind and seek.
 * handlePodcastEvent maps each podcast state to view changes: loader, slider enablement, time and
 * duration text, play or pause look, and animated visibility. setUpAudioPlayerView rebuilds the
 * view from the manager's current state when audio is already loading or playing, for example for
 * a freshly created view.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.PodcastEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;

/**
 * Handles data coming from the view, but also from the Podcast manager
 */
public class AudioPlayerViewController extends ContextWrapper {
    private final PodcastManager podcastManager;
    private final AudioPlayerView audioPlayerView;

    public AudioPlayerViewController(PodcastManager podcastManager, AudioPlayerView audioPlayerView) {
        // The wrapper uses the view's context, so getString here resolves against that context's
        // resources.
        super(audioPlayerView.getContext());

        this.audioPlayerView = audioPlayerView;
        this.podcastManager = podcastManager;
        // Field initializers run right after super(), so audioPlayerViewCallback is already
        // assigned at this point.
        this.audioPlayerView.setAudioPlayerViewCallback(audioPlayerViewCallback);
        // The slider's float value is cast to long, which drops any fraction before formatting.
        this.audioPlayerView.setSliderLabelFormatter((value) -> Utils.milliSecondsToHourString((long) value));
    }

    private final AudioPlayerView.AudioPlayerViewCallback audioPlayerViewCallback =
            new AudioPlayerView.AudioPlayerViewCallback() {
        @Override
        public void onCloseButtonClicked() {
            podcastManager.stopAudio();
        }

        @Override
        public void onPlayButtonClicked() {
            // The button toggles based on the manager's current state, not on what the view shows.
            if (podcastManager.isAudioPlaying()) {
                podcastManager.pauseAudio();
            } else {
                podcastManager.playAudio();
            }
        }

        @Override
        public void onPaceButtonClicked() {
            // The new pace is applied through the manager and then read back, so the view shows
            // the speed the manager actually holds.
            final PodcastParams.AudioSpeed audioSpeed = podcastManager.getAudioSpeed();

            // Action for tapping pace
            podcastManager.setAudioSpeed(audioSpeed.next());

            // Any speed other than FAST or MEDIUM is shown as normal pace.
            if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.FAST) {
                audioPlayerView.setPaceFast();
            } else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
                audioPlayerView.setPaceMedium();
            } else {
                audioPlayerView.setPaceNormal();
            }
        }

        @Override
        public void onForwardButtonClicked() {
            podcastManager.forward();
        }

        @Override
        public void onRewindButtonClicked() {
            podcastManager.rewind();
        }

        @Override
        public void onSliderValueChanged(int position) {
            // The manager receives the seek position first, then the time label shows the same
            // position, formatted.
            podcastManager.setFetchedPosition(position);
            audioPlayerView.setTime(Utils.milliSecondsToHourString(position));
        }
    };

    /**
     * Called when we get a podcast event, to update this view
     */
    public void handlePodcastEvent(PodcastEvent podcastEvent) {
        switch (podcastEvent.getPodcastState()) {
            case LOADING:
                // The view is reset only when the manager reports it is really loading, so a stale
                // LOADING event does not clear the view.
                if (podcastManager.isAudioLoading()) {
                    audioPlayerView.resetPlayerView();
                }
                setAudioPlayerViewVisible(true);
                audioPlayerView.setProgressVisible(true);
                // The slider stays disabled while loading and is enabled again on STARTED or
                // RESUMED.
                audioPlayerView.setSliderEnabled(false);
                break;
            case STARTED:
                // Synchronize with manager to configure the view
                audioPlayerView.setTime(Utils.milliSecondsToHourString(0L));
                audioPlayerView.setDurationTimestamp(podcastManager.getAudioDuration());
                audioPlayerView.setDurationText(Utils.milliSecondsToHourString(podcastManager.getAudioDuration()));
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setSliderEnabled(true);
                audioPlayerView.setPlaying();
                break;
            case RUNNING:
                // RUNNING events carry no position; the time and the slider are both read from the
                // manager.
                audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
                audioPlayerView.setProgress(podcastManager.getPositionInAudio());
                break;
            case PAUSED:
                audioPlayerView.setPaused();
                break;
            case RESUMED:
                audioPlayerView.setProgressVisible(false);
                audioPlayerView.setSliderEnabled(true);
                audioPlayerView.setPlaying();
                break;
            case STOPPED:
                audioPlayerView.resetPlayerView();
                setAudioPlayerViewVisible(false);
                break;
            // Any other state leaves the view unchanged.
            default:
                break;
        }
    }

    public void setUpAudioPlayerView() {
        // If audio is neither loading nor playing, the method returns at once and leaves the
        // view's visibility as it was.
        if (!(this.podcastManager.isAudioLoading() || this.podcastManager.isAudioPlaying())) {
            return;
        }

        setAudioPlayerViewVisible(true);

        // Set duration
        if (podcastManager.getAudioDuration() > 0)
            this.audioPlayerView.setDurationTimestamp(this.podcastManager.getAudioDuration());
        String durationText;
        if (podcastManager.getAudioDuration() > 0) {
            durationText = Utils.milliSecondsToHourString(podcastManager.getAudioDuration());
        } else {
            durationText = getString(R.string.empty_time);
        }
        this.audioPlayerView.setDurationText(durationText);

        this.audioPlayerView.setProgress(this.podcastManager.getPositionInAudio());

        // Unlike onPaceButtonClicked, here any speed other than NORMAL or MEDIUM shows fast pace.
        if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.NORMAL) {
            audioPlayerView.setPaceNormal();
        } else if (podcastManager.getAudioSpeed() == PodcastParams.AudioSpeed.MEDIUM) {
            audioPlayerView.setPaceMedium();
        } else {
            audioPlayerView.setPaceFast();
        }

        // Loading takes precedence: the loader shows and the slider stays disabled until audio is
        // playing.
        if (this.podcastManager.isAudioLoading()) {
            this.audioPlayerView.setProgressVisible(true);
            this.audioPlayerView.setSliderEnabled(false);
        } else if (this.podcastManager.isAudioPlaying()) {
            this.audioPlayerView.setProgressVisible(false);
            this.audioPlayerView.setSliderEnabled(true);
            this.audioPlayerView.setPlaying();
            this.audioPlayerView.setTime(Utils.milliSecondsToHourString(podcastManager.getPositionInAudio()));
        }
    }

    /**
     * Both directions animate; callers only pass the wanted visibility.
     */
    private void setAudioPlayerViewVisible(boolean visible) {
        if (visible) {
            audioPlayerView.showViewAnimated();
        } else {
            audioPlayerView.hideViewAnimated();
        }
    }
}
