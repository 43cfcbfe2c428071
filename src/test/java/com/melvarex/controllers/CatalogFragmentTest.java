/*
 * Robolectric tests of CatalogFragment shown as the child of a FullscreenFragment dialog. The
 * first test starts the app's data loading against a StubServer, which is started once for the
 * class and passed on as the server URL system property. It then waits until GenericMagDataHolder
 * reports startup completed. The second test registers a catalog entry by hand and loads nothing.
 * Both read results through modules, the simple class names of the visible modules in
 * content_view, and through the fullscreen toolbar's menu.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.AppHost;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.CatalogEntry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogFragmentTest {

    private static StubServer server;
    /**
     * Counts DataLoadedEvents received while this test is registered on the default EventBus; it
     * registers only after startup, so startup's own events are not counted.
     */
    private int dataLoadedEvents;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
        System.setProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Subscribe
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        dataLoadedEvents++;
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Runs the main looper every 50 ms of wall time until millis have passed, which gives
        // background loading real time. It runs only tasks already due and never advances the fake
        // clock.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private FragmentActivity startAppWithData() throws Exception {
        // These steps all happen before the wait loop, which ends early only once the data holder
        // reports startup completed.
        AppHost.bindServices();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(new WorkerFragment(), "worker").add(new DownloadManager(), "download_fragment").commitNow();
        // Up to 1000 rounds of 50 ms, about 50 s, after which the activity is returned whether
        // startup finished or not.
        for (int i = 0; i < 1000 && !GenericMagDataHolder.getSharedInstance().isAppStartupCompleted(); i++) {
            idleFor(50);
        }
        return activity;
    }

    private static CatalogFragment showCatalog(FragmentActivity activity, String identifier) {
        CatalogFragment catalogFragment = CatalogFragment.newInstance(identifier);
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        // The idle after show runs the pending fragment transactions, so the catalog's view exists
        // before modules reads it.
        fullscreenFragment.setChildFragment(catalogFragment, "Catalogue");
        fullscreenFragment.show(activity.getSupportFragmentManager(), "catalog_fragment");
        shadowOf(Looper.getMainLooper()).idle();
        return catalogFragment;
    }

    private static List<String> modules(CatalogFragment catalogFragment) {
        ViewGroup content = catalogFragment.requireView().findViewById(R.id.content_view);
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View module = content.getChildAt(i);
            // Spacers and hidden modules are left out, so a module hidden by a filter drops from
            // the list even if its view remains.
            if (!(module instanceof Space) && module.getVisibility() == View.VISIBLE) {
                modules.add(module.getClass().getSimpleName());
            }
        }
        return modules;
    }

    @Test
    public void catalogShowsItsEntriesAsksForNothingItHoldsAndFiltersByTag() throws Exception {
        FragmentActivity activity = startAppWithData();
        EventBus.getDefault().register(this);
        // "catalog" is entry 11 of the feed's overview.
        CatalogFragment catalogFragment = showCatalog(activity, "catalog_11");
        // 1.5 s of wall time lets the catalog build; zero DataLoadedEvents means no further data
        // load was reported while it did.
        idleFor(1500);
        assertEquals(0, dataLoadedEvents);
        assertEquals(Arrays.asList("RubricPreviewView", "CategoryPreviewView", "ALaUneView", "RubricShortcutsView"), modules(catalogFragment));
        // The toolbar belongs to the parent fullscreen fragment's view, not to the catalog's view.
        Toolbar toolbar = ((View) catalogFragment.requireParentFragment().requireView()).findViewById(R.id.fullscreen_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.filter_menu_item));

        // Filtering on tag t2 keeps two modules and leaves the toolbar menu with a single item.
        catalogFragment.onTagsSelected(new ArrayList<>(Collections.singletonList("t2")));
        idleFor(200);
        assertEquals(Arrays.asList("RubricPreviewView", "CategoryPreviewView"), modules(catalogFragment));
        assertEquals(1, toolbar.getMenu().size());

        // Only an issue of another rubric has t3: no module is left, the "no issue" text shows.
        catalogFragment.onTagsSelected(new ArrayList<>(Collections.singletonList("t3")));
        idleFor(200);
        assertEquals(Collections.emptyList(), modules(catalogFragment));
        View root = catalogFragment.requireView();
        // The root is measured and laid out at 720 by 1280 px, and the global-layout listeners are
        // fired by hand before the no-issue text is checked.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_no_issue).getVisibility());
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void emptyCatalogShowsNoModuleAndStopsItsProgress() {
        // No startup runs here; the catalog is shown for the entry registered below, whose single
        // listed entry yields no module, and the progress bar must still end up hidden.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CatalogEntry catalogEntry = new CatalogEntry();
        catalogEntry.identifier = "catalog_0";
        catalogEntry.entriesOrder = Collections.singletonList("unknown");
        GenericMagDataHolder.getSharedInstance().addOverviewEntry(catalogEntry);

        CatalogFragment catalogFragment = showCatalog(activity, "catalog_0");
        assertEquals(Collections.emptyList(), modules(catalogFragment));
        assertEquals(View.GONE, catalogFragment.requireView().findViewById(R.id.general_progress_bar).getVisibility());
    }
}
