/*
 * Wraps the WebView that shows one reflowed article, plus the read-aloud button. Links are never
 * followed inside the WebView: every navigation request goes to the callback, as do button taps,
 * so setReflowArticleViewCallback must be called before the user can interact. The owner loads
 * HTML, switches the button between its play and pause looks, and sets the text zoom.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.melvarex.cerveaupsycho.R;

/**
 * One article's HTML, with its links handed to the callback, and the read-aloud button.
 */
public class ReflowArticleView extends FrameLayout {

    private WebView webView;
    private ImageButton readButton;
    private ReflowArticleViewCallback reflowArticleViewCallback;

    public interface ReflowArticleViewCallback {
        void onURLLoad(String url);

        void onReadTextClicked();
    }

    public ReflowArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        webView = findViewById(R.id.reflow_web_view);
        // Article images are files of the issue, linked from the HTML.
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                reflowArticleViewCallback.onURLLoad(request.getUrl().toString());
                // Returning true stops the WebView from loading the link itself and leaves it to
                // the callback.
                return true;
            }
        });
        readButton = findViewById(R.id.read_text_button);
        readButton.setOnClickListener(view -> reflowArticleViewCallback.onReadTextClicked());
    }

    public void setReflowArticleViewCallback(ReflowArticleViewCallback reflowArticleViewCallback) {
        this.reflowArticleViewCallback = reflowArticleViewCallback;
    }

    public void setReaderButtonPlaying() {
        readButton.setImageResource(R.drawable.ic_reflow_pause);
        // The selected state lets the button's state-based drawables show it as playing;
        // setReaderButtonPaused clears it.
        readButton.setSelected(true);
    }

    public void setReaderButtonPaused() {
        readButton.setImageResource(R.drawable.ic_reflow_play);
        readButton.setSelected(false);
    }

    public void loadDataToWebView(String html) {
        webView.loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
    }

    /**
     * 1 is the text's own size.
     */
    public void setZoomFactor(float zoomFactor) {
        // WebView text zoom is a percentage, so a factor of 1.2 gives 120 and 0.6 gives 60.
        webView.getSettings().setTextZoom(Math.round(zoomFactor * 100));
    }
}
