/*
 * Full-screen dialog holding one WebView. onCreate sets its theme, onCreateView builds the toolbar
 * and loads the first URL, and onSaveInstanceState keeps the URL shown so a recreated dialog
 * reopens there. The title travels in the arguments and survives recreation, while the params and
 * the delegate are plain fields set on this instance only.
 */
package com.melvarex.controllers;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;

/**
 * A web page in the app, full screen under a title bar with a close button. Its URL is resolved when
 * the page first loads; the delegate is told when the dialog shows and when it goes.
 */
public class WebFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String URL = "url";

    /**
     * Set only by newInstance and never saved, so it is null in an instance the system recreates;
     * onCreateView reads it only when there is no saved state.
     */
    private WebFragmentParams webFragmentParams;
    private DialogFragmentDelegate dialogFragmentDelegate;
    private WebView webView;

    public static WebFragment newInstance(WebFragmentParams webFragmentParams) {
        WebFragment webFragment = new WebFragment();
        webFragment.webFragmentParams = webFragmentParams;
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, webFragmentParams.getTitle());
        webFragment.setArguments(arguments);
        return webFragment;
    }

    /**
     * Optional: the start and dismiss calls skip a null delegate. It is not kept across
     * recreation.
     */
    public void setDialogFragmentDelegate(DialogFragmentDelegate dialogFragmentDelegate) {
        this.dialogFragmentDelegate = dialogFragmentDelegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the theme to apply.
        setStyle(STYLE_NORMAL, R.style.WebDialogTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_fragment_layout, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(requireArguments().getString(TITLE));
        // The navigation button closes the dialog, which leads to onDismiss.
        toolbar.setNavigationOnClickListener(v -> dismiss());
        webView = view.findViewById(R.id.web_view);
        WebPages.configure(webView, view.findViewById(R.id.progress_bar));
        // After a recreation the page seen last is loaded again; the resolver went with the old instance.
        webView.loadUrl(savedInstanceState == null ? webFragmentParams.resolveUrl() : savedInstanceState.getString(URL));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs at every start of the fragment, so the delegate can get onShowDialog again
        // after the app returns from the background.
        if (dialogFragmentDelegate != null) dialogFragmentDelegate.onShowDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("WEB", null, null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // getUrl gives the page shown now, which may be a followed link rather than the first URL.
        outState.putString(URL, webView.getUrl());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogFragmentDelegate != null) dialogFragmentDelegate.onDismissDialog();
    }
}
