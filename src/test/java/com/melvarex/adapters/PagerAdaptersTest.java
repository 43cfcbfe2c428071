/*
 * Builds an activity holding a banner pager and an applications pager, both backed by adapters
 * over shared static lists. It recreates the activity, then clicks the first page of each pager.
 * The test passes only if the new activity's listeners receive the very objects from those lists,
 * so pages restored after recreation must report through the adapters made in the new onCreate.
 */
package com.melvarex.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.BannerEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PagerAdaptersTest {

    /**
     * These lists are static so the recreated activity, a new instance, builds its adapters over
     * the same item objects. Nothing clears them between tests.
     */
    static final List<BannerEntry.BannerImage> IMAGES = new ArrayList<>();
    static final List<AssociatedApplication> APPLICATIONS = new ArrayList<>();

    /** A banner pager and an applications pager, built again at each creation as the Home tab builds them. */
    public static class PagersActivity extends FragmentActivity {
        final List<Object> clicked = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ViewPager bannerPager = new ViewPager(this);
            // Each pager gets its own id. Pages kept by the fragment manager are restored after
            // recreation into the container with the id they were added under.
            bannerPager.setId(R.id.pager);
            BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(getSupportFragmentManager());
            bannerPagerAdapter.setImagesList(IMAGES);
            // The listener records whatever object the adapter hands it, so the test can compare
            // identities later.
            bannerPagerAdapter.setBannerImageClickListener(clicked::add);
            bannerPager.setAdapter(bannerPagerAdapter);
            ViewPager applicationsPager = new ViewPager(this);
            applicationsPager.setId(R.id.view_pager);
            ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(getSupportFragmentManager());
            applicationsPagerAdapter.setAssociatedApplicationsList(APPLICATIONS);
            applicationsPagerAdapter.setAssociatedApplicationClickListener(clicked::add);
            applicationsPager.setAdapter(applicationsPagerAdapter);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Fixed sizes give the pagers room to lay out, so they create their pages.
            layout.addView(bannerPager, new LinearLayout.LayoutParams(400, 200));
            layout.addView(applicationsPager, new LinearLayout.LayoutParams(400, 200));
            setContentView(layout);
        }
    }

    @Test
    public void pagesRestoredAfterARecreationShowAndReportTheirItem() throws Exception {
        for (String url : Arrays.asList("https://server.example/b1.png", "https://server.example/b2.png")) {
            BannerEntry.BannerImage image = new BannerEntry.BannerImage();
            image.fillObjectFromJSON(new JSONObject().put("backgroundImageUrl", url));
            IMAGES.add(image);
            AssociatedApplication application = new AssociatedApplication();
            application.label = url;
            APPLICATIONS.add(application);
        }
        // An adapter given no image list has zero pages.
        assertEquals(0, new BannerPagerAdapter(null).getCount());

        ActivityController<PagersActivity> controller = Robolectric.buildActivity(PagersActivity.class).setup();
        // Idling runs pending fragment transactions so the pages are attached before recreation.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys this instance and builds a new one through onCreate with the saved
        // state, so restored pages meet freshly set adapters and listeners.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // After recreate, the controller hands back the new instance, whose clicked list starts
        // empty.
        PagersActivity activity = controller.get();
        ViewPager bannerPager = activity.findViewById(R.id.pager);
        ViewPager applicationsPager = activity.findViewById(R.id.view_pager);
        // The first child of each pager is the page at position 0, so the click should report item
        // 0.
        bannerPager.getChildAt(0).performClick();
        applicationsPager.getChildAt(0).performClick();
        assertEquals(2, activity.clicked.size());
        // assertSame requires the same object, not just an equal one, and the order follows the
        // two clicks above.
        assertSame(IMAGES.get(0), activity.clicked.get(0));
        assertSame(APPLICATIONS.get(0), activity.clicked.get(1));
    }
}
