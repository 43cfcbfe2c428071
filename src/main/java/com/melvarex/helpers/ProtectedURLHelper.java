/*
 * Appends signed access parameters to URLs for RSS articles and web links. buildProtectedUrl
 * gathers a timestamp, the editor login and a subscription type from SecureDataHandler. It then
 * asks a per-call TokenResolver backed by native code for a token. If a token comes back, it adds
 * the token's SHA-1 hash, an HMAC of that hash keyed by the algorithm's native secret, the
 * timestamp, the subscription type and the login. The public builders differ only in the native
 * token function they supply.
 */
package com.melvarex.helpers;

import android.net.Uri;

import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * This is a helper class to obtain protected URLs.
 */
public class ProtectedURLHelper {

    /**
     * Lets each public builder plug its own native token call into the shared signing path.
     */
    private interface TokenResolver {
        String resolveToken(String timestamp, String editorLogin, String subscriptionType);
    }

    private static String buildProtectedUrl(String url, ProtectionAlgoType algorithmType, TokenResolver tokenResolver) {
        // NONE returns the URL unchanged without reading any subscription state.
        if (algorithmType == ProtectionAlgoType.NONE) {
            return url;
        }

        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        String timestamp = Long.toString(System.currentTimeMillis());
        String editorLogin = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();
        String subscriptionType = "";
        boolean storeSubscription = secureDataHandler.hasActiveStoreSubscription();
        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        boolean editorSubscriptionConnected = editorSubscription.isConnectedToEditor();
        boolean editorSubscriptionEnabled = editorSubscription.isRSSArticleAccessAllowed();

        // Editor access counts only when the editor is both connected and allowed RSS access. For
        // example, a store subscription with an editor that is connected but not allowed gives
        // STORE, while no store subscription with that same editor gives NONE.
        if (storeSubscription && editorSubscriptionConnected && editorSubscriptionEnabled) {
            subscriptionType = "STORE_AND_EDITOR";
        } else if (storeSubscription && (!editorSubscriptionConnected || !editorSubscriptionEnabled)) {
            subscriptionType = "STORE";
        } else if (!storeSubscription && editorSubscriptionConnected && editorSubscriptionEnabled) {
            subscriptionType = "EDITOR";
        } else {
            subscriptionType = "NONE";
        }
        String token = tokenResolver.resolveToken(timestamp, editorLogin, subscriptionType);
        // An empty token means no protection applies, so the plain URL is returned.
        if (token.isEmpty()) {
            return url;
        }

        final String hashedToken = Utils.sha1(token);
        String sign = "";
        try {
            String protectionAlgorithmSecret = getProtectionAlgorithmSecret(algorithmType);
            sign = Utils.HMAC(hashedToken, protectionAlgorithmSecret);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("token", hashedToken)
                .appendQueryParameter("sign", sign)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("subscriptionType", subscriptionType);

        if (editorLogin != null && !editorLogin.isEmpty()) {
            // This parameter must not be present if there is no user
            uriBuilder.appendQueryParameter("login", editorLogin);
        }

        return uriBuilder.build().toString();
    }

    /**
     * Build a protected RSS article url.
     *
     * @param url
     * @param articleId
     * @param algorithmType
     * @return Protected RSS article url
     */
    public static String buildRssArticleProtectedUrl(String url, String articleId, ProtectionAlgoType algorithmType) {
        // The RSS token also takes the article id, the subscription type and the app id, and the
        // algorithm's ordinal selects the native token variant.
        return buildProtectedUrl(
                url,
                algorithmType,
                (timestamp, editorLogin, subscriptionType) -> getTokenForRSSWithIndex(
                        timestamp,
                        editorLogin,
                        subscriptionType, articleId,
                        AppParameters.APP_ID,
                        algorithmType.ordinal()
                ));
    }

    /**
     * The web link token uses only the timestamp, login and app id; the subscription type is not
     * passed to it, although it is still appended to the URL.
     */
    public static String buildProtectedWebLink(String url, ProtectionAlgoType algorithmType) {
        return buildProtectedUrl(
                url,
                algorithmType,
                (timestamp, editorLogin, subscriptionType) -> getTokenForWebLink(
                        timestamp,
                        editorLogin,
                        AppParameters.APP_ID
                ));
    }


    public static String getProtectionAlgorithmSecret(ProtectionAlgoType algorithmType) {
        return getProtectionAlgorithmSecretByIndex(algorithmType.ordinal());
    }

    // Native methods
    private static native String getProtectionAlgorithmSecretByIndex(int algoIndex);

    private static native String getTokenForRSSWithIndex(String timestamp, String editorLogin, String subscriptionType, String articleId, String appId, int algoIndex);

    private static native String getTokenForWebLink(String timestamp, String editorLogin, String appId);

    public interface ProtectedURLResolver {
        String resolveProtectedUrl();
    }

}
