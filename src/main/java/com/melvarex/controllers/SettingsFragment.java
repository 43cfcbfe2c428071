/*
 * Shows preferences from two XML resources and, while resumed, copies every change into static
 * AppParameters flags. showConsentTexts fills the consent switches' summaries from AppParameters
 * and shows the introduction row only when asked and when its text is not empty. Listening is tied
 * to onResume and onPause, so this fragment copies changes only while it is resumed.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;

/**
 * The settings: push, downloads on wifi only and the three consents, saved under the keys that
 * MainActivity reads at start; a change applies to the app at once.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);
        // Consent entries are appended to the same screen after the general settings.
        addPreferencesFromResource(R.xml.consent_preferences);
        // The plain settings screen hides the introduction row.
        showConsentTexts(false);
    }

    /** Each consent switch explains itself with the feed's text; the consent screen also shows the introduction. */
    void showConsentTexts(boolean withIntroduction) {
        findPreference(getString(R.string.authorise_tracking_key_name)).setSummary(AppParameters.CONSENT_FOR_TRACKING);
        findPreference(getString(R.string.authorise_analytics_key_name)).setSummary(AppParameters.CONSENT_FOR_ANALYTICS);
        findPreference(getString(R.string.authorise_reporting_key_name)).setSummary(AppParameters.CONSENT_FOR_ERROR_REPORTING);
        Preference introduction = findPreference("consent_text");
        introduction.setSummary(AppParameters.CONSENT_POPUP_TEXT);
        // With withIntroduction true but an empty popup text, the row still stays hidden.
        introduction.setVisible(withIntroduction && !Utils.isEmptyString(AppParameters.CONSENT_POPUP_TEXT));
    }

    /**
     * Name recorded for analytics in onResume; not final, so a subclass in this package can give
     * another.
     */
    String getScreenName() {
        return "PARAMETRES";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so each resume adds one listener and each
        // pause removes it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        AnalyticsManager.getAnalyticsManagerInstance().addScreen(getScreenName(), null, null);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any change, whatever its key, rereads all five flags. The defaults stand for an unset
        // preference: push on, wifi-only off, each consent on.
        Context context = requireContext();
        // Push is stored as enabled, so the flag is its negation: an unset value gives
        // PUSH_DISABLED false.
        AppParameters.PUSH_DISABLED = !preferences.getBoolean(context.getString(R.string.activate_push_key_name), true);
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = preferences.getBoolean(context.getString(R.string.wifi_only_key_name), false);
        AppParameters.DATA_TRACKING_ACTIVATED = preferences.getBoolean(context.getString(R.string.authorise_tracking_key_name), true);
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = preferences.getBoolean(context.getString(R.string.authorise_analytics_key_name), true);
        AppParameters.ERROR_REPORTING_ACTIVATED = preferences.getBoolean(context.getString(R.string.authorise_reporting_key_name), true);
    }
}
