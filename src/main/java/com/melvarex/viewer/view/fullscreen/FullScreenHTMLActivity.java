/*
 * Shows a URL in a full-screen WebView with JavaScript, file access and media that may start
 * without a tap. Subclasses change only getUrl, which is read only on a fresh start; a recreated
 * activity restores the WebView's own saved state instead. The activity's pause, resume and
 * destroy are passed on to the WebView.
 */
package com.melvarex.viewer.view.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * An enrichment's web content full screen, from the URL in "url_link_key" (web or file://).
 */
public class FullScreenHTMLActivity extends Activity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Lets pages that autoplay, such as the YouTube embed URL, start playing without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView);
        // Reloading on recreation would lose the page's history, so saved state is restored
        // instead of calling getUrl again.
        if (savedInstanceState == null)
            webView.loadUrl(getUrl());
        else webView.restoreState(savedInstanceState);
    }

    protected String getUrl() {
        return getIntent().getStringExtra("url_link_key");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Destroy is called before the activity's own teardown, and webView must not be used after
        // this call.
        webView.destroy();
        super.onDestroy();
    }
}
