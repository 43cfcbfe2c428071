package com.melvarex.viewer.view.fullscreen;

/**
 * A YouTube video full screen in YouTube's embedded player, from its id in "youtube_key".
 */
public class FullScreenYoutubeActivity extends FullScreenHTMLActivity {

    @Override
    protected String getUrl() {
        return "https://www.youtube.com/embed/" + getIntent().getStringExtra("youtube_key") + "?autoplay=1";
    }
}
