/*
 * Tests ReaderInterstitialFragment and InterstitialData on a bare FragmentActivity, with the
 * singleton InterstitialManager reset by documentClosed before each test. showAd builds an ad from
 * a JSON object and shows it under the tag ad; the tests then read the live view back through the
 * manager's getCurrentInterstitialView, which has to follow the view across a recreation. Time
 * passes by idling the paused main looper, with real sleeps where an image loads from the local
 * server AppHost starts.
 */
package com.melvarex.reader.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.melvarex.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The reader's interstitial ad: its preloaded image, its countdown and progress across a recreation. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final InterstitialManager manager = InterstitialManager.getInstance();

    @Before
    public void setUp() {
        manager.documentClosed();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ActivityController<FragmentActivity> showAd(String json) throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ReaderInterstitialFragment.newInstance(new InterstitialData(new JSONObject(json))).show(host.get().getSupportFragmentManager(), "ad");
        return host;
    }

    @Test
    public void preloadedImageStaysWhenGlideFreesItsMemory() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The image comes from the local test server; preloadImage fetches it and the ad keeps it
        // as its cached image.
        InterstitialData ad = new InterstitialData(new JSONObject().put("imageUrl", AppHost.startServer().baseUrl() + "img/banner.png"));
        ad.preloadImage(context);
        // Waits up to 250 rounds of a 20 ms sleep plus 20 ms of looper time for the load to
        // finish.
        for (int i = 0; i < 250 && ad.getCachedImage() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertNotNull(ad.getCachedImage());
        Thread.sleep(200);
        idle(100);
        // As when other images fill Glide's caches before the ad shows: out of its memory cache, then out of its pool.
        Glide.get(context).clearMemory();
        idle(100);
        Glide.get(context).clearMemory();
        // The ad's bitmap must come through both clears unrecycled.
        assertFalse(ad.getCachedImage().isRecycled());
    }

    @Test
    public void countdownGoesOnAtItsPaceAfterRecreation() throws Exception {
        // skip 5 with 2.5 s before the recreation and 1 s after: 3.5 s in all leaves the countdown
        // at 2 with the close button (child 1) still hidden, where a restarted countdown would
        // read 4.
        ActivityController<FragmentActivity> host = showAd("{\"skip\": 5}");
        idle(2500);
        host.recreate();
        idle(1000);

        InterstitialView view = manager.getCurrentInterstitialView();
        assertEquals("2", ((TextView) view.getChildAt(2)).getText().toString());
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
    }

    @Test
    public void viewLeftByRecreationClosesNoLaterAd() throws Exception {
        // The first ad has a duration of 2 s; it is closed by hand after a recreation and a second
        // ad is shown.
        ActivityController<FragmentActivity> host = showAd("{\"duration\": 2}");
        idle(500);
        host.recreate();
        idle(100);
        manager.getCurrentInterstitialView().getChildAt(1).performClick(); // the close button
        idle(100);
        ReaderInterstitialFragment.newInstance(new InterstitialData(new JSONObject("{}"))).show(host.get().getSupportFragmentManager(), "next");
        idle(100);
        InterstitialView next = manager.getCurrentInterstitialView();
        assertNotNull(next);

        // Three seconds runs past the first ad's 2 s; the manager must still hold the second ad's
        // view, so nothing left from the first ad closed it.
        idle(3000);
        assertSame(next, manager.getCurrentInterstitialView());
    }
}
