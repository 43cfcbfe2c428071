/*
 * Connects the editor subscription screen to EditorSubscriptionManager and records an analytics
 * tag for each user action. The constructor registers editorSubscriptionViewCallback on the view.
 * A click then does one of three things: it starts a login through a new manager, clears the
 * stored subscription, or opens the password-change or account-creation URL. Login results return
 * through editorSubscriptionManagerCallback, which hides the loader and switches the view between
 * its login and logout states. fillViewAdapterWithData picks the first state from
 * SecureDataHandler and shows the password and account links only when their URLs are configured.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.EditorSubscriptionView;

/**
 * This controller drives the editor subscription view.
 * It lets the user connect, disconnect.
 */
public class EditorSubscriptionViewController
{
    private EditorSubscriptionView editorSubscriptionView;

    /**
     * Credentials typed for the pending login, kept so that the logout state can show them once
     * the manager reports success.
     */
    private String login, password;
    private SecureDataHandler secureDataHandler;
    private StatisticManager statisticManager;
    private EditorSubscriptionManager editorSubscriptionManager;


    public EditorSubscriptionViewController(EditorSubscriptionView editorSubscriptionView)
    {
        this.editorSubscriptionView = editorSubscriptionView;
        // Field initialisers run before the constructor body, so the callback passed here is
        // already built and not null.
        editorSubscriptionView.setEditorSubscriptionViewCallback(editorSubscriptionViewCallback);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        statisticManager = StatisticManager.getStatisticManagerSingleton();
    }

    /**
     * Using the data model, this method will fill the different views with the data they need !
     */
    void fillViewAdapterWithData()
    {
        // A connected user sees the login and password stored in SecureDataHandler, not this
        // controller's fields, so this state works before any login happens here.
        if (secureDataHandler.isConnectedToEditorSubscription())
        {
            editorSubscriptionView.showLogoutFromEditorSubscription(secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
        }
        else
        {
            editorSubscriptionView.showLoginToEditorSubscription();
        }

        // Each link is shown only when its URL is non-empty; TextUtils.isEmpty also treats null as
        // empty.
        if (!TextUtils.isEmpty(AppParameters.EDITOR_PASSWORD_CHANGE_URL)) editorSubscriptionView.showForgottenPasswordLink();
        if (!TextUtils.isEmpty(AppParameters.EDITOR_SUBSCRIPTION_URL)) editorSubscriptionView.showCreateAnAccountSection();
    }
    
    private EditorSubscriptionView.EditorSubscriptionViewCallback editorSubscriptionViewCallback = new EditorSubscriptionView.EditorSubscriptionViewCallback()
    {
        @Override
        public void onConnectToEditorButtonClicked(String login, String password)
        {
            // Saved because the success callback does not hand the credentials back.
            EditorSubscriptionViewController.this.login = login;
            EditorSubscriptionViewController.this.password = password;

            // A new manager is created for each click, with this controller receiving its results.
            // It is kept in a field: the web service holds its callback only weakly.
            editorSubscriptionManager = new EditorSubscriptionManager(editorSubscriptionView.getContext());
            // The callback is set before connectToEditor, so any result from the request reaches
            // this controller.
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);
            // The loader is shown before the request starts, and each of the three manager
            // callbacks hides it again.
            editorSubscriptionView.showLoader();
            editorSubscriptionManager.connectToEditor(login, password);
            
            // The login tag goes only to Flurry, while the other actions also send an XITI tag. It
            // is sent when the request starts, before any result.
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY)
                                     .flurryMessage("editorSubscriptionLogin")
                                     .build());
        }
        
        @Override
        public void onDisconnectFromEditorButtonClicked()
        {
            // Logout is local: the stored subscription is cleared and the login form returns
            // without a call to the backend.
            secureDataHandler.setDisconnectedFromEditorSubscription();
            editorSubscriptionView.showLoginToEditorSubscription();

            // xityLevel2(4) is the same in every XITI tag of this class.
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                     .flurryMessage("editorSubscriptionDeconnexion")
                                     .xityMessage("abonnement_editeur::abonnement_deconnexion")
                                     .xitiType(StatisticConstants.XitiType.navigation)
                                     .xityLevel2(4)
                                     .build());
        }

        @Override
        public void onForgottenPasswordLinkClicked()
        {
            // The configured URL is opened with ACTION_VIEW from the view's context;
            // fillViewAdapterWithData shows this link only when the URL is non-empty.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.EDITOR_PASSWORD_CHANGE_URL));
            editorSubscriptionView.getContext().startActivity(browserIntent);

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                     .flurryMessage("editorSubscriptionForgottenPassword")
                                     .xityMessage("abonnement_editeur::abonnement_oublimotdepasse")
                                     .xitiType(StatisticConstants.XitiType.navigation)
                                     .xityLevel2(4)
                                     .build());
        }

        @Override
        public void onCreateAnAccountButtonClicked()
        {
            // Works like the password link, with the subscription URL and its own tags.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.EDITOR_SUBSCRIPTION_URL));
            editorSubscriptionView.getContext().startActivity(browserIntent);

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                     .flurryMessage("editorSubscriptionInformations")
                                     .xityMessage("abonnement_editeur::abonnement_gestionducompte")
                                     .xitiType(StatisticConstants.XitiType.navigation)
                                     .xityLevel2(4)
                                     .build());
        }
    };

    private EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback()
    {
        @Override
        public void connectedToEditorSubscriptionWithMessage(Context context, String message, String navigationTo)
        {
            // The message is either the server's alertMsg or the local success text chosen by the
            // manager.
            Toast.makeText(editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
            editorSubscriptionView.hideLoader();
            editorSubscriptionView.showLogoutFromEditorSubscription(login, password);

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                     .flurryMessage("editorSubscriptionLoginSuccess")
                                     .xityMessage("abonnement_editeur::succes_abonnement_editeur")
                                     .xitiType(StatisticConstants.XitiType.navigation)
                                     .xityLevel2(4)
                                     .build());

        }
        
        @Override
        public void failedToConnectWithMessage(String message)
        {
            handleLoginFailure();
            // The view is reset before the toast, and the toast is skipped when the view has no
            // context.
            if (editorSubscriptionView.getContext() != null)
            {
                Toast.makeText(editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
        
        @Override
        public void failedToConnect()
        {
            // Reached when a success reply could not be parsed, so no message is shown; the user
            // only sees the login form again.
            handleLoginFailure();
        }

        // Shared by both failure callbacks. It restores the login form, hides the loader and
        // records the failure with Flurry and XITI. On service and network errors the manager has
        // already cleared the stored subscription before this runs.
        private void handleLoginFailure()
        {
            editorSubscriptionView.showLoginToEditorSubscription();
            editorSubscriptionView.hideLoader();


            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                     .flurryMessage("editorSubscriptionLoginFailure")
                                     .xityMessage("abonnement_editeur::echec_abonnement_editeur")
                                     .xitiType(StatisticConstants.XitiType.navigation)
                                     .xityLevel2(4)
                                     .build());
        }
    };
}
