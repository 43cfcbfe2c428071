package com.melvarex.cerveaupsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.AppHost;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.LandingScreenFragment;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.model.AppParameters;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        AppHost.startServer();
    }

    @After
    public void tearDown() {
        AppHost.server.setDown(false);
    }

    private MainActivity start(String action) throws Exception {
        controller = AppHost.launch(action);
        return controller.get();
    }

    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) AppHost.run(10);
        return condition.getAsBoolean();
    }

    private static Fragment shownTab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Test
    public void startLoadsTheFeedItsContainersAndIssuesThenShowsHome() throws Exception {
        MainActivity activity = start(null);
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        assertTrue(waitFor(holder::isAppStartupCompleted));
        assertEquals("Le Magazine", holder.getRubricById("r1").getRubricName());
        assertEquals("Les émotions", holder.getIssueByContentId("1003").issueName);
        assertTrue(shownTab(activity) instanceof OverviewFragment);
        assertTrue(AppHost.texts().contains("À la une"));

        // A second start reads the cached answers first, even with the server down.
        controller.pause().stop().destroy();
        AppHost.server.setDown(true);
        holder.clearIssueRubrics();
        start(null);
        assertEquals("Le Magazine", GenericMagDataHolder.getSharedInstance().getRubricById("r1").getRubricName());
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag"));
    }

    @Test
    public void firstStartWithTheServerDownAsksToRetry() throws Exception {
        AppHost.server.setDown(true);
        MainActivity activity = start(null);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag") != null));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag");

        AppHost.server.setDown(false);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> GenericMagDataHolder.getSharedInstance().isAppStartupCompleted()));
    }

    @Test
    public void refusedOrMalformedFeedWithoutCacheAsksToRetry() throws Exception {
        String[] answers = {"{\"status\":1,\"data\":{\"message\":\"refused\"}}", "{\"status\":0,\"data\":{\"params\":{}}}"};
        for (String answer : answers) {
            com.sun.net.httpserver.HttpServer feed = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            feed.createContext("/", exchange -> {
                byte[] body = answer.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            feed.start();
            System.setProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, "http://127.0.0.1:" + feed.getAddress().getPort() + "/api58/");
            try {
                controller = AppHost.start(null);
                MainActivity activity = controller.get();
                assertTrue(answer, waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("persistent_dialog_tag") != null));
                assertFalse(GenericMagDataHolder.getSharedInstance().isAppStartupCompleted());
                controller.pause().stop().destroy();
            } finally {
                feed.stop(0);
                AppHost.startServer();
            }
        }
    }

    @Test
    public void secondBackPressExits() throws Exception {
        MainActivity activity = start(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningRefreshesTheDataOnceTheRefreshPeriodIsOver() throws Exception {
        start(null);
        assertTrue(waitFor(() -> GenericMagDataHolder.getSharedInstance().isAppStartupCompleted()));
        android.content.SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        String lastCall = "fetchApplicationData.bin_last_call";
        long firstCall = prefs.getLong(lastCall, 0);

        controller.pause().stop().restart().start().resume();
        AppHost.run(300);
        assertEquals(firstCall, prefs.getLong(lastCall, 0));

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppParameters.REFRESH_DATA_FREQ_IN_SECONDS + 1));
        controller.restart().start().resume();
        assertTrue(waitFor(() -> prefs.getLong(lastCall, 0) > firstCall));
    }

    @Test
    public void launchActionRunsOnceTheOverviewIsLoaded() throws Exception {
        MainActivity activity = start("mozzo://open_issue_view?contentId=1001");
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> {
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(IssueDetailsActivity.class.getName())) started[0] = intent;
            }
            return started[0] != null;
        }));
        assertEquals("1001", started[0].getStringExtra("contentId"));
    }

    @Test
    public void landingScreenShowsOnceAfterTheData() throws Exception {
        MainActivity activity = start(null);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("landing_screen_fragment") != null));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("landing_screen_fragment") instanceof LandingScreenFragment);
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        MainActivity activity = start(null);
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        int[] items = {R.id.action_news, R.id.action_library, R.id.action_bookmarks, R.id.action_more, R.id.action_home};
        Class<?>[] screens = {RssFeedParentFragment.class, LibraryFragment.class, BookmarksParentFragment.class,
                PlusSectionFragment.class, OverviewFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            AppHost.run(50);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shownTab(activity)));
        }
    }
}
