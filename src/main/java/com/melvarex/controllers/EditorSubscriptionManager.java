/*
 * Sends a login and password to the editor backend and turns the reply into stored subscription
 * state plus a callback to the caller. connectToEditor remembers the credentials and starts a
 * WebserviceProxy request whose replies arrive in webserviceProxyCallback. A JSON reply goes to
 * parseWebServiceResponse. It records in SecureDataHandler either a dated subscription with its
 * sections or a list of issue ids, saves the credentials, posts an UnlockContentEvent and reports
 * success. Service and network errors instead mark the subscription as disconnected and report a
 * message. The callback should be set before connectToEditor, because each report is skipped while
 * it is null.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This simple manager handles connections to the editor's backend.
 * It lets the user connect, and marks the subscription as disconnected when the login fails.
 */
public class EditorSubscriptionManager
{
    /**
     * Results of a login attempt. Success carries the message to show and the menu item to open,
     * which is null when the reply has none. A failure carries a message, or nothing when the
     * success reply could not be parsed.
     */
    public interface EditorSubscriptionManagerCallback
    {
        void connectedToEditorSubscriptionWithMessage(Context context, String message, String navigationTo);
        void failedToConnectWithMessage(String message);
        void failedToConnect();
    }
    private EditorSubscriptionManagerCallback editorSubscriptionManagerCallback;
    
    private JSONObject dataJSONObject;
    private SecureDataHandler secureDataHandler;
    private Context context;
    /**
     * Kept from connectToEditor so that a successful reply saves the credentials that were sent; a
     * later call overwrites them.
     */
    private String login, password;


    public EditorSubscriptionManager(Context context)
    {
        this.context = context;
        // The handler is a shared singleton, the same one the view controller reads in
        // fillViewAdapterWithData.
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }
    
    public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback)
    {
        this.editorSubscriptionManagerCallback = editorSubscriptionManagerCallback;
    }
    
    /**
     * The outcome is not returned; it arrives later through webserviceProxyCallback.
     */
    public void connectToEditor(String login, String password)
    {
        Map<String, String> parameters = new HashMap<>();
        this.login = login;
        this.password = password;
        parameters.put("login", login);
        parameters.put("password", password);

        // The credentials travel as the request parameters "login" and "password" to the
        // configured login URL.
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, AppParameters.LOGIN_TO_EDITOR_URL)
                .withParameters(parameters)
                .responseCallback(webserviceProxyCallback)
                .build();
        
        webserviceProxy.callWebservice();
    }
    
    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
    {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result)
        {
            JSONObject responseJsonObject = result.responseJsonObject;
            // A JSONException while parsing is printed and reported as a failure to connect.
            try
            {
                parseWebServiceResponse(responseJsonObject);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if (editorSubscriptionManagerCallback != null) editorSubscriptionManagerCallback.failedToConnect();
            }
        }
        
        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result)
        {
            // An error reply may have no body. An empty object is passed so onError never sees
            // null, and without alertMsg the no-network text is shown.
            onError(result.responseJsonObject != null ? result.responseJsonObject : new JSONObject(), result.errorCode);
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result)
        {
            // -1 marks a network error, which makes onError ignore the body and use the no-network
            // string.
            onError(new JSONObject(), -1);
        }

        @Override
        public void onRequestBlocked()
        {
        }

        // Both error paths clear the stored subscription first, even if the user was connected
        // before. The server's alertMsg is then preferred over the local text. For example,
        // errorCode 401 with {"alertMsg":"Bad password"} shows "Bad password", while errorReason
        // -1 always shows the local no-network string.
        private void onError(JSONObject errorJsonObject, int errorReason)
        {
            secureDataHandler.setDisconnectedFromEditorSubscription();
            try
            {
                String errorMessage;
                 if (errorReason != -1 && errorJsonObject.has("alertMsg"))
                {
                    errorMessage = errorJsonObject.getString("alertMsg");
                }
                else
                {
                    errorMessage = context.getString(R.string.error_no_network);
                }

                if (editorSubscriptionManagerCallback != null) editorSubscriptionManagerCallback.failedToConnectWithMessage(errorMessage);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Reads a successful login response, in this order: redirection item, subscription data, alert
     * message, then the credentials are saved and the callback runs. A missing required key
     * throws. Everything after it is then skipped, including saving credentials and the success
     * callback.
     */
    private void parseWebServiceResponse(JSONObject responseJsonObject) throws JSONException
    {
        dataJSONObject = responseJsonObject;
        // Stays null when the reply has no redirection key, and reaches the success callback as
        // navigationTo.
        String subscriberRedirectionMenuItem = null;
        
        /*
        * data in dataJSONObject:
        * {
        "alertMsg: String,
        "endDate": String,
        "startDate": String,
        "subscriberRedirectionMenuItem": String,
        "sections": Array of String,
        "issues" : Array of Strings uuid of issues
        }
        * */

        if (dataJSONObject.has("subscriberRedirectionMenuItem")) subscriberRedirectionMenuItem = dataJSONObject.getString("subscriberRedirectionMenuItem");
        // startDate selects a dated subscription, and endDate and sections are then required too.
        // The issues key is read only when startDate is absent, so a reply with both keys stores
        // just the dated subscription.
        if (dataJSONObject.has("startDate"))
        {
            String startDate = dataJSONObject.getString("startDate");
            String endDate = dataJSONObject.getString("endDate");

            List<String> associatedMenus = new ArrayList<>();
            JSONArray associatedMenusJsonArray = dataJSONObject.getJSONArray("sections");
            for (int i = 0; i < associatedMenusJsonArray.length(); i++)
            {
                associatedMenus.add(associatedMenusJsonArray.getString(i));
            }
            secureDataHandler.setConnectedToEditorSubscription(startDate, endDate, associatedMenus);
        }
        else if (dataJSONObject.has("issues"))
        {
            // Issue ids are copied in server order; an empty array is still passed on to the
            // handler.
            JSONArray contentIdsJsonArray = dataJSONObject.getJSONArray("issues");
            List<String> contentIdsToDeliverArray = new ArrayList<>();

            for (int i = 0; i < contentIdsJsonArray.length(); i++)
            {
                contentIdsToDeliverArray.add(contentIdsJsonArray.getString(i));
            }

            secureDataHandler.setConnectedToEditorSubscription(contentIdsToDeliverArray);
        }

        // alertMsg is required even on success, or failedToConnect is called. An empty value falls
        // back to the local success text.
        String alertMessage = dataJSONObject.getString("alertMsg");

        if (TextUtils.isEmpty(alertMessage))
        {
            alertMessage = context.getString(R.string.editor_login_successfull);
        }
        
        secureDataHandler.setEditorSubscriptionCredentials(login, password);

        // The rights changed: locked contents may open now.
        EventBus.getDefault().post(new UnlockContentEvent());

        // The context handed back is the one given to the constructor, not one from the reply.
        if (editorSubscriptionManagerCallback != null)
            editorSubscriptionManagerCallback.connectedToEditorSubscriptionWithMessage(context, alertMessage, subscriberRedirectionMenuItem);
    }
}
