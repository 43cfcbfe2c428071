/*
 * Plays an enrichment's video inside the page view. The constructor builds a VideoView that fills
 * the frame and sets its source and looping. The inherited activate path starts it through
 * onActivated, and pauseMedia pauses it. Releasing a touch pauses the video and hands the
 * enrichment id and the current position to the listener, so a full-screen player can carry on
 * from there.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.widget.VideoView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.VideoProperties;

/**
 * A video played on the page, from a stream URL or a file of the enrichment folder; a tap opens
 * it full screen where it is.
 */
public class FileVideoView extends BaseEnrichmentView {

    private final VideoView videoView;
    private OnFileVideoViewEventListener onFileVideoViewEventListener;

    public FileVideoView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context, enrichment, enrichmentPath);
        VideoProperties properties = (VideoProperties) enrichment.specificProperties;
        videoView = new VideoView(context);
        // Looping is set in the prepared callback, because the MediaPlayer is only ready once the
        // source is prepared.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(properties.loop));
        // A source that URLUtil accepts as a URL is used as it is. Anything else is treated as a
        // file name and appended to enrichmentPath.
        videoView.setVideoPath(URLUtil.isValidUrl(properties.source) ? properties.source : enrichmentPath + properties.source);
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && onFileVideoViewEventListener != null) {
                int position = videoView.getCurrentPosition();
                videoView.pause();
                onFileVideoViewEventListener.onFileVideoClicked(enrichment.id, position);
            }
            // Returning true consumes every touch, including down and move, so the VideoView gets
            // no touch handling of its own.
            return true;
        });
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnFileVideoViewEventListener(OnFileVideoViewEventListener onFileVideoViewEventListener) {
        this.onFileVideoViewEventListener = onFileVideoViewEventListener;
    }

    @Override
    protected void onActivated() {
        videoView.start();
    }

    @Override
    public void pauseMedia() {
        if (videoView.isPlaying()) videoView.pause();
    }

    public interface OnFileVideoViewEventListener {
        void onFileVideoClicked(String enrichmentId, int playbackPosition);
    }
}
