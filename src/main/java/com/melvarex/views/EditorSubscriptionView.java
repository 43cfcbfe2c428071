/*
 * Drives an inflated publisher-login form that setConnected switches between two states. Logged
 * out, the fields are editable and the button connects; logged in, the account is shown read-only
 * and the button disconnects. The connect button asks the callback to connect with the typed login
 * and password, or to disconnect, depending on that state. showLoader and hideLoader show the
 * progress bar and disable or re-enable the button while a request runs. showForgottenPasswordLink
 * and showCreateAnAccountSection make those controls visible.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.cerveaupsycho.R;

/**
 * The older publisher-subscription form: login and password to connect, or the connected account with
 * a button to disconnect; links to a forgotten password and to creating an account.
 */
public class EditorSubscriptionView extends LinearLayout {

    public interface EditorSubscriptionViewCallback {
        void onConnectToEditorButtonClicked(String login, String password);

        void onDisconnectFromEditorButtonClicked();

        void onForgottenPasswordLinkClicked();

        void onCreateAnAccountButtonClicked();
    }

    private EditText loginEditText;
    private EditText passwordEditText;
    private TextView connectButton;
    private View progressBar;
    /**
     * This flag picks the connect button's action, and only setConnected changes it.
     */
    private boolean connected;
    private EditorSubscriptionViewCallback editorSubscriptionViewCallback;

    public EditorSubscriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loginEditText = findViewById(R.id.login_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        connectButton = findViewById(R.id.connect_button);
        progressBar = findViewById(R.id.progress_bar);
        connectButton.setOnClickListener(v -> {
            // Without a callback the button does nothing.
            if (editorSubscriptionViewCallback == null) return;
            if (connected) editorSubscriptionViewCallback.onDisconnectFromEditorButtonClicked();
            else editorSubscriptionViewCallback.onConnectToEditorButtonClicked(loginEditText.getText().toString(), passwordEditText.getText().toString());
        });
        // These two listeners call the callback directly, so it must be set before either control
        // is tapped.
        findViewById(R.id.forgotten_password_link).setOnClickListener(v -> editorSubscriptionViewCallback.onForgottenPasswordLinkClicked());
        findViewById(R.id.create_account_button).setOnClickListener(v -> editorSubscriptionViewCallback.onCreateAnAccountButtonClicked());
    }

    public void setEditorSubscriptionViewCallback(EditorSubscriptionViewCallback editorSubscriptionViewCallback) {
        this.editorSubscriptionViewCallback = editorSubscriptionViewCallback;
    }

    public void showLoginToEditorSubscription() {
        setConnected(false, "", "");
    }

    public void showLogoutFromEditorSubscription(String login, String password) {
        setConnected(true, login, password);
    }

    /**
     * The connected state disables the fields, so the displayed account cannot be edited. The text
     * set here is what a later connect sends unless the user changes it.
     */
    private void setConnected(boolean connected, String login, String password) {
        this.connected = connected;
        loginEditText.setText(login);
        passwordEditText.setText(password);
        loginEditText.setEnabled(!connected);
        passwordEditText.setEnabled(!connected);
        connectButton.setText(connected ? R.string.disconnect : R.string.connect);
    }

    public void showForgottenPasswordLink() {
        findViewById(R.id.forgotten_password_link).setVisibility(View.VISIBLE);
    }

    public void showCreateAnAccountSection() {
        findViewById(R.id.create_account_button).setVisibility(View.VISIBLE);
    }

    public void showLoader() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button while loading stops a second connect or disconnect request from
        // starting.
        connectButton.setEnabled(false);
    }

    public void hideLoader() {
        progressBar.setVisibility(View.GONE);
        connectButton.setEnabled(true);
    }
}
