/*
 * Shows a YouTube enrichment only as a play button that fills the frame, so the whole zone is the
 * tap target. Nothing plays in this view: a tap passes the enrichment id to the listener. With no
 * media of its own, the view keeps the base class's empty onActivated and pauseMedia.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.melvarex.viewer.model.Enrichment;

/**
 * A YouTube video on the page, shown as a play button that opens the player full screen.
 */
public class YoutubeView extends BaseEnrichmentView {

    private OnYoutubeViewEventListener onYoutubeViewEventListener;

    public YoutubeView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context, enrichment, enrichmentPath);
        TextView playButton = new TextView(context);
        playButton.setText("\u25B6");
        playButton.setTextSize(40);
        playButton.setTextColor(Color.WHITE);
        playButton.setGravity(Gravity.CENTER);
        playButton.setBackgroundColor(0xCC000000);
        // Clicks are dropped while no listener is set.
        playButton.setOnClickListener(v -> {
            if (onYoutubeViewEventListener != null) onYoutubeViewEventListener.onYoutubeViewClicked(enrichment.id);
        });
        addView(playButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnYoutubeViewEventListener(OnYoutubeViewEventListener onYoutubeViewEventListener) {
        this.onYoutubeViewEventListener = onYoutubeViewEventListener;
    }

    public interface OnYoutubeViewEventListener {
        void onYoutubeViewClicked(String enrichmentId);
    }
}
