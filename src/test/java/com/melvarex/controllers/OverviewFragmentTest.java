/*
 * Runs the home screen against a local stub server whose address reaches the app through a system
 * property set before the tests. The first test adds the worker, download manager and overview
 * fragments and waits for the data holder to report startup complete. It then checks the module
 * views in feed order and that tapping the first one opens the issue details for 1003. The second
 * test builds the associated applications view from code and checks that it inflated content
 * around its pager.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.AppHost;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RubricPreviewView;
import com.melvarex.views.overview.RubricShortcutsView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 takes any free port, and baseUrl gives the one bound.
        server = StubServer.start(0);
        // Set once for the class, before any test makes the data holder load its feed.
        System.setProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void homeShowsTheFeedModulesInOrderAndAnIssueTapOpensItsDetails() throws Exception {
        AppHost.bindServices();
        // A device has one; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(new WorkerFragment(), "worker")
                .add(new DownloadManager(), "download_fragment")
                .add(android.R.id.content, new OverviewFragment())
                .commitNow();
        // Waits at most 600 rounds of 50 ms, about 30 s. The main looper is idled each round so
        // that startup callbacks posted there can run.
        for (int i = 0; i < 600 && !GenericMagDataHolder.getSharedInstance().isAppStartupCompleted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A final idle runs any work posted by the last step of startup.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(R.id.content_view);
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View module = content.getChildAt(i);
            // Space children are gaps between modules and are left out of the list.
            if (!(module instanceof Space)) {
                modules.add(module.getClass().getSimpleName());
            }
        }
        // Feed order: une, r1, shortcuts, subscribe, highlight, c1, banner, apps, news, links,
        // presentation, catalog, sas (no module), r2.
        assertEquals(Arrays.asList(ALaUneView.class.getSimpleName(), RubricPreviewView.class.getSimpleName(),
                RubricShortcutsView.class.getSimpleName(), "MaterialCardView", "MaterialCardView",
                CategoryPreviewView.class.getSimpleName(), BannerView.class.getSimpleName(),
                AssociatedApplicationsView.class.getSimpleName(), "MaterialCardView", "MaterialCardView",
                "MaterialCardView", "MaterialCardView", RubricPreviewView.class.getSimpleName()), modules);

        // The first module is the ALaUneView, and its tap must start IssueDetailsActivity with
        // contentId 1003.
        content.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("IssueDetailsActivity"));
        assertEquals("1003", intent.getStringExtra("contentId"));
    }

    @Test
    public void associatedApplicationsViewBuiltAsALayoutInflatesItFillsAndMeasures() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Built with a null AttributeSet, as when the view is created in code rather than from
        // XML.
        AssociatedApplicationsView view = new AssociatedApplicationsView(activity, null);
        AssociatedApplicationsView.AssociatedApplicationsViewAdapter adapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        adapter.title = "Nos applications";
        adapter.dotsCount = 2;
        view.fillViewWithData(adapter);
        // The width is exactly 720 px and the height is left open, so the measured height is
        // whatever the children ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Being taller than its pager shows that more than the pager was inflated and measured.
        assertTrue(view.getMeasuredHeight() > view.getViewPager().getMeasuredHeight());
    }
}
