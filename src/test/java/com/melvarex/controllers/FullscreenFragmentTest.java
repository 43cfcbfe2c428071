/*
 * Checks a full-screen dialog fragment that hosts a child fragment under a toolbar title. After
 * show and a main-looper idle, the child must be parented to it and the toolbar must carry the
 * title given with setChildFragment. Toolbar buttons are keyed by menu id, so a second add with
 * the same id still leaves one item. dismiss must then remove the fragment from the manager.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melvarex.cerveaupsycho.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenFragmentTest {

    @Test
    public void holdsItsChildUnderItsTitleReplacesButtonsByIdAndCloses() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment child = new Fragment();
        FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
        fullscreenFragment.setChildFragment(child, "Catalogue");
        // show commits asynchronously, so the main looper is idled next to run the transaction and
        // create the view and child before the checks.
        fullscreenFragment.show(activity.getSupportFragmentManager(), "catalog_fragment");
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(fullscreenFragment, child.getParentFragment());
        Toolbar toolbar = fullscreenFragment.requireView().findViewById(R.id.fullscreen_toolbar);
        assertEquals("Catalogue", toolbar.getTitle());
        fullscreenFragment.addToolbarButton(R.id.filter_menu_item, R.drawable.ic_filter, "", item -> true);
        // This uses the same id as the line above, this time with a colour, and the menu must
        // still hold a single item.
        fullscreenFragment.addToolbarButton(R.id.filter_menu_item, R.drawable.ic_filter, "#336699", item -> true);
        assertEquals(1, toolbar.getMenu().size());

        fullscreenFragment.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("catalog_fragment"));
    }
}
