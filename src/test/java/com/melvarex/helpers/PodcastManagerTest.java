/*
 * Robolectric tests run PodcastManager as a fragment of a bare AppCompatActivity, with a real
 * PodcastPlayerService bound to it and an AudioPlayerView driven by an AudioPlayerViewController.
 * They check the bar's texts, the notification and the sequence of PodcastState values. setUp
 * builds everything in a fixed order: the stub server, the cleared singleton, media info for the
 * episode URL, the service binding, then the activity, the bar, the fragment and the controller.
 * Events are queued on the main looper, so each action is followed by idle to let player callbacks
 * and events run before the asserts.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.Slider;
import com.melvarex.cerveaupsycho.PodcastPlayerService;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.controllers.AudioPlayerViewController;
import com.melvarex.events.PodcastEvent;
import com.melvarex.events.PodcastEvent.PodcastState;
import com.melvarex.model.PodcastParams;
import com.melvarex.views.widget.AudioPlayerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastManagerTest {

    /**
     * States in the order onPodcastEvent received them; tests compare whole sequences or just the
     * last entry.
     */
    private final List<PodcastState> states = new ArrayList<>();
    private StubServer server;
    private ActivityController<AppCompatActivity> activityController;
    private AppCompatActivity activity;
    private PodcastManager podcastManager;
    private AudioPlayerView bar;
    private AudioPlayerViewController controller;
    private ServiceController<PodcastPlayerService> serviceController;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so podcastUrl asks the server for its base URL
        // instead of building it by hand.
        server = StubServer.start(0);
        // Reflection writes null into the static field, so the receiver argument to set is ignored
        // and setAccessible is needed whatever the field's visibility.
        java.lang.reflect.Field instance = PodcastManager.class.getDeclaredField("podcastManager");
        instance.setAccessible(true);
        instance.set(null, null);
        // The shadow player reports a 3000 ms duration and a 100 ms preparation delay for this URL
        // only; any other URL, such as none.mp3, has no media info registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(podcastUrl()), new ShadowMediaPlayer.MediaInfo(3000, 100));
        // As Android would: binding the service creates it and hands its binder to the manager.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PodcastPlayerService.class);
        serviceController = Robolectric.buildService(PodcastPlayerService.class, intent).create();
        PodcastPlayerService service = serviceController.get();
        // Robolectric hands this binder and component to whoever later calls bindService with an
        // equal intent, so the service must be created before the manager asks to bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PodcastPlayerService.class), service.onBind(intent));

        activityController = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = activityController.get();
        bar = new AudioPlayerView(activity);
        bar.setVisibility(View.GONE);
        // The bar starts GONE, and the tests check that playing makes it VISIBLE and closing hides
        // it again.
        activity.setContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        podcastManager = PodcastManager.getPodcastManager();
        // commitNow attaches the fragment synchronously, so its lifecycle callbacks have run
        // before the controller is built on it.
        activity.getSupportFragmentManager().beginTransaction().add(podcastManager, "podcast_fragment").commitNow();
        controller = new AudioPlayerViewController(podcastManager, bar);
        // Registration comes last, so no event from setUp can reach a controller field that is
        // still null.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering first stops events from late callbacks during destroy from reaching a
        // controller whose activity is gone.
        EventBus.getDefault().unregister(this);
        activityController.destroy();
        serviceController.destroy();
        server.stop();
    }

    /** What MainActivity.onPodcastEvent does. */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPodcastEvent(PodcastEvent event) {
        // MAIN_ORDERED delivery is always queued on the main looper, so this runs only inside an
        // idle call.
        states.add(event.getPodcastState());
        controller.handlePodcastEvent(event);
    }

    private String podcastUrl() {
        return server.baseUrl() + "podcast/episode-1.mp3";
    }

    private void play() {
        // Runs the tasks already queued on the main looper before asking for audio;
        // podcastAskedForBeforeTheServiceIsBoundIsDropped skips this step to test the opposite
        // case.
        idle(0);
        podcastManager.playAudio(PodcastParams.newBuilder().setId("pod-1").setTitle("Le stress").setSubtitle("Episode 1")
                .setAudioURL(podcastUrl()).setImageUrl(server.baseUrl() + "covers/1003.png").build());
        // 200 ms covers the 100 ms preparation delay registered in setUp, so playback has started
        // when play returns.
        idle(200);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(810);
    }

    private String text(int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    @Test
    public void playsPodcastWithItsDurationProgressAndNotification() {
        play();
        // Preparation gives LOADING, the start gives STARTED, and progress updates give RUNNING.
        assertEquals(List.of(PodcastState.LOADING, PodcastState.STARTED, PodcastState.RUNNING), states);
        assertTrue(podcastManager.isAudioPlaying());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The 3000 ms duration is shown as minutes:seconds, 0:03, and is also the slider's upper
        // bound.
        assertEquals("0:03", text(R.id.duration_text_view));
        assertEquals(3000f, ((Slider) bar.findViewById(R.id.slider)).getValueTo(), 0f);

        // After one more second, the position is between 0 and 3000 ms, and the time text rounds
        // to 0:01.
        idle(1000);
        assertEquals(PodcastState.RUNNING, states.get(states.size() - 1));
        assertTrue(podcastManager.getPositionInAudio() > 0 && podcastManager.getPositionInAudio() <= 3000);
        assertEquals("0:01", text(R.id.time_text_view));

        Notification notification = notification();
        assertEquals("Le stress", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title.toString());
    }

    @Test
    public void barPausesResumesChangesPaceSeeksAndCloses() {
        play();
        // The same play button toggles between pause and resume; the notification's first action
        // changes its title to match.
        bar.findViewById(R.id.play_image_view).performClick();
        idle(0);
        assertEquals(PodcastState.PAUSED, states.get(states.size() - 1));
        assertFalse(podcastManager.isAudioPlaying());
        assertEquals("Lecture", notification().actions[0].title.toString());

        // Clearing before resuming isolates the resume's own events, which start with LOADING
        // before RESUMED.
        states.clear();
        bar.findViewById(R.id.play_image_view).performClick();
        idle(0);
        assertEquals(List.of(PodcastState.LOADING, PodcastState.RESUMED), states.subList(0, 2));
        assertTrue(podcastManager.isAudioPlaying());

        // One tap moves the pace one step, from the default to MEDIUM, shown as x1.25.
        bar.findViewById(R.id.pace_text_view).performClick();
        assertEquals("x1.25", text(R.id.pace_text_view));
        assertEquals(PodcastParams.AudioSpeed.MEDIUM, podcastManager.getAudioSpeed());

        // Seeking to 2000 ms and then playing for one second leaves the position at 2000 or more.
        podcastManager.setFetchedPosition(2000);
        idle(1000);
        assertTrue(podcastManager.getPositionInAudio() >= 2000);

        bar.findViewById(R.id.close_image_view).performClick();
        // 400 ms leaves time for the stop to reach the service and cancel the notification.
        idle(400);
        assertEquals(PodcastState.STOPPED, states.get(states.size() - 1));
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(notification());
    }

    @Test
    public void notificationPauseReachesThePlayerThroughTheActivityIntent() {
        play();
        // The saved intent of the notification's pause action is passed to handlePodcastIntent
        // directly, as the activity would receive it, and its category extra marks it as a podcast
        // intent.
        Intent intent = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        assertEquals("com.melvarex.cerveaupsycho.category.PODCAST", intent.getStringExtra("intent_category"));
        podcastManager.handlePodcastIntent(intent);
        idle(0);
        assertEquals(PodcastState.PAUSED, states.get(states.size() - 1));

        // The second notification action stops playback and removes the notification.
        podcastManager.handlePodcastIntent(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        idle(0);
        assertEquals(PodcastState.STOPPED, states.get(states.size() - 1));
        assertNull(notification());
    }

    @Test
    public void endOfPodcastLeavesThePlayButton() {
        play();
        // Idling 3000 ms runs past the end of the 3000 ms track, which ends in PAUSED rather than
        // STOPPED, so the play button can start it again.
        idle(3000);
        assertEquals(PodcastState.PAUSED, states.get(states.size() - 1));
        assertTrue(podcastManager.getPositionInAudio() <= 3000);
        bar.findViewById(R.id.play_image_view).performClick();
        idle(0);
        assertTrue(podcastManager.isAudioPlaying());
    }

    @Test
    public void unreadablePodcastClosesTheBar() {
        idle(0);
        podcastManager.playAudio(PodcastParams.newBuilder().setId("x").setAudioURL(server.baseUrl() + "podcast/none.mp3").build());
        idle(400);
        // Loading that fails ends in STOPPED, with the loading flag cleared, as on a close.
        assertEquals(PodcastState.STOPPED, states.get(states.size() - 1));
        assertFalse(podcastManager.isAudioLoading());
    }

    @Test
    public void podcastAskedForBeforeTheServiceIsBoundIsDropped() {
        // No idle before playAudio, so the queued service connection hasn't been delivered yet;
        // the request produces no event and the bar stays hidden.
        podcastManager.playAudio(PodcastParams.newBuilder().setId("pod-1").setAudioURL(podcastUrl()).build());
        idle(200);
        assertTrue(states.isEmpty());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void barRebuiltWhileLoadingDraws() {
        idle(0);
        podcastManager.playAudio(PodcastParams.newBuilder().setId("pod-1").setAudioURL(podcastUrl()).build());
        // The activity is recreated before the podcast is prepared: its new bar is set up from the manager.
        AudioPlayerView newBar = new AudioPlayerView(activity);
        activity.setContentView(newBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        new AudioPlayerViewController(podcastManager, newBar).setUpAudioPlayerView();
        // The test has no assert: it passes if measuring, laying out and drawing a bar set up
        // while the podcast is still loading throws nothing.
        newBar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        newBar.layout(0, 0, 720, 300);
        newBar.draw(new Canvas(Bitmap.createBitmap(720, 300, Bitmap.Config.ARGB_8888)));
    }
}
