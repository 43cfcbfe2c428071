/*
 * Robolectric test of the corporate sign-in, reached through an app link launched by AppHost.
 * After the SecureDataHandler singleton is reset, it signs in with a wrong password and then the
 * right one, checking ownership of a locally parsed issue each time. It then taps the same button
 * to sign out. signIn fills the form, taps connect and waits while the progress bar shows.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.melvarex.AppHost;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.Issue;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Corporate sign-in, opened by its link, on the server stand-in's accounts: the account opens its rubrics' issues. */
@RunWith(RobolectricTestRunner.class)
public class CorporateAccountFragmentTest {

    private View view;

    private void signIn(String login, String password) throws InterruptedException {
        ((EditText) view.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) view.findViewById(R.id.password_edit_text)).setText(password);
        view.findViewById(R.id.connect_button).performClick();
        // Waits up to 500 rounds of 20 ms while the progress bar is visible, running the main
        // looper each round so the sign-in answer can be handled.
        for (int i = 0; i < 500 && view.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aSignedInCorporateAccountOpensItsIssues() throws Exception {
        // Clears the static secureDataHandler by reflection, so getSecureDataHandler does not
        // start with rights left from an earlier test.
        Field field = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        field.setAccessible(true);
        field.set(null, null);
        Issue issue = new Issue();
        // The issue is only parsed and never registered; it serves only as the argument to
        // isIssueOwned.
        issue.fillObjectFromJSON(new JSONObject("{\"contentId\":\"1004\",\"productId\":\"issue_1004\"}"));
        AppHost.launch("mozzo://open_corporate_sign_in_view?");
        for (int i = 0; i < 1000 && AccessJobsTest.withText("Se connecter") == null; i++) AppHost.run(10);
        // The root of the view that shows the connect text holds the whole form that signIn fills.
        view = AccessJobsTest.withText("Se connecter").getRootView();

        signIn("bibliotheque", "faux");
        assertEquals("Identifiant ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));

        signIn("bibliotheque", "biblio1");
        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        assertEquals("kiosk-bibliotheque-1", SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount().getCorporateToken());

        // While signed in, the connect button signs the account out, and the issue is no longer
        // owned.
        view.findViewById(R.id.connect_button).performClick();
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
    }
}
