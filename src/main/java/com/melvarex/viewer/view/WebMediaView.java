/*
 * Shows an embedded media page inside the page view by reusing HTMLView's helpers. The source from
 * the web properties is loaded exactly as given, without the file-path handling HTMLView applies,
 * and the corner button reports the enrichment id to the listener. onActivated and pauseMedia
 * resume and pause the WebView as the base class activates and deactivates the view.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.Gravity;
import android.webkit.WebView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.WebProperties;

/**
 * An embedded media page on the page; its corner button opens it full screen.
 */
public class WebMediaView extends BaseEnrichmentView {

    private final WebView webView;
    private OnWebMediaViewEventListener onWebMediaViewEventListener;

    public WebMediaView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context, enrichment, enrichmentPath);
        webView = HTMLView.addWebView(this, ((WebProperties) enrichment.specificProperties).source);
        // The button is added after the WebView, so it sits above it.
        addView(HTMLView.newExpandButton(this, v -> {
            if (onWebMediaViewEventListener != null) onWebMediaViewEventListener.onWebMediaClicked(enrichment.id);
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setOnWebMediaViewEventListener(OnWebMediaViewEventListener onWebMediaViewEventListener) {
        this.onWebMediaViewEventListener = onWebMediaViewEventListener;
    }

    @Override
    public void pauseMedia() {
        webView.onPause();
    }

    @Override
    protected void onActivated() {
        webView.onResume();
    }

    public interface OnWebMediaViewEventListener {
        void onWebMediaClicked(String enrichmentId);
    }
}
