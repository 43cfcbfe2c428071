package com.melvarex.viewer.view.fullscreen;

/**
 * An embedded media page full screen, from "web_media_link_key".
 */
public class FullScreenWebMediaActivity extends FullScreenHTMLActivity {

    @Override
    protected String getUrl() {
        return getIntent().getStringExtra("web_media_link_key");
    }
}
