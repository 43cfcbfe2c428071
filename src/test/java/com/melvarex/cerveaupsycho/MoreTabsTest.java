/*
 * Exercises features reached after MainActivity starts: search, the news, bookmarks and More tabs,
 * the interstitial, deep links to web pages, and data reset. Helpers find a view by its exact text
 * across AppHost's windows, topmost first, then climb to a clickable ancestor and click it. Tests
 * therefore act on what is on screen rather than on view ids. nextStarted pops an activity's
 * started intents until one targets the wanted class. webTitle waits for a tagged fragment and
 * reads its toolbar title. The configured 2000dp height gives lists room for many rows, so texts
 * far down are laid out without scrolling.
 */
package com.melvarex.cerveaupsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvarex.AppHost;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.WebFragment;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.model.Bookmark;
import com.melvarex.views.bookmarks.BookmarkItemView;
import com.melvarex.views.rss.RssAudioItemView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Search, the publisher's search page, the news tab, the More tab and a web page's title, from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MoreTabsTest {

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 500 rounds of AppHost.run(10), half the bound of the other test classes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) AppHost.run(10);
        return condition.getAsBoolean();
    }

    private static MainActivity started(String action) throws Exception {
        MainActivity activity = AppHost.launch(action).get();
        // Every test here begins only after startup completes, so the feed's data is in place.
        assertTrue(waitFor(() -> GenericMagDataHolder.getSharedInstance().isAppStartupCompleted()));
        return activity;
    }

    /** Taps the clickable view around the text, in the top window that shows it. */
    private static boolean tap(String text) {
        List<View> windows = AppHost.windows();
        // Topmost window first, so a dialog's view wins over one behind it with the same text.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            // When the climb finds no clickable view, the search goes on to the next window down.
            // tap returns false until a listener runs, so it can be polled in waitFor.
            if (view != null) return view.performClick();
        }
        return false;
    }

    private static View find(View view, String text) {
        // Depth-first, and the first match wins. Unlike AccessJobsTest's withText, this search
        // does not check visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Intent nextStarted(Activity activity, Class<?> target) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Intents popped before the match are dropped. When nothing matches within the wait,
            // the method returns null rather than asserting.
            for (Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String webTitle(MainActivity activity, String tag) throws InterruptedException {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // requireView throws if the fragment has no view yet.
        return ((Toolbar) fragment.requireView().findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void searchSendsTheKeywordsAndAPageFoundOpensTheReaderThere() throws Exception {
        MainActivity main = started("mozzo://open_search_view");
        Intent searchIntent = nextStarted(main, SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        EditText input = search.findViewById(R.id.search_edit_text);
        TextView message = search.findViewById(R.id.search_message_text_view);
        String before = message.getText().toString();
        // Searching with empty input must leave the message unchanged.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.run(200);
        assertEquals(before, message.getText().toString());

        input.setText("introuvable");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A word with no match brings the no-result message.
        assertTrue(waitFor(() -> search.getString(R.string.no_result_found).contentEquals(message.getText())));

        input.setText("amygdale");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = search.findViewById(R.id.search_recycler_view);
        // A single result. Clicking it opens a page list in a new top window.
        assertTrue(waitFor(() -> results.getChildCount() == 1));
        results.getChildAt(0).performClick();
        AppHost.run(50);
        // Finds the label for page 2 in the topmost window, then clicks its row through the parent
        // ListView at that row's position.
        View page = find(AppHost.windows().get(AppHost.windows().size() - 1), search.getString(R.string.page_label, 2));
        ListView pages = (ListView) page.getParent();
        pages.performItemClick(page, pages.getPositionForView(page), 0);
        Intent reader = nextStarted(search, ReaderActivity.class);
        assertEquals("1003", reader.getStringExtra("contentId"));
        // The row labelled page 2 opens the reader with START_PAGE 1, one less than the label's
        // number.
        assertEquals(1, reader.getIntExtra("START_PAGE", -1));

        // A download event for the result shown, sent from the download's thread while the user clears the search.
        Thread download = new Thread(() -> EventBus.getDefault().post(new IssueDownloadEvent("1003", IssueDownloadEvent.DownloadState.RUNNING)));
        download.start();
        download.join();
        search.findViewById(R.id.search_clear_button).performClick();
        AppHost.run(50);
        assertEquals(search.getString(R.string.search_message), message.getText().toString());
    }

    @Test
    public void newsTabOpensAnArticleAndPlaysAnAudioItem() throws Exception {
        MainActivity activity = started(null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_news);
        // tap is polled because the article's row exists only once the feed has loaded.
        assertTrue(waitFor(() -> tap("Le cerveau au repos")));
        assertEquals("Actualités", webTitle(activity, "web_fragment"));
        ((WebFragment) activity.getSupportFragmentManager().findFragmentByTag("web_fragment")).dismiss();
        AppHost.run(50);

        View item = find(AppHost.windows().get(0), "Épisode 1 : la peur");
        while (!(item instanceof RssAudioItemView)) item = (View) item.getParent();
        item.findViewById(R.id.rss_play_button).performClick();
        assertTrue(waitFor(() -> "pod-1".equals(PodcastManager.getPodcastManager().getAudioId())));
        // Stops the PodcastManager singleton's playback, which would otherwise outlast the test.
        PodcastManager.getPodcastManager().stopAudio();
        AppHost.run(100);
    }

    @Test
    public void bookmarksTabListsASavedPageOpensTheReaderThereAndDeletesIt() throws Exception {
        MainActivity activity = started(null);
        BookmarksManager bookmarks = BookmarksManager.getBookmarksManager();
        // Clears the shared list first, so the only bookmark is this one.
        bookmarks.getBookmarksList().clear();
        Bookmark bookmark = new Bookmark();
        bookmark.contentId = "1001";
        bookmark.pageNumber = 1;
        bookmark.label = "Les rêves";
        bookmarks.addBookmark(bookmark);
        bookmarks.saveBookmarksData(activity);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_bookmarks);
        // The tab must show both the issue's name and the bookmark's label.
        assertTrue(waitFor(() -> AppHost.texts().containsAll(List.of("Le sommeil", "Les rêves"))));
        assertTrue(tap("Les rêves"));
        Intent reader = nextStarted(activity, ReaderActivity.class);
        assertEquals("1001", reader.getStringExtra("contentId"));
        // The bookmark's page number is passed on unchanged as START_PAGE, unlike the page labels
        // in search.
        assertEquals(1, reader.getIntExtra("START_PAGE", -1));

        View item = find(AppHost.windows().get(0), "Les rêves");
        while (!(item instanceof BookmarkItemView)) item = (View) item.getParent();
        item.findViewById(R.id.delete_button).performClick();
        // Deleting must remove the row from the screen and the bookmark from the manager's list.
        assertTrue(waitFor(() -> !AppHost.texts().contains("Les rêves")));
        assertTrue(bookmarks.getBookmarksList().isEmpty());
    }

    @Test
    public void inHouseInterstitialShowsOnceAndItsTapRunsItsAction() throws Exception {
        MainActivity activity = started(null);
        // The interstitial shows by itself after startup, with no tap needed.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog interstitial = ShadowDialog.getLatestDialog();

        interstitial.findViewById(R.id.fc_interstitial_image).performClick();
        // Tapping the image runs its action, which opens the store subscription fragment and
        // closes the dialog.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("store_subscription_available_fragment") != null));
        assertFalse(interstitial.isShowing());
    }

    @Test
    public void webArticleFromALaunchActionOpensOnceTheFeedIsLoaded() throws Exception {
        // The two URLs are joined with "||", and both point at AppHost's server.
        MainActivity activity = started("mozzo://open_web_article?feedUrl=" + AppHost.server.baseUrl() + "rss/news.xml||articleUrl="
                + AppHost.server.baseUrl() + "web/article-1.html");
        assertEquals("Actualités", webTitle(activity, "web_fragment"));
    }

    @Test
    public void moreTabItemsRunTheirActionUnderTheirTitle() throws Exception {
        MainActivity activity = started(null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        AppHost.run(100);
        // The section headings of the More tab.
        assertTrue(AppHost.texts().containsAll(List.of("Contenus", "Informations", "Paramètres")));

        assertTrue(tap("Recherche avancée"));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("mc_search_web_fragment") != null));
        FullscreenFragment mcSearch = (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("mc_search_web_fragment");
        AppHost.run(50);
        // The search page is wrapped in a fullscreen container whose first child fragment is
        // MCSearchFragment. The earlier AppHost.run(50) lets that child transaction commit.
        assertTrue(mcSearch.getChildFragmentManager().getFragments().get(0) instanceof MCSearchFragment);
        mcSearch.dismiss();
        AppHost.run(50);

        assertTrue(tap("Écrire à la rédaction"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail item starts a chooser, and the mail intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("redaction@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void resetDataForgetsTheIssuesTimesAndReloadsThem() throws Exception {
        MainActivity activity = started(null);
        com.melvarex.model.Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001");
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        AppHost.run(100);

        assertTrue(tap("Réinitialiser les données"));
        // The reset clears the timestamp at once on the very Issue object fetched before the tap.
        assertEquals(0, issue.issueTimestamp);
        // The issue is looked up again, and reloading must bring back the server's timestamp.
        assertTrue(waitFor(() -> GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001").issueTimestamp == 1704412800L));
    }

    @Test
    public void webPageFromALaunchActionShowsItsTitle() throws Exception {
        // The link's title parameter goes straight to the web fragment's toolbar.
        MainActivity activity = started("mozzo://open_web_page_internally?url=" + AppHost.server.baseUrl() + "web/index.html||title=Mentions légales");
        assertEquals("Mentions légales", webTitle(activity, "web_fragment"));
    }
}
