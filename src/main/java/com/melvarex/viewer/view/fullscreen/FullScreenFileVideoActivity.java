/*
 * Plays a video full screen with a MediaController, from a stream URL extra or else a file path
 * extra. The position in milliseconds is carried through the life cycle. onCreate reads it from
 * the saved state or the intent, onResume seeks there and starts, onPause records the current
 * position and pauses, and onSaveInstanceState stores it, so a recreated activity resumes where
 * playback stopped.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A video full screen with playback controls: a stream from "video_url_path_key" or a file from
 * "file_video_path_key", from "playback_position_key" (ms), looped if "video_is_repeated_key".
 */
public class FullScreenFileVideoActivity extends Activity {

    private VideoView videoView;
    private int playbackPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        // The video is centred with a wrapping height, so the VideoView can keep the video's
        // aspect ratio over the black background.
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        boolean loop = intent.getBooleanExtra("video_is_repeated_key", false);
        playbackPosition = savedInstanceState != null ? savedInstanceState.getInt("playback_position_key")
                : intent.getIntExtra("playback_position_key", 0);
        String url = intent.getStringExtra("video_url_path_key");
        // The URL extra wins whenever it is present; the file path extra is read only when the URL
        // is missing.
        videoView.setVideoPath(url != null ? url : intent.getStringExtra("file_video_path_key"));
        videoView.setMediaController(new MediaController(this));
        // Looping can only be set on the MediaPlayer once it is prepared.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(loop));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeking before start makes playback resume from the stored position on first show and
        // after every return from pause.
        videoView.seekTo(playbackPosition);
        videoView.start();
    }

    @Override
    protected void onPause() {
        // The position is read before pausing, so the next onResume, or a saved state, restarts at
        // this point.
        playbackPosition = videoView.getCurrentPosition();
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("playback_position_key", playbackPosition);
    }
}
