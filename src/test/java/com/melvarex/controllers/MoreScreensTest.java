/*
 * Checks four small screens, each shown in a bare FragmentActivity: about, settings, consent and
 * the search options popup. These screens take texts and flags from static AppParameters fields,
 * so each test sets those fields before creating its fragment. The settings test clicks two
 * switches and checks both the shared preference keys and the statics. The popup test gets its
 * choice back through a callback.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    /**
     * Hosts a fragment in android.R.id.content. The theme is set before commitNow because the
     * fragment's views are inflated during that commit.
     */
    private FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void creditsShowThePublisherTextAndHideTheSignatureWhenAsked() {
        // These statics are shared by every test in the process, so each test sets the ones it
        // checks.
        AppParameters.ABOUT_VIEW_DESCRIPTION = "Le magazine de la psychologie.";
        AppParameters.IS_SIGNATURE_VISIBLE = false;
        AboutFragment fragment = new AboutFragment();
        host(fragment);
        View view = fragment.requireView();
        assertEquals("Le magazine de la psychologie.", ((TextView) view.findViewById(R.id.about_editor_text_view)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.about_developed_by_text_view).getVisibility());
    }

    @Test
    public void settingsWriteTheKeysTheAppReadsAndApplyThemAtOnce() {
        // The start values are opposite to what a click should give, so each click must flip both
        // the stored preference and the static.
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = false;
        AppParameters.ERROR_REPORTING_ACTIVATED = true;
        SettingsFragment fragment = new SettingsFragment();
        FragmentActivity activity = host(fragment);
        ((SwitchPreferenceCompat) fragment.findPreference(activity.getString(R.string.wifi_only_key_name))).performClick();
        ((SwitchPreferenceCompat) fragment.findPreference(activity.getString(R.string.authorise_reporting_key_name))).performClick();

        // The values are read back with literal keys, so the string resources the clicks used must
        // resolve to wifi_only and authorise_reporting.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wifi_only", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("authorise_reporting", true));
        assertTrue(AppParameters.DOWNLOAD_ON_WIFI_ONLY);
        assertFalse(AppParameters.ERROR_REPORTING_ACTIVATED);
        // The two clicks must leave PUSH_DISABLED false.
        assertTrue(AppParameters.PUSH_DISABLED == false);
    }

    @Test
    public void consentShowsTheFeedsTexts() {
        AppParameters.CONSENT_POPUP_TEXT = "Vos choix";
        AppParameters.CONSENT_FOR_ANALYTICS = "Mesurer l'audience";
        ConsentFragment fragment = new ConsentFragment();
        host(fragment);
        // consent_text must be visible once CONSENT_POPUP_TEXT is set, and the analytics
        // preference must take CONSENT_FOR_ANALYTICS as its summary.
        assertTrue(fragment.findPreference("consent_text").isVisible());
        assertEquals("Mesurer l'audience", fragment.findPreference("authorise_analytics").getSummary().toString());
    }

    @Test
    public void searchOptionsReturnTheModeAndSortChosen() {
        // A one-slot array lets the lambda store the result.
        int[][] chosen = new int[1][];
        SearchOptionsPopup popup = SearchOptionsPopup.newInstance(new int[]{0, 0});
        popup.setSearchOptionsPopupCallback(options -> chosen[0] = options);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        popup.show(activity.getSupportFragmentManager(), "search_options_fragment");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) popup.requireDialog();
        ((RadioGroup) dialog.findViewById(R.id.search_mode_group)).check(R.id.mode_equal_button);
        ((RadioGroup) dialog.findViewById(R.id.search_sort_group)).check(R.id.sort_date_button);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting from {0, 0}, with mode_equal_button and sort_date_button checked, the positive
        // button must report mode 2 and sort 1.
        assertArrayEquals(new int[]{2, 1}, chosen[0]);
    }
}
