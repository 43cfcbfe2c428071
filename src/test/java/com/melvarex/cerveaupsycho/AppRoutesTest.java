/*
 * Drives three routes end to end from a launch deep link. AppHost launches MainActivity, and the
 * test waits for the screen it starts. That screen is then built from the captured intent and
 * acted on. waitFor polls a condition while AppHost runs the app in 10 ms slices. started pops the
 * activity's queue of started intents until one targets the wanted class. Each test follows one
 * route: issue details to download and read, a podcast link to the playing bar, and a playlist
 * link to details and then the playlist.
 */
package com.melvarex.cerveaupsycho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.AudioPlaylistActivity;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.reader.ReaderActivity;
import com.melvarex.viewer.controller.ReaderDataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs reached from the start: MainActivity, a deep link, then the screens it opens and their taps. */
@RunWith(RobolectricTestRunner.class)
public class AppRoutesTest {

    /**
     * Checks the condition up to 1000 times, with AppHost.run(10) between checks, so every wait is
     * bounded. It returns the last check instead of asserting it, so each caller decides whether a
     * timeout fails the test.
     */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) AppHost.run(10);
        return condition.getAsBoolean();
    }

    /** The next screen the activity starts, once it starts it. */
    private static Intent started(Activity activity, Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda keep the match, since a lambda cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Popping stops as soon as a match is kept, so intents started after it stay queued.
            // Intents popped before the match are dropped for good.
            for (Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Intents with no explicit component can never match and are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) found[0] = intent;
            }
            return found[0] != null;
        });
        // Fails with the screen's simple name when nothing matched within the wait.
        assertNotNull(screen.getSimpleName(), found[0]);
        return found[0];
    }

    @Test
    public void detailsDownloadThenReadOpensTheIssueInTheReader() throws Exception {
        // The link makes MainActivity start the details screen for content 1001, which is then
        // built from that same intent so it sees the same extras.
        MainActivity main = AppHost.launch("mozzo://open_issue_view?contentId=1001").get();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, started(main, IssueDetailsActivity.class)).setup().get();
        TextView mainButton = details.findViewById(R.id.main_action_button);
        assertEquals(details.getString(R.string.download), mainButton.getText().toString());
        mainButton.performClick();
        // The label changing from download to read is what marks the download as finished.
        assertTrue(waitFor(() -> mainButton.getText().toString().equals(details.getString(R.string.read))));

        mainButton.performClick();
        // AppHost.run(200) gives the reader time to load before the page count is read from the
        // ReaderDataHolder singleton.
        Robolectric.buildActivity(ReaderActivity.class, started(details, ReaderActivity.class)).setup();
        AppHost.run(200);
        assertEquals(3, ReaderDataHolder.getReaderDataHolder().getDocumentPagesCount());
    }

    @Test
    public void podcastLinkShowsThePlayingBar() throws Exception {
        // The link's two parameters are separated by "||" rather than "&".
        MainActivity main = AppHost.launch("mozzo://open_audio_player?title=Episode 1||url={base}podcast/episode-1.mp3").get();
        // Playback starts asynchronously, so the bar is checked only once PodcastManager reports
        // audio playing.
        assertTrue(waitFor(() -> PodcastManager.getPodcastManager().isAudioPlaying()));
        View bar = main.findViewById(R.id.audio_player_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("0:03", ((TextView) bar.findViewById(R.id.duration_text_view)).getText().toString());
    }

    @Test
    public void playlistNotificationLinkReopensDetailsThenThePlaylist() throws Exception {
        MainActivity main = AppHost.launch("mozzo://open_audio_playlist_view?contentId=1003").get();
        // Details is asked for first. started drops every intent it pops before the match, so this
        // order works only if details is started before the playlist.
        assertEquals("1003", started(main, IssueDetailsActivity.class).getStringExtra("contentId"));
        Robolectric.buildActivity(AudioPlaylistActivity.class, started(main, AudioPlaylistActivity.class)).setup();
        AppHost.run(200);
        // AppHost.texts() gathers the texts on screen, and the playlist must list this title.
        assertTrue(AppHost.texts().contains("La peur"));
    }
}
