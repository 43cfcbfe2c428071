/*
 * Exercises ReaderActivity end to end under Robolectric: each test lays an issue on disk with
 * downloadedIssue, then read runs ReadIssueAction and builds the reader from the intent it
 * started, and the test drives pages, menus, dialogs and the activities the reader starts.
 * Singletons that outlive a test (PreviewManager, the preview flag of ReadIssueAction,
 * InterstitialManager, EventBus) are reset or registered in setUp, and each reader read opens is
 * tracked so tearDown can destroy it. The test also subscribes to EventBus to collect the content
 * ids of PurchaseIssueEvent posts. Time is driven by idling the paused main looper for set spans,
 * with short real sleeps while waiting on results the looper alone does not deliver.
 */
package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.PreviewMode;
import com.melvarex.viewer.controller.ReaderViewController;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.reader.ad.InterstitialManager;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The reader's jobs, from an issue laid on disk as its download leaves it, opened by ReadIssueAction
 * as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * The shared data singleton: downloadedIssue adds each issue to it, ReadIssueAction is built
     * on it, and read polls it for the activity it started.
     */
    private GenericMagDataHolder app;

    @Before
    public void setUp() throws Exception {
        app = GenericMagDataHolder.getSharedInstance();
        // A static setting, assigned before every test so each starts from the same preview mode.
        AppParameters.PREVIEW_MODE = PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY;
        // The singletons outlive a test; each test starts them with its own application.
        for (String[] field : new String[][]{{"com.melvarex.helpers.PreviewManager", "previewManager"}, {"com.melvarex.actions.ReadIssueAction", "previewsLoaded"}}) {
            // Each pair names a class and its static field; a boolean field is reset to false, any
            // other to null.
            Field staticField = Class.forName(field[0]).getDeclaredField(field[1]);
            staticField.setAccessible(true);
            staticField.set(null, staticField.getType() == boolean.class ? (Object) false : null);
        }
        // The interstitial manager is a singleton as well; documentClosed is called on it before
        // each test, as at the end of a reading.
        InterstitialManager.getInstance().documentClosed();
        // tearDown unregisters this instance, so only the current test's instance receives
        // purchase events.
        EventBus.getDefault().register(this);
    }

    /** Readers a test opened: closed after it, so no frame of theirs runs in the next test. */
    private final List<ActivityController<ReaderActivity>> readers = new ArrayList<>();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (ActivityController<ReaderActivity> reader : readers) {
            // Readers a test already destroyed itself, as the preview and enrichment tests do, are
            // skipped.
            if (!reader.get().isDestroyed()) reader.pause().stop().destroy();
        }
    }

    /**
     * Content ids of the purchase requests posted during the test, in order; the preview test
     * expects exactly one.
     */
    private final List<String> purchasesAsked = new ArrayList<>();

    @Subscribe
    public void onPurchaseIssueEvent(PurchaseIssueEvent event) {
        purchasesAsked.add(event.getContentId());
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis, running each task that falls due in
        // that span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A slow drag from right to left over most of the view's width. */
    private static void swipeToNextPage(View view) {
        long time = SystemClock.uptimeMillis();
        // Starts at 90% of the width and moves 8% per step, so after ten steps the finger is at
        // 10%: with a width of 1000 it goes from x 900 to 100 over 1100 ms.
        float y = view.getHeight() / 2f, x = view.getWidth() * 0.9f, step = view.getWidth() * 0.08f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x - 10 * step, y, 0));
        // A second of looper time lets the page turn settle before the caller reads the index.
        idle(1000);
    }

    private static View dialogView(ReaderActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag as its message when no dialog with that tag is shown.
        assertNotNull(tag, dialog);
        return dialog.requireView();
    }

    /** A downloaded issue: its JSON as the server gives it, and its PDF (3 pages) in its folder. */
    private Issue downloadedIssue(String contentId, String extraJson) throws Exception {
        // extraJson gives the per-test fields such as productType or readerAd; the fixed fields
        // are put on top and replace any of the same name.
        JSONObject json = new JSONObject(extraJson).put("contentId", contentId).put("name", "Numéro " + contentId)
                .put("pdfFileSize", 1101).put("documentURL", "http://127.0.0.1/files/" + contentId + ".pdf")
                .put("pdfDecryptionKey", "key-" + contentId);
        Issue issue = new Issue();
        issue.fillObjectFromJSON(json);
        // The PDF goes where the Issue says it is stored, under the name in pdfName, as a finished
        // download leaves it.
        File folder = new File(issue.getLocalStoragePath());
        folder.mkdirs();
        Files.copy(new File("stubs/server/data/issues/sample.pdf").toPath(), new File(folder, issue.pdfName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.addIssue(issue);
        return issue;
    }

    private static void write(File file, String text) throws Exception {
        // Missing parent folders are made first, so nested paths such as
        // enrichment/published_v1.json can be written into a fresh issue folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the issue as the app does, and starts the reader with the intent ReadIssueAction sent. */
    private ActivityController<ReaderActivity> read(Issue issue, Bundle readerParams) throws Exception {
        // ReadIssueAction does not hand back the intent; it starts the reader through the
        // application, so the loop polls the app's started activities.
        new ReadIssueAction(app).execute(issue, readerParams);
        Intent intent = null;
        // Up to 100 tries, draining the looper and sleeping 20 ms between them, about two seconds
        // before assertNotNull fails.
        for (int i = 0; i < 100 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) Thread.sleep(20);
        }
        assertNotNull(intent);
        // Recorded so tearDown destroys the reader if the test does not.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        readers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static ReaderViewController pages(ReaderActivity activity) {
        // The page view is the fragment in reader_fragment_layout; every test reads the current
        // page through it.
        return (ReaderViewController) activity.getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
    }

    @Test
    public void opensTheIssueAtTheStartPageGiven() throws Exception {
        Bundle params = new Bundle();
        // The index that comes back equals START_PAGE, and the swipe test starts at 0, so 2 is the
        // third and last page of the sample.
        params.putInt("START_PAGE", 2);
        ReaderActivity activity = read(downloadedIssue("2001", "{\"productType\": \"free\"}"), params).get();

        assertEquals(2, pages(activity).getCurrentPageIndex());
        // Fully qualified so that the viewer's ReaderDataHolder is checked, not the readerpdfproto
        // one imported in MuPDFActivityTest.
        assertEquals(3, com.melvarex.viewer.controller.ReaderDataHolder.getReaderDataHolder().getDocumentPagesCount());
    }

    @Test
    public void swipeTurnsThePageAndThePreviousPageButtonGoesBack() throws Exception {
        ReaderActivity activity = read(downloadedIssue("2002", "{\"productType\": \"free\"}"), null).get();
        View documentView = pages(activity).requireView();
        assertEquals(0, pages(activity).getCurrentPageIndex());

        // Two swipes from index 0 reach 2, the last page; the previous-page button then steps back
        // to 1.
        swipeToNextPage(documentView);
        swipeToNextPage(documentView);
        assertEquals(2, pages(activity).getCurrentPageIndex());

        View previousPageButton = activity.findViewById(R.id.previous_page_button);
        assertEquals(View.VISIBLE, previousPageButton.getVisibility());
        previousPageButton.performClick();
        assertEquals(1, pages(activity).getCurrentPageIndex());
    }

    @Test
    public void pagedSearchOpensItsFirstPageAndHighlightsThePageShown() throws Exception {
        Bundle params = new Bundle();
        params.putStringArrayList("PAGED_SEARCH_KEYWORDS", new ArrayList<>(Collections.singletonList("mémoire")));
        // Lookup pages 2 and 3 while the reader opens on index 1: these page numbers count from
        // one and the index from zero.
        params.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", new ArrayList<>(java.util.Arrays.asList(2, 3)));
        ReaderActivity activity = read(downloadedIssue("2011", "{\"productType\": \"free\"}"), params).get();
        ReaderSearchView searchView = activity.findViewById(R.id.reader_search_view);
        ViewGroup results = searchView.getResultsLayout();

        assertEquals(1, pages(activity).getCurrentPageIndex());
        assertTrue(searchView.isSearchShown());
        // One result row per lookup page; the first is selected because its page is the one shown.
        assertEquals(2, results.getChildCount());
        assertTrue(results.getChildAt(0).isSelected());

        // The second row is page 3, index 2, and the selection moves from row 0 to that row.
        results.getChildAt(1).performClick();
        assertEquals(2, pages(activity).getCurrentPageIndex());
        assertTrue(searchView.getResultsLayout().getChildAt(1).isSelected());
        assertFalse(searchView.getResultsLayout().getChildAt(0).isSelected());
    }

    @Test
    public void railwayOfTheMenuOpensThePageTapped() throws Exception {
        ReaderActivity activity = read(downloadedIssue("2003", "{\"productType\": \"free\"}"), null).get();
        // The railway is reached through the menu dialog's button; the idles give each dialog time
        // to show.
        activity.findViewById(R.id.menu_button).performClick();
        idle(100);
        dialogView(activity, "reader_menu_fragment").findViewById(R.id.menu_railway_button).performClick();
        idle(600);

        RecyclerView strip = dialogView(activity, "reader_railway_fragment").findViewById(R.id.recycler_view);
        assertEquals(3, strip.getAdapter().getItemCount());
        // Scrolling brings position 2 into view so its view holder exists; the tap is a down and
        // an up 50 ms apart at the thumbnail's centre.
        strip.scrollToPosition(2);
        idle(100);
        View thirdPage = strip.findViewHolderForAdapterPosition(2).itemView;
        long time = SystemClock.uptimeMillis();
        float x = thirdPage.getLeft() + thirdPage.getWidth() / 2f, y = thirdPage.getTop() + thirdPage.getHeight() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(600);

        assertEquals(2, pages(activity).getCurrentPageIndex());
        // Choosing a page also dismisses the railway dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("reader_railway_fragment"));
    }

    @Test
    public void railwaySliderStandsAtThePageShown() throws Exception {
        Bundle params = new Bundle();
        params.putInt("START_PAGE", 2);
        ReaderActivity activity = read(downloadedIssue("2013", "{\"productType\": \"free\"}"), params).get();
        // Shown directly, without the menu, while the reader stands on index 2; the slider carries
        // that same zero-based index.
        RailwayFragment.newInstance().show(activity.getSupportFragmentManager(), "reader_railway_fragment");
        idle(600);

        com.google.android.material.slider.Slider slider = dialogView(activity, "reader_railway_fragment").findViewById(R.id.pages_slider);
        assertEquals(2f, slider.getValue(), 0f);
    }

    @Test
    public void railwayOfAOnePageIssueShowsItsPage() throws Exception {
        Issue issue = downloadedIssue("2012", "{\"productType\": \"free\"}");
        // The three-page sample that downloadedIssue laid down is replaced with a one-page PDF
        // built with PdfBox.
        try (com.tom_roush.pdfbox.pdmodel.PDDocument onePage = new com.tom_roush.pdfbox.pdmodel.PDDocument()) {
            onePage.addPage(new com.tom_roush.pdfbox.pdmodel.PDPage());
            onePage.save(new File(issue.getLocalStoragePath(), issue.pdfName));
        }
        ReaderActivity activity = read(issue, null).get();
        RailwayFragment.newInstance().show(activity.getSupportFragmentManager(), "reader_railway_fragment");
        idle(600);
        View railway = dialogView(activity, "reader_railway_fragment");
        // Drawing the dialog into a bitmap of its own size runs the strip's drawing code, not only
        // its layout, for a one-page issue.
        railway.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(railway.getWidth(), railway.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));

        assertEquals(1, ((RecyclerView) railway.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void previewRunsOutAcrossOpensThenBuyAsksThePurchase() throws Exception {
        // A paid issue with a 4 s preview: 2.5 s in the first reader plus 2.5 s in the second
        // makes 5 s, past the limit, while neither open reaches it alone.
        Issue issue = downloadedIssue("2004", "{\"productType\": \"non-consumable\", \"productId\": \"p2004\", \"previewDurationInSeconds\": 4}");
        ActivityController<ReaderActivity> first = read(issue, null);
        idle(2500);
        first.pause().stop().destroy();
        idle(100);

        ActivityController<ReaderActivity> second = read(issue, null);
        assertNull(second.get().getSupportFragmentManager().findFragmentByTag("buy_popup_fragment"));
        idle(2500);
        // 2.5 s in this reader alone is under 4 s, so the popup shows only because the first
        // reader's time was carried over.
        assertNotNull(dialogView(second.get(), "buy_popup_fragment"));
        // Recreated (a configuration change other than rotation, which the popup pins): one popup, and it still buys.
        second.recreate();
        idle(500);
        // Counted by class, since a second popup under another tag would pass a lookup by tag.
        assertEquals(1, second.get().getSupportFragmentManager().getFragments().stream().filter(BuyIssuePopup.class::isInstance).count());
        View buyButton = dialogView(second.get(), "buy_popup_fragment").findViewById(R.id.buy_issue_button);
        // Buying posts a PurchaseIssueEvent, caught by onPurchaseIssueEvent, and finishes the
        // reader.
        buyButton.performClick();
        idle(100);

        assertEquals(Collections.singletonList("2004"), purchasesAsked);
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void reflowButtonOpensTheArticleOfThePage() throws Exception {
        // The reflow fields are given, and the files the reflow download would leave are copied in
        // from the stub server's data.
        Issue issue = downloadedIssue("2005", "{\"productType\": \"free\", \"reflowFileSize\": 10, \"reflowURL\": \"http://127.0.0.1/reflow.zip\"}");
        File reflow = new File(issue.getLocalStoragePath(), "reflow");
        for (String name : new String[]{"reflow.json", "html/a1.html", "html/a2.html"}) {
            Files.createDirectories(new File(reflow, name).getParentFile().toPath());
            Files.copy(new File("stubs/server/data/reflow/1003", name).toPath(), new File(reflow, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ActivityController<ReaderActivity> reader = read(issue, null);
        Thread.sleep(200);
        pages(reader.get()).goToPage(2);
        idle(500);
        View reflowButton = reader.get().findViewById(R.id.reflow_button);
        assertEquals(View.VISIBLE, reflowButton.getVisibility());
        reflowButton.performClick();

        Intent reflowIntent = shadowOf(reader.get()).getNextStartedActivity();
        // The reflow activity gets the page shown, index 2, and opens its pager on article 1.
        assertEquals(2, reflowIntent.getIntExtra("CURRENT_PAGE", -1));
        ReflowActivity reflowActivity = Robolectric.buildActivity(ReflowActivity.class, reflowIntent).setup().get();
        idle(500);
        ViewPager2 articles = reflowActivity.findViewById(R.id.articles_pager);
        assertEquals(1, articles.getCurrentItem());
        WebView articleText = null;
        // The article loads its HTML later: up to 50 rounds of a 20 ms sleep and 50 ms of looper
        // time, until the WebView exists and has had data loaded.
        for (int i = 0; i < 50 && (articleText == null || shadowOf(articleText).getLastLoadDataWithBaseURL() == null); i++) {
            Thread.sleep(20);
            idle(50);
            articleText = reflowActivity.getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.reflow_web_view);
        }
        assertTrue(shadowOf(articleText).getLastLoadDataWithBaseURL().data.contains("La joie"));
        // No audio for the article: the device's speech reads it.
        ((View) articleText.getParent()).findViewById(R.id.read_text_button).performClick();
        org.robolectric.shadows.ShadowTextToSpeech speech = shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test calls the registered OnInitListener with SUCCESS itself, then checks the text
        // handed to the engine.
        speech.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS); // the device's engine is ready
        assertTrue(String.join(" ", speech.getSpokenTextList()).contains("joie"));
        // The page goes back to the reader in the reflow activity's result as LAST_SELECTED_PAGE.
        assertEquals(2, shadowOf(reflowActivity).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));
    }

    @Test
    public void htmlEnrichmentOpensFullScreen() throws Exception {
        Issue issue = downloadedIssue("2006", "{\"productType\": \"free\"}");
        // One WEB enrichment on page 1, with a zone in fractions of the page and a local source,
        // quiz.html; it shows in getEnrichmentLayout(0), the layout of index 0.
        write(new File(issue.getLocalStoragePath(), "enrichment/published_v1.json"), "{\"pages\": [{\"page\": 1, \"enrichments\": [{\"id\": \"e1\", \"type\": \"WEB\","
                + " \"zone\": {\"x\": 0.1, \"y\": 0.1, \"width\": 0.5, \"height\": 0.3}, \"properties\": {\"source\": \"quiz.html\", \"sourceType\": \"LOCAL\"}}]}]}");
        ReaderActivity activity = read(issue, null).get();
        ViewGroup htmlView = (ViewGroup) ((DocumentReaderView) pages(activity).requireView()).getEnrichmentLayout(0).getChildAt(0);
        // Child 1 of the enrichment's view is the control that opens it full screen, with a URL
        // into the issue's enrichment folder.
        htmlView.getChildAt(1).performClick();

        Intent fullScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenHTMLActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertTrue(fullScreen.getStringExtra("url_link_key").endsWith("2006/enrichment/quiz.html"));
    }

    @Test
    public void interstitialOfThePageOpensItsLink() throws Exception {
        // The ad listed for page 2 shows when the reader reaches index 1, and not on index 0, so
        // ad pages count from one.
        Issue issue = downloadedIssue("2007", "{\"productType\": \"free\", \"readerAd\": {\"contentAds\": [{\"page\": 2, \"ads\": [{\"id\": \"ad1\","
                + " \"name\": \"Promo\", \"url\": \"http://127.0.0.1/landing\", \"targetPage\": 1, \"skip\": 3}]}]}}");
        ReaderActivity activity = read(issue, null).get();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ReaderInterstitialFragment"));
        pages(activity).goToPage(1);
        idle(500);

        ViewGroup interstitial = (ViewGroup) dialogView(activity, "ReaderInterstitialFragment");
        Thread.sleep(500);
        idle(100);
        // No image URL: the target page's thumbnail shows.
        assertNotNull(((android.widget.ImageView) interstitial.getChildAt(0)).getDrawable());
        // Tapping the ad's image opens its url with ACTION_VIEW.
        interstitial.getChildAt(0).performClick();
        idle(100);

        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/landing", link.getDataString());
    }

    @Test
    public void issueReadAfterAClosedOneStillTagsItsEnrichments() throws Exception {
        ActivityController<ReaderActivity> first = read(downloadedIssue("2014", "{\"productType\": \"free\"}"), null);
        // The first reader is closed with back and destroyed before the second opens; the second
        // must still find the events manager registered on EventBus.
        first.get().onBackPressed();
        first.pause().stop().destroy();

        read(downloadedIssue("2015", "{\"productType\": \"free\"}"), null);
        assertTrue(EventBus.getDefault().isRegistered(ReaderEventsManager.getReaderEventsManager()));
    }

    @Test
    public void forcedReflowOpensOnceNotAgainAfterRecreation() throws Exception {
        Issue issue = downloadedIssue("2008", "{\"productType\": \"free\"}");
        Bundle params = new Bundle();
        params.putBoolean("REFLOW_FORCED_OPEN", true);
        ActivityController<ReaderActivity> reader = read(issue, params);
        // REFLOW_FORCED_OPEN makes the reader start the reflow activity on opening; after recreate
        // no second start is recorded, so the flag acts once.
        assertEquals(ReflowActivity.class.getName(), shadowOf(reader.get()).getNextStartedActivity().getComponent().getClassName());

        reader.recreate();
        idle(100);
        assertNull(shadowOf(reader.get()).getNextStartedActivity());
    }

    @Test
    public void railwayOfARightToLeftIssueMarksThePageRead() throws Exception {
        ReaderActivity activity = read(downloadedIssue("2010", "{\"productType\": \"free\", \"readingDirection\": \"RL\"}"), null).get();
        // Right to left, the reader opens on the cover (real index 0), shown last in the strip.
        assertEquals(Collections.singletonList(0), pages(activity).getCurrentPageIndexList());
        RailwayFragment.newInstance().show(activity.getSupportFragmentManager(), "reader_railway_fragment");
        idle(600);
        RecyclerView strip = dialogView(activity, "reader_railway_fragment").findViewById(R.id.recycler_view);
        // Right to left, strip position 0 holds the last page and position 2 the cover, which is
        // the page shown, so only position 2 has its indicator visible.
        strip.scrollToPosition(0);
        idle(100);
        assertEquals(View.GONE, strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selection_indicator_view).getVisibility());
        strip.scrollToPosition(2);
        idle(100);
        assertEquals(View.VISIBLE, strip.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.selection_indicator_view).getVisibility());
    }
}
