package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;

/**
 * Full-screen page shown after the data is loaded. Its "mozzo://" links run as actions; "skip"
 * closes it. It can be closed by hand only when the feed says it is skippable.
 */
public class LandingScreenFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        setCancelable(AppParameters.LANDING_SCREEN_SKIPPABLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_landing_screen, container, false);
        View closeButton = view.findViewById(R.id.landing_screen_close_button);
        // The close button follows the same setting, so a page that cannot be skipped shows no
        // close button.
        closeButton.setVisibility(AppParameters.LANDING_SCREEN_SKIPPABLE ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(v -> dismiss());

        WebView webView = view.findViewById(R.id.landing_screen_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load any other URL itself.
                if (!url.startsWith("mozzo://")) return false;
                UIAction action = UIActionParser.parseUIAction(url);
                if (action.getActionType() != UIAction.UIActionType.SKIP) {
                    // Any action except SKIP runs on the hosting activity; the dialog closes in
                    // both cases.
                    UIActionManager.performUIAction(requireActivity(), action);
                }
                dismiss();
                // Returning true tells the WebView the URL was handled here and must not be
                // loaded.
                return true;
            }
        });
        webView.loadUrl(AppParameters.LANDING_SCREEN_URL);
        return view;
    }
}
