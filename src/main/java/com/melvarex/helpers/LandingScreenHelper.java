package com.melvarex.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.model.AppParameters;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.utils.Utils;

/**
 * Decides whether the landing screen shows: not without a page, at most once a launch, and
 * once ever in ONCE mode. A "no" counts as shown.
 */
public class LandingScreenHelper {

    private static final String PREFS = "landing_screen_prefs";
    private static final String SHOWN_URL = "shown_url";
    /** The application of the launch in which it was shown. */
    private static Context shownInLaunch;

    public static boolean landingScreenShouldBeSkipped(Context context) {
        if (Utils.isEmptyString(AppParameters.LANDING_SCREEN_URL) || shownInLaunch == context.getApplicationContext()) return true;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (AppParameters.LANDING_SCREEN_DISPLAY_MODE == LandingScreenDisplayMode.ONCE
                && AppParameters.LANDING_SCREEN_URL.equals(preferences.getString(SHOWN_URL, null))) {
            return true;
        }
        shownInLaunch = context.getApplicationContext();
        preferences.edit().putString(SHOWN_URL, AppParameters.LANDING_SCREEN_URL).apply();
        return false;
    }
}
