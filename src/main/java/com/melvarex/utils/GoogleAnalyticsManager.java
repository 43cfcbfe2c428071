package com.melvarex.utils;

import com.melvarex.model.AppParameters;

/**
 * The older Google Analytics calls of the about and applications screens. No such service is part of
 * the app: what would be sent is logged, when the user allows analytics.
 */
public class GoogleAnalyticsManager {

    private static final String TAG = "GoogleAnalyticsManager";

    public void sendScreenNameTag(String screenName) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "screen " + screenName);
    }

    public void sendEvent(String category, String action, String label) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "event " + category + " " + action + " " + label);
    }

    public void sendSocialNetworkTag(String network) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "social " + network);
    }
}
