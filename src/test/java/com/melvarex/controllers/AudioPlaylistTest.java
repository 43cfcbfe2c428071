/*
 * Robolectric tests of the audio playlist screen and of AudioPlayerManager, run against a
 * StubServer that serves the issue's cover and article audio files. setUp resets the manager
 * singleton and adds a rubric to the shared GenericMagDataHolder. It also makes each shadow
 * MediaPlayer report a 3000 ms track that is ready 100 ms after prepareAsync, and records every
 * player created. Audio downloads run off the main thread while the main looper stays on
 * Robolectric's fake clock, so awaitPlayer alternates real sleeps with looper runs until the n-th
 * player is ready. The helpers row, player and notification reach the list rows, the player bar
 * and the posted notification that the tests click and check.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AudioPlayerManager;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.views.audios.AudioArticleView;
import com.melvarex.views.audios.AudioPlayerView;
import com.melvarex.views.audios.AudioPlaylistLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistTest {

    /**
     * Holds the players in creation order, so index n-1 is the n-th track played since setUp; a
     * copy-on-write list lets awaitPlayer read it while another thread may be adding to it.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private StubServer server;
    private AudioPlaylistActivity activity;
    private AudioPlayerManager manager;

    @Before
    public void setUp() throws Exception {
        // The article and cover URLs built in addIssue come from this server's baseUrl, so they
        // reach it on whatever port it listens.
        server = StubServer.start(0);
        // Sets AudioPlayerManager's static instance field to null by reflection before getInstance
        // runs at the end of setUp, so the manager used here is not one left over from an earlier
        // test.
        java.lang.reflect.Field instance = AudioPlayerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // As the host would: the downloaded mp3 lasts 3 s and is ready 100 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The rubric lists issue 1003 and carries the title the playing notification is expected
        // to show as its sub-text.
        IssueRubric rubric = new IssueRubric("r1");
        rubric.fillObjectFromJSON(new JSONObject("{\"title\":\"Cerveau & Psycho\",\"issues\":[\"1003\"]}"));
        GenericMagDataHolder.getSharedInstance().addIssueRubric(rubric);
        manager = AudioPlayerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Issue 1003 as the server describes it; "free" makes it owned, "non-consumable" leaves it to buy. */
    private Issue addIssue(String productType, String pdfKeyName) throws Exception {
        String base = server.baseUrl();
        // Both articles last 3000 ms, matching the media info from setUp. Article a1 is index 0
        // and a2 index 1; in the list they sit in rows 1 and 2, below the issue header in row 0.
        JSONObject json = new JSONObject().put("contentId", "1003").put("name", "Les émotions").put("productType", productType)
                .put("publicationDate", "2024-03-05").put("pdfFileSize", 1000).put("pdfDecryptionKey", pdfKeyName)
                .put("coverURL", base + "covers/1003.png").put("coverHDURL", base + "covers/1003.png")
                .put("articles", new org.json.JSONArray()
                        .put(new JSONObject().put("articleId", "a1").put("title", "La peur").put("audioURL", base + "audio/1003/a1.mp3").put("audioTime", 3000))
                        .put(new JSONObject().put("articleId", "a2").put("title", "La joie").put("audioURL", base + "audio/1003/a2.mp3").put("audioTime", 3000)));
        Issue issue = new Issue();
        issue.fillObjectFromJSON(json);
        // open passes only contentId 1003 in the intent, so the issue has to be in the shared
        // holder before the activity starts.
        GenericMagDataHolder.getSharedInstance().addIssue(issue);
        return issue;
    }

    private void open(String productType) throws Exception {
        addIssue(productType, "key-1003");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlaylistActivity.class).putExtra("contentId", "1003");
        // setup() takes the activity through create, start and resume; idle(0) then runs
        // main-looper tasks already posted without moving the fake clock.
        activity = Robolectric.buildActivity(AudioPlaylistActivity.class, intent).setup().get();
        idle(0);
    }

    private static void idle(long millis) {
        // Advances the main looper's fake clock by millis and runs every task due in that span;
        // with 0 it runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the download thread hands the next player its file, then lets it prepare and start. */
    private MediaPlayer awaitPlayer(int count) throws InterruptedException {
        // Polls for up to 10 s of real time until at least count players exist and the count-th
        // one has an OnCompletionListener. Each round runs the main looper and sleeps 20 ms so the
        // other thread can progress. The final idle(200) moves the fake clock past the 100 ms
        // preparation delay so the player prepares and starts. count is cumulative, so the second
        // track played in a test needs awaitPlayer(2).
        long end = System.currentTimeMillis() + 10000;
        while ((players.size() < count || shadowOf(players.get(count - 1)).getOnCompletionListener() == null)
                && System.currentTimeMillis() < end) {
            idle(0);
            Thread.sleep(20);
        }
        idle(200);
        return players.get(count - 1);
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first search in child order that returns the first RecyclerView met, or null when
        // the subtree has none.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition finds only laid-out rows, so the scroll and idle come
        // first; without them a row off screen would give null here.
        RecyclerView list = findRecycler(activity.findViewById(R.id.main_fragment_container));
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioPlayerView player() {
        // Takes the container's first child as the screen root and that root's second child as the
        // player bar. The tests address the bar's children by index: 0 toggles play and pause, 1
        // is expected gone after a refused download, 4 expands the bar, 7 skips to the next
        // article and 8 is the seek slider.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_fragment_container)).getChildAt(0);
        return (AudioPlayerView) root.getChildAt(1);
    }

    private Notification notification() {
        // Reads the notification posted under id 2024 through the shadow NotificationManager.
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2024);
    }

    @Test
    public void playlistListsTheArticlesAndPlaysTheTappedOne() throws Exception {
        open("free");
        // Row 0 is the issue header, so it shows the issue name rather than an article title.
        assertEquals("Les émotions", ((TextView) row(0).findViewById(R.id.issue_title_text_view)).getText().toString());
        View second = row(2);
        assertEquals("La joie", ((TextView) second.findViewById(R.id.articleTitle)).getText().toString());
        // An audioTime of 3000 ms is shown in minutes and seconds as 0:03.
        assertEquals("0:03", ((TextView) second.findViewById(R.id.articleDuration)).getText().toString());

        second.performClick();
        // Tapping row 2 plays article index 1; awaitPlayer(1) waits for the first player created
        // since setUp.
        awaitPlayer(1);
        assertTrue(manager.isPlaying);
        assertEquals(1, manager.getCurrentArticleIndex());
        // The notification title is the playing article's title, and its sub-text is the rubric
        // title set in setUp.
        assertEquals("La joie", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cerveau & Psycho", notification().extras.getString(Notification.EXTRA_SUB_TEXT));
        assertTrue(row(2).isSelected());
        // The player keeps the downloaded file open; its name leaves the cache.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("audio")).length);
    }

    @Test
    public void longTitleIsMeasuredToItsPlaceAndAppendedRowsAreCounted() throws Exception {
        open("free");
        AudioArticleView row = (AudioArticleView) row(1);
        // Puts a long title into an exact 150 by 56 px slot; after measure and layout, the title's
        // laid-out width must equal its measured width.
        row.setArticleData(1, "La peur, ce qu'elle nous apprend de notre cerveau et de notre histoire", "0:03");
        row.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 150, 56);
        TextView title = row.findViewById(R.id.articleTitle);
        assertEquals(title.getWidth(), title.getMeasuredWidth());

        AudioPlaylistLayout list = (AudioPlaylistLayout) findRecycler(activity.findViewById(R.id.main_fragment_container));
        // A one-element array lets the anonymous observer store the insertion count where the test
        // can read it.
        int[] inserted = new int[1];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int positionStart, int itemCount) { inserted[0] = itemCount; }
        });
        List<Object> items = list.getViewAdaptersList();
        int oldSize = items.size();
        // Two existing items are appended again. appendAdaptersWithData receives the old and new
        // sizes, for example 3 and 5, and the test expects a single insertion of 5 - 3 = 2 items.
        // inserted[0] is set only by onItemRangeInserted, so a plain data-set change would leave
        // it at 0.
        items.add(items.get(1));
        items.add(items.get(2));
        list.appendAdaptersWithData(oldSize, items.size());
        assertEquals(2, inserted[0]);
    }

    @Test
    public void playerPlaysPausesSeeksAndSkips() throws Exception {
        open("free");
        AudioPlayerView player = player();
        // With no row tapped, the play button starts the first article, index 0.
        player.getChildAt(0).performClick();
        MediaPlayer first = awaitPlayer(1);
        assertEquals("La peur", manager.getCurrentArticle().getArticleTitle());

        player.getChildAt(0).performClick();
        assertFalse(manager.isPlaying);
        assertFalse(first.isPlaying());
        player.getChildAt(0).performClick();
        assertTrue(first.isPlaying());

        // Expanded, the player shows its slider; a tap at its middle seeks to half the track.
        player.getChildAt(4).performClick();
        idle(500);
        // The expanded height is 150 dp in pixels: 150 px at density 1.0 and 300 px at density
        // 2.0.
        assertEquals((int) (150 * activity.getResources().getDisplayMetrics().density), player.getHeight());
        SeekBar slider = (SeekBar) player.getChildAt(8);
        // x is the middle of the track between the paddings; with a width of 300 and 20 px padding
        // on each side it is 20 + 260 / 2 = 150.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle(0);
        // The track lasts 3000 ms per the media info from setUp, so half of it is 1500 ms, checked
        // within 100 ms.
        assertEquals(1500, first.getCurrentPosition(), 100);

        // The next article gets a new MediaPlayer, so the test waits for the second one.
        player.getChildAt(7).performClick();
        awaitPlayer(2);
        assertEquals("La joie", manager.getCurrentArticle().getArticleTitle());
        assertTrue(manager.isPlaying);
    }

    @Test
    public void notificationSkipsPausesAndReopensThePlaylist() throws Exception {
        open("free");
        // Row 1 starts article index 0.
        row(1).performClick();
        awaitPlayer(1);
        // The notification's actions are used by index: 2 skips forward, 0 skips back and 1
        // toggles play and pause. Each skip creates a new player, so the waits count up to 3.
        notification().actions[2].actionIntent.send();
        awaitPlayer(2);
        assertEquals(1, manager.getCurrentArticleIndex());
        notification().actions[0].actionIntent.send();
        awaitPlayer(3);
        assertEquals(0, manager.getCurrentArticleIndex());

        // Pausing from the notification leaves it posted and relabels the middle action "Play".
        notification().actions[1].actionIntent.send();
        idle(0);
        assertFalse(manager.isPlaying);
        assertEquals("Play", notification().actions[1].title.toString());

        // The content intent's saved intent carries an "action" string, which UIActionParser turns
        // into an open-playlist action that holds the issue's contentId.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        UIAction action = UIActionParser.parseUIAction(open.getStringExtra("action"));
        assertEquals(UIAction.UIActionType.OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION, action.getActionType());
        assertEquals("1003", action.getParameterValue("contentId"));
    }

    @Test
    public void progressTicksOncePerSecondAfterSkipping() throws Exception {
        open("free");
        row(1).performClick();
        awaitPlayer(1);
        player().getChildAt(7).performClick();
        awaitPlayer(2);
        int[] ticks = {0};
        // The callback is set after the skip, so only updates during the 2000 ms advance below are
        // counted; one update per second of fake time gives exactly 2.
        AudioPlayerManager.AudioPlayerCallback counter = new CountingCallback(ticks);
        manager.setAudioPlayerCallback(counter);
        idle(2000);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void endOfTheLastArticleGoesBackToTheFirst() throws Exception {
        open("free");
        // Index 1 is the last of the two articles. idle(3000) runs the fake clock through its 3000
        // ms length so it completes, and awaitPlayer(2) waits for the wrapped-around article,
        // index 0.
        row(2).performClick();
        awaitPlayer(1);
        idle(3000);
        awaitPlayer(2);
        assertEquals(0, manager.getCurrentArticleIndex());
        assertTrue(manager.isPlaying);
    }

    @Test
    public void issueNotOwnedShowsTheMessageAndPlaysNothing() throws Exception {
        // The non-consumable product is not owned, so tapping an article brings up the
        // edition-required dialog instead of playback.
        open("non-consumable");
        row(1).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.main_edition_required_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing reached playback: the manager holds no issue and no MediaPlayer was created.
        assertNull(manager.getIssue());
        assertTrue(players.isEmpty());
    }

    @Test
    public void refusedDownloadPlaysNothing() throws Exception {
        // The same issue, but with a decryption key name other than the one open uses; the test
        // expects the audio download to be refused.
        Issue issue = addIssue("free", "another-key");
        // Drives the manager directly, with no activity, so only the manager's handling of the
        // failed download is checked.
        manager.setIssue(issue);
        manager.playArticle(RuntimeEnvironment.getApplication(), 0);
        // The download runs on another thread, so a real second passes before idle(500) runs
        // whatever it posted to the main looper.
        Thread.sleep(1000);
        idle(500);
        assertTrue(players.isEmpty());
        assertFalse(manager.isPlaying);
    }

    @Test
    public void refusedDownloadGivesThePlayButtonBack() throws Exception {
        // Unlike open(), no idle(0) follows setup here; row() and the later idle do the
        // main-looper work.
        addIssue("free", "another-key");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlaylistActivity.class).putExtra("contentId", "1003");
        activity = Robolectric.buildActivity(AudioPlaylistActivity.class, intent).setup().get();
        row(1).performClick();
        Thread.sleep(1000);
        idle(500);
        // After the failure, the loading flag is cleared, child 0 shows again and child 1 is gone.
        assertFalse(manager.isLoading);
        assertEquals(View.VISIBLE, player().getChildAt(0).getVisibility());
        assertEquals(View.GONE, player().getChildAt(1).getVisibility());
    }

    /**
     * Counts only onProgressUpdate calls, in the array it shares with the test; every other
     * callback does nothing.
     */
    private static class CountingCallback implements AudioPlayerManager.AudioPlayerCallback {
        private final int[] ticks;

        CountingCallback(int[] ticks) {
            this.ticks = ticks;
        }

        @Override public void onProgressUpdate(int progress) { ticks[0]++; }
        @Override public void didStartPlaying() { }
        @Override public void didStartLoading() { }
        @Override public void didPlay() { }
        @Override public void didPause() { }
        @Override public void didPlayNext() { }
        @Override public void didPlayPrev() { }
    }
}
