/*
 * Singleton whose methods each format their arguments into one log line. The flags in
 * AppParameters are read on every call, so a change to them takes effect at once.
 */
package com.melvarex.helpers;

import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Log;

/**
 * The app's analytics and error reporting. No analytics service is part of the app here: what
 * would be sent is logged, when the user allows it.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";
    /**
     * Created eagerly when the class loads, so getAnalyticsManagerInstance never returns null.
     */
    private static final AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getAnalyticsManagerInstance() {
        return instance;
    }

    public void setUserProperty(String name, String value) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "user property " + name + " = " + value);
    }

    public void sendTag(AnalyticTag analyticTag) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "tag " + analyticTag);
    }

    public void addScreen(String screenName, String contentId, String page) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "screen " + screenName + " " + contentId + " " + page);
    }

    public void addSearch(String searchPhrase, int resultCount) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i(TAG, "search " + searchPhrase + " " + resultCount);
    }

    public void reportException(Throwable throwable) {
        // Gated by the error-reporting flag, separate from the analytics flag the other methods
        // use; the full stack trace is logged as an error.
        if (AppParameters.ERROR_REPORTING_ACTIVATED) Log.e(TAG, android.util.Log.getStackTraceString(throwable));
    }
}
