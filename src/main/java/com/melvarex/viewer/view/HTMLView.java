/*
 * Shows web content inside the page view and provides two static helpers that WebMediaView also
 * uses. addWebView builds a JavaScript-enabled WebView that fills its parent and loads a URL.
 * newExpandButton builds the small corner TextView whose click goes to the listener. getSourceUrl
 * picks the address from the web properties. pauseMedia and onActivated pause and resume the
 * WebView as the base class deactivates and activates the view.
 */
package com.melvarex.viewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.WebProperties;

/**
 * Web content on the page: a web page, or an HTML file of the enrichment folder. Its corner
 * button opens it full screen.
 */
public class HTMLView extends BaseEnrichmentView {

    private final WebView webView;
    private OnHTMLViewEventListener onHTMLViewEventListener;

    public HTMLView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context, enrichment, enrichmentPath);
        webView = addWebView(this, getSourceUrl());
        // The button is added after the WebView, so it is drawn on top of it in the frame's top
        // end corner.
        addView(newExpandButton(this, v -> {
            if (onHTMLViewEventListener != null) onHTMLViewEventListener.onHTMLViewClicked(enrichment.id);
        }), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setOnHTMLViewEventListener(OnHTMLViewEventListener onHTMLViewEventListener) {
        this.onHTMLViewEventListener = onHTMLViewEventListener;
    }

    private String getSourceUrl() {
        WebProperties properties = (WebProperties) enrichment.specificProperties;
        return properties.sourceType == WebProperties.SourceType.LOCAL ?
                "file://" + enrichmentPath + properties.source : properties.source;
    }

    @SuppressLint("SetJavaScriptEnabled")
    static WebView addWebView(BaseEnrichmentView parent, String url) {
        WebView webView = new WebView(parent.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        parent.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return webView;
    }

    static TextView newExpandButton(BaseEnrichmentView parent, OnClickListener onClickListener) {
        TextView button = new TextView(parent.getContext());
        button.setText("\u2922");
        button.setTextSize(20);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0xAA000000);
        button.setPadding(16, 4, 16, 4);
        button.setOnClickListener(onClickListener);
        return button;
    }

    @Override
    public void pauseMedia() {
        // The WebView's own pause stops its extra processing, such as JavaScript timers and media,
        // while the enrichment is hidden or the page is left.
        webView.onPause();
    }

    @Override
    protected void onActivated() {
        webView.onResume();
    }

    public interface OnHTMLViewEventListener {
        void onHTMLViewClicked(String enrichmentId);
    }
}
