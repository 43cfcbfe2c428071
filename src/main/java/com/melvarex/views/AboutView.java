/*
 * Wraps an inflated credits layout. onFinishInflate looks up the title, the developer identity,
 * the web view and the share button by id, and the setters fill them later. setViewTitle,
 * hideDeveloperIdentityInformation and fillWebViewWithHTML therefore work only after inflation has
 * finished. The share button forwards to the callback when one is set.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.cerveaupsycho.R;

/**
 * The older credits screen: a title bar with a share button, the developer's identity and the
 * publisher's HTML text.
 */
public class AboutView extends LinearLayout {

    private TextView titleTextView;
    private View developerIdentityView;
    private WebView webView;
    private ShareButtonCallback shareButtonCallback;

    public AboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        developerIdentityView = findViewById(R.id.developer_identity_text_view);
        webView = findViewById(R.id.about_web_view);
        findViewById(R.id.share_button).setOnClickListener(v -> {
            if (shareButtonCallback != null) shareButtonCallback.onShareButtonPressed();
        });
    }

    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
        this.shareButtonCallback = shareButtonCallback;
    }

    public void setViewTitle(String title) {
        titleTextView.setText(title);
    }

    public void hideDeveloperIdentityInformation() {
        developerIdentityView.setVisibility(View.GONE);
    }

    public void fillWebViewWithHTML(String html) {
        // The HTML is loaded as data with no base URL, so relative links and images in the text
        // have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
