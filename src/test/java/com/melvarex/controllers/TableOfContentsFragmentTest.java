/*
 * Checks the table of contents screen, which fetches an issue's summary JSON from a stub server
 * and keeps a stored copy. show registers an issue whose summary URL points at the server, adds
 * the fragment and waits for the progress bar to go. The tests cover the listed rows, one row
 * rebound with and without a title, and the offline view. They also check that a shorter id does
 * not pick up another issue's stored file and that a reload swaps the list only on the main
 * thread.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsItemView.IssueTableContentsItemViewAdapter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsFragmentTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private View show(String contentId) throws Exception {
        Issue issue = new Issue();
        // summaryFileTime joins contentId in the stored file's name, as the check on
        // 1001_1704412800.conts shows below.
        issue.fillObjectFromJSON(new JSONObject().put("contentId", contentId).put("summaryFileSize", 100)
                .put("summaryFileTime", 1704412800).put("summaryURL", server.baseUrl() + "files/" + contentId + "/summary.json"));
        // The issue goes into the shared data holder before the fragment is created, since the
        // fragment is given only its contentId.
        GenericMagDataHolder.getSharedInstance().addIssue(issue);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TableOfContentsFragment.newInstance(contentId)).commitNow();
        View view = activity.findViewById(R.id.recycler_view).getRootView();
        // Waits at most 200 rounds. The sleep lets the background fetch go on, and idleFor runs
        // what it posts to the main looper, until the progress bar stops being visible.
        for (int i = 0; i < 200 && view.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return view;
    }

    @Test
    public void themesAndArticlesAreListed() throws Exception {
        View view = show("1001");

        RecyclerView list = view.findViewById(R.id.recycler_view);
        // Five rows hold themes and articles in one list: row 0 is a theme and row 1 is an
        // article.
        assertEquals(5, list.getAdapter().getItemCount());
        // The RecyclerView creates its child views only on layout, so it is measured and laid out
        // at 720 by 1280 before getChildAt is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertEquals("Dossier", ((TextView) list.getChildAt(0).findViewById(R.id.theme_text_view)).getText().toString());
        assertEquals("Pourquoi dormons-nous ?", ((TextView) list.getChildAt(1).findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void aRecycledRowWithoutTitleKeepsItsDescriptionInside() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        IssueTableContentsItemView row = (IssueTableContentsItemView) LayoutInflater.from(activity).inflate(R.layout.issue_table_contents_item_layout, null);
        // The same row is filled first with a title and then with an empty one, as when a recycled
        // row is rebound.
        for (String title : new String[] {"Pourquoi dormons-nous ?", ""}) {
            IssueTableContentsItemViewAdapter entry = new IssueTableContentsItemViewAdapter();
            entry.title = title;
            entry.description = "Ce que fait le cerveau pendant la nuit.";
            row.fillViewWithData(entry);
            row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, 720, row.getMeasuredHeight());
        }
        // After the second fill, the description must still end within the row's height.
        assertTrue(row.findViewById(R.id.description_text_view).getBottom() <= row.getMeasuredHeight());
    }

    @Test
    public void offlineMessageWhenTheServerIsDown() throws Exception {
        server.setDown(true);
        try {
            View view = show("1002");
            assertEquals(View.VISIBLE, view.findViewById(R.id.offline_view).getVisibility());
        } finally {
            // Restored in finally so that a failed assert still leaves the shared server up for
            // the other tests.
            server.setDown(false);
        }
    }

    @Test
    public void anIssueWhoseIdStartsAnotherIssuesIdDoesNotTakeItsStoredFile() throws Exception {
        show("1001");
        // 100 is a prefix of 1001, whose file show has just stored, and 100 must still come up
        // offline instead of with 1001's contents.
        View view = show("100");
        assertEquals(View.VISIBLE, view.findViewById(R.id.offline_view).getVisibility());
        assertTrue(new File(AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH, "1001_1704412800.conts").exists());
    }

    @Test
    public void aReloadReplacesTheListOnTheMainThreadOnly() throws Exception {
        show("1001");
        IssueTableContentsHelper helper = IssueTableContentsHelper.getIssueTableContentsHelper();
        List<IssueTableOfContentsTheme> shown = new ArrayList<>(helper.getIssueTableOfContentsThemeList());
        List<String> loaded = new ArrayList<>();
        helper.loadTableOfContentsForContentId("1001", loaded::add);
        // The stored file is read off the main thread meanwhile.
        Thread.sleep(500);
        // The main looper has not been idled yet, so the helper must still return the old list
        // even though the read has had time to end.
        assertEquals(shown, helper.getIssueTableOfContentsThemeList());
        for (int i = 0; i < 200 && loaded.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(shown.size(), helper.getIssueTableOfContentsThemeList().size());
        // The same number of themes with a fresh first object shows that the list was replaced,
        // not kept.
        assertNotSame(shown.get(0), helper.getIssueTableOfContentsThemeList().get(0));
    }
}
