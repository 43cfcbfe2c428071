/*
 * Robolectric tests of the publisher subscription sign-in, opened through an app link launched by
 * AppHost. setUp resets the SecureDataHandler singleton, registers rubric r1 listing issue 1002
 * and parses that issue. It also subscribes to UnlockContentEvent on the default EventBus before
 * the screen opens; tearDown unsubscribes. One test walks a refused sign-in, an accepted one and a
 * sign-out. The other points the login URL at a local HttpServer whose answer lacks a required
 * key, then checks that the form can be used again.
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
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Publisher sign-in and sign-out, opened by its link, on the server stand-in's accounts; issue 1002 of rubric r1 follows. */
@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionFragmentTest {

    private View view;
    /**
     * Parsed in setUp and used only as the argument to isIssueOwned.
     */
    private Issue issue;
    /**
     * Counts UnlockContentEvents since setUp: a refused sign-in must leave it at 0, and an
     * accepted one must raise it to exactly 1.
     */
    private int unlockEvents;

    @Before
    public void setUp() throws Exception {
        Field field = SecureDataHandler.class.getDeclaredField("secureDataHandler");
        field.setAccessible(true);
        field.set(null, null);
        IssueRubric rubric = new IssueRubric("r1");
        rubric.fillObjectFromJSON(new JSONObject("{\"issues\":[\"1002\"]}"));
        GenericMagDataHolder.getSharedInstance().addIssueRubric(rubric);
        issue = new Issue();
        issue.fillObjectFromJSON(new JSONObject("{\"contentId\":\"1002\",\"publicationDate\":\"2024-02-05\",\"productId\":\"issue_1002\"}"));
        // Registered before the screen opens, so no unlock event posted after launch is missed.
        EventBus.getDefault().register(this);

        AppHost.launch("mozzo://open_editor_subscription_view");
        for (int i = 0; i < 1000 && AccessJobsTest.withText("Se connecter") == null; i++) AppHost.run(10);
        view = AccessJobsTest.withText("Se connecter").getRootView();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onUnlockContentEvent(UnlockContentEvent event) {
        unlockEvents++;
    }

    private void signIn(String login, String password) throws InterruptedException {
        ((EditText) view.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) view.findViewById(R.id.password_edit_text)).setText(password);
        view.findViewById(R.id.connect_button).performClick();
        // Up to 500 rounds of 20 ms, each running the main looper, while the progress bar stays
        // visible.
        for (int i = 0; i < 500 && view.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void wrongCredentialsAreRefusedWithTheServersMessageAndTheRightsFollowASignIn() throws Exception {
        signIn("abonne@example.org", "faux");
        // A refused sign-in shows a toast, grants no issue and posts no unlock event.
        assertEquals("Identifiant ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        assertEquals(0, unlockEvents);

        signIn("abonne@example.org", "abonne1");
        // The toast after an accepted sign-in comes from the editor_login_successfull string
        // resource.
        assertEquals(GenericMagDataHolder.getSharedInstance().getString(R.string.editor_login_successfull), ShadowToast.getTextOfLatestToast());
        assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
        assertEquals(1, unlockEvents);

        // Sign-out: the button now disconnects.
        view.findViewById(R.id.connect_button).performClick();
        assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned(issue));
    }

    @Test
    public void anAnswerMissingARequiredKeyEndsTheWaitAsAFailure() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port, which is read back through
        // getAddress; every path gets the same JSON body.
        HttpServer publisher = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        publisher.createContext("/", exchange -> {
            byte[] body = "{\"status\":0,\"data\":{\"alertMsg\":\"\",\"startDate\":\"2024-01-01\",\"sections\":[\"r1\"]}}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        publisher.start();
        // LOGIN_TO_EDITOR_URL is a mutable static, so its old value is kept and put back in
        // finally, and the server is stopped there too, even when an assertion fails.
        String loginUrl = AppParameters.LOGIN_TO_EDITOR_URL;
        AppParameters.LOGIN_TO_EDITOR_URL = "http://127.0.0.1:" + publisher.getAddress().getPort() + "/loginToEditor";
        try {
            // No endDate: the sign-in fails, and the form comes back.
            signIn("abonne@example.org", "abonne1");
            // A hidden progress bar and an enabled connect button show that the wait ended and the
            // form is ready for another try.
            assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());
            assertTrue(view.findViewById(R.id.connect_button).isEnabled());
        } finally {
            AppParameters.LOGIN_TO_EDITOR_URL = loginUrl;
            publisher.stop(0);
        }
    }
}
