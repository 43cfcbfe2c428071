/*
 * Shows one of the feed's protected web pages in a WebView. On first creation it takes the first
 * entry of the data holder's protected URL map, uses the key as the URL and the value as the
 * protection algorithm name, builds the protected link and loads it. After a recreation the
 * WebView restores its saved state instead of loading again. That state is written together with
 * the fragment's own state.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.model.ProtectionAlgoType;

import java.util.Map;

/**
 * The publisher's search page (display.rvfSearch or mciSearch of the feed) in the app, through its
 * protected link.
 */
public class MCSearchFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_content_layout, container, false);
        webView = view.findViewById(R.id.web_view);
        WebPages.configure(webView, view.findViewById(R.id.progress_bar));
        if (savedInstanceState != null) {
            // Restoring brings back the page and its history, so the protected link is not built
            // again.
            webView.restoreState(savedInstanceState);
        } else {
            // Only the first entry in the map's iteration order is loaded; an empty map leaves the
            // page blank.
            for (Map.Entry<String, String> protectedUrl : GenericMagDataHolder.getSharedInstance().getProtectedUrls().entrySet()) {
                webView.loadUrl(ProtectedURLHelper.buildProtectedWebLink(protectedUrl.getKey(), ProtectionAlgoType.parseName(protectedUrl.getValue())));
                break;
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is logged on every resume, not only on creation.
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("RECHERCHE_EDITEUR", null, null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state is saved so that the restore branch in onCreateView has something to
        // read.
        if (webView != null) webView.saveState(outState);
    }
}
