package com.melvarex.controllers;

import android.os.Bundle;

import com.melvarex.cerveaupsycho.R;

/**
 * The consents alone: the feed's introduction, then tracking, analytics and error reporting.
 */
public class ConsentFragment extends SettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.consent_preferences, rootKey);
        showConsentTexts(true);
    }

    @Override
    String getScreenName() {
        return "PARAMETRES_CONSENTEMENT";
    }
}
