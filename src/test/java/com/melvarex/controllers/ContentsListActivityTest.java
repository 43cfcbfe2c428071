/*
 * Robolectric test that starts the main screen through AppHost, taps the see-more link of the
 * first rubric preview and catches the ContentsListActivity intent that starts. It checks the
 * intent's container id, then replays the intent into a real ContentsListActivity and checks its
 * title and item count.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.AppHost;
import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.overview.RubricPreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentsListActivityTest {

    @Test
    public void seeMoreOnARubricPreviewListsTheRubricsIssues() throws Exception {
        MainActivity main = AppHost.launch(null).get();
        ViewGroup modules = main.findViewById(R.id.content_view);
        // content_view may not exist yet, so it is looked up again after each AppHost.run round,
        // for up to 1000 rounds, until it holds at least two modules.
        for (int i = 0; i < 1000 && (modules == null || modules.getChildCount() < 2); i++) {
            AppHost.run(10);
            modules = main.findViewById(R.id.content_view);
        }
        for (int i = 0; i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof RubricPreviewView) {
                modules.getChildAt(i).findViewById(R.id.see_more_text_view).performClick();
                break;
            }
        }
        // The caught intent is the one main started for ContentsListActivity; it must name rubric
        // r1 as the container.
        Intent intent = AppHost.started(main, ContentsListActivity.class);
        assertEquals("r1", intent.getStringExtra("containerId"));

        ContentsListActivity activity = Robolectric.buildActivity(ContentsListActivity.class, intent).setup().get();
        assertEquals("Le Magazine", activity.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.contents_recycler_view)).getAdapter().getItemCount());
    }
}
