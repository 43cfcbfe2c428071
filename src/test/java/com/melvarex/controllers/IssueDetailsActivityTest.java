/*
 * Drives the issue details screen opened through a deep link, for a free issue (1001) and a paid
 * one (1002). The free case clicks the main button and listens to download events on the bus. It
 * polls until the label turns to read, then uses the more-button menu for the contents and for
 * sharing. A layout test checks the header's bottom spacing, and the paid case checks the price
 * label and the extracts screen.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.AppHost;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsActivityTest {

    /**
     * Holds the labels collected by onEvent. onEvent reads button, so button must be assigned
     * before this object registers on the bus.
     */
    private final List<String> seen = new ArrayList<>();
    private TextView button;

    /** The main button's label at each download event, after the screen has taken it. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(IssueDownloadEvent event) {
        seen.add(button.getText().toString());
    }

    /**
     * Resolves the deep link through AppHost into the Intent for IssueDetailsActivity and builds
     * the screen through to resume with it. AppHost.run then gives the screen's loading time
     * before the activity is returned.
     */
    private static IssueDetailsActivity open(String contentId) throws Exception {
        Intent intent = AppHost.started(AppHost.launch("mozzo://open_issue_view?contentId=" + contentId).get(), IssueDetailsActivity.class);
        IssueDetailsActivity activity = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        AppHost.run(300);
        return activity;
    }

    @Test
    public void freeIssueDownloadsThenReadsAndOffersItsContentsAndSharing() throws Exception {
        IssueDetailsActivity activity = open("1001");
        assertEquals("Le sommeil", ((TextView) activity.findViewById(R.id.issue_title_text_view)).getText().toString());
        button = activity.findViewById(R.id.main_action_button);
        assertEquals(activity.getString(R.string.download), button.getText().toString());

        EventBus.getDefault().register(this);
        button.performClick();
        // Runs at most 100 rounds of AppHost.run(100) and stops as soon as the label reads read,
        // so a slow download fails the assert below instead of hanging.
        for (int i = 0; i < 100 && !button.getText().toString().equals(activity.getString(R.string.read)); i++) AppHost.run(100);
        EventBus.getDefault().unregister(this);
        assertEquals(activity.getString(R.string.read), button.getText().toString());
        // The cancel label must have shown at some event while the download ran, and the failure
        // message lists every label seen.
        assertTrue(seen.toString(), seen.contains(activity.getString(R.string.cancel)));

        activity.findViewById(R.id.more_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the more-button menu opens the table of contents, and item 1, used below,
        // starts a chooser for sharing.
        shadowOf(dialog.getListView()).performItemClick(0);
        AppHost.run(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("table_of_contents"));
        activity.findViewById(R.id.more_button).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void detailsHeaderEndsThirtyDpBelowItsLastButton() throws Exception {
        IssueDetailsActivity activity = open("1001");
        ViewGroup header = (ViewGroup) activity.findViewById(R.id.issue_title_text_view).getParent();
        int lastBottom = 0;
        for (int i = 0; i < header.getChildCount(); i++) {
            // Only visible children count, and lastBottom ends as the lowest bottom among them.
            if (header.getChildAt(i).getVisibility() == View.VISIBLE) lastBottom = Math.max(lastBottom, header.getChildAt(i).getBottom());
        }
        // For example, if convertDpToPx gives 30 px, a 400 px header needs its lowest visible
        // child to end at 370.
        assertEquals(header.getHeight() - Utils.convertDpToPx(activity, 30), lastBottom);
    }

    @Test
    public void paidIssueShowsItsPriceAndItsExtracts() throws Exception {
        IssueDetailsActivity activity = open("1002");
        // A paid issue's main button shows the purchase string filled with its price in place of
        // download.
        assertEquals(activity.getString(R.string.purchase, "4,99 €"), ((TextView) activity.findViewById(R.id.main_action_button)).getText().toString());
        activity.findViewById(R.id.preview_button).performClick();
        AppHost.run(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("extracts_fragment"));
    }
}
