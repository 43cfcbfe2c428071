/*
 * Shows either the login form or the signed-in state of the corporate account on a shared
 * subscription view, and runs the sign-in request. A login click stores the typed credentials in
 * fields, shows the loader and posts them to the login web service, with this fragment as the
 * callback. On a JSON answer, an account is built from those stored fields and the response, then
 * saved with its content ids through the secure data handler, and an unlock event is posted on
 * EventBus. Service and network errors hide the loader and show a toast. Signing out touches only
 * local storage.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.EditorSubscriptionView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * The corporate (kiosk) account screen, on the sign-in form of the publisher screen: signs in with
 * the feed's loginToKiosk service, whose answer gives the account's token, profile and contents;
 * signs out locally.
 */
public class CorporateAccountFragment extends Fragment implements EditorSubscriptionView.EditorSubscriptionViewCallback,
        WebserviceProxy.WebserviceProxyCallback {

    private EditorSubscriptionView accountView;
    /**
     * These are kept from the click until the answer arrives, because the callbacks receive only
     * the result. A second click before then overwrites them, so the saved account uses the latest
     * pair.
     */
    private String login, password;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.editor_subscription_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accountView = (EditorSubscriptionView) view;
        accountView.setEditorSubscriptionViewCallback(this);
        // The stored account picks the form: a nil account means no one is signed in, so the login
        // form is shown.
        CorporateData.CorporateAccount account = SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        if (account.isNil()) {
            accountView.showLoginToEditorSubscription();
        } else {
            accountView.showLogoutFromEditorSubscription(account.getCorporateLogin(), account.getCorporatePassword());
        }
        // The link appears only when a password-change URL is configured;
        // onForgottenPasswordLinkClicked opens that same URL.
        if (!Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL)) accountView.showForgottenPasswordLink();
    }

    @Override
    public void onConnectToEditorButtonClicked(String login, String password) {
        this.login = login;
        this.password = password;
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.LOGIN, login);
        parameters.put(GenericConst.PASSWORD, password);
        // The loader stays until onJSONObjectReturned hides it or an error callback hides it
        // through showFailure.
        accountView.showLoader();
        new WebserviceProxy.WebserviceProxyBuilder(requireContext(), AppParameters.LOGIN_TO_CORPORATE_URL)
                .withParameters(parameters).responseCallback(this).build().callWebservice();
    }

    @Override
    public void onDisconnectFromEditorButtonClicked() {
        // This signs out every stored corporate account locally, with no server call, and then
        // puts the login form back.
        SecureDataHandler.getSecureDataHandler().signOutCorporateAccounts();
        accountView.showLoginToEditorSubscription();
    }

    @Override
    public void onForgottenPasswordLinkClicked() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.CORPORATE_PASSWORD_CHANGE_URL)));
    }

    @Override
    public void onCreateAnAccountButtonClicked() {
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
        // optString returns an empty string for a missing profile or token, so the account is
        // saved even when the answer lacks them.
        CorporateData.CorporateAccount account = new CorporateData.CorporateAccount();
        account.setCorporateCredentials(login, password);
        account.setCorporateProfile(result.responseJsonObject.optString(GenericConst.CORPORATE_PROFILE));
        account.setCorporateToken(result.responseJsonObject.optString(GenericConst.TOKEN));
        List<String> contentIds = new ArrayList<>();
        JSONArray contentIdsArray = result.responseJsonObject.optJSONArray(GenericConst.CONTENT_IDS);
        // A missing content id array leaves the list empty. Each item is read with optString, so a
        // non-string item is stored as its string form.
        for (int i = 0; contentIdsArray != null && i < contentIdsArray.length(); i++) {
            contentIds.add(contentIdsArray.optString(i));
        }
        SecureDataHandler.getSecureDataHandler().signInCorporateAccount(account, contentIds);
        // It is posted after the account is saved, so subscribers such as the Home tab refresh
        // their covers with the new rights already stored.
        EventBus.getDefault().post(new UnlockContentEvent());
        // accountView is null only when no view has been created yet; the account is saved and the
        // event posted either way.
        if (accountView != null) {
            accountView.hideLoader();
            accountView.showLogoutFromEditorSubscription(login, password);
        }
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {
        // When the error body has a non-empty "alertMsg", that text is shown. With no body or an
        // empty message, the no-network text is used instead.
        String message = result.responseJsonObject == null ? "" : result.responseJsonObject.optString("alertMsg");
        showFailure(Utils.isEmptyString(message) ? getString(R.string.error_no_network) : message);
    }

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
        showFailure(getString(R.string.error_no_network));
    }

    @Override
    public void onRequestBlocked() {
    }

    private void showFailure(String message) {
        // The same guard applies: with no view there is no loader to hide, and no toast is shown.
        if (accountView == null) return;
        accountView.hideLoader();
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }
}
