/*
 * Keeps one retained fragment as the app-wide controller for podcast playback. onCreate binds to
 * PodcastPlayerService and registers for its local "podcast_service_event" broadcasts, and
 * onDestroy undoes both. Commands become Bundles whose "podcast_action" key names the command, and
 * they are passed to the bound service's executeCommand. The service answers with broadcasts whose
 * status code updates the cached duration and position and is re-posted on the EventBus as a
 * PodcastEvent. Loading state, position, duration and the current PodcastParams are kept here so
 * callers can query them without the service.
 */
package com.melvarex.helpers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.PodcastPlayerService;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.PodcastEvent;
import com.melvarex.model.GenericConst;
import com.melvarex.model.PodcastParams;
import com.melvarex.utils.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Retained fragment that controls podcast playback through the bound player service.
 */
public class PodcastManager extends Fragment {
    /**
     * Holds the last instance that ran onCreate, or one made by getPodcastManager if none has;
     * onCreate overwrites it with the instance the fragment framework actually uses.
     */
    private static PodcastManager podcastManager;
    private GenericMagDataHolder genericMagDataHolder;
    private PodcastParams podcastParams;
    private PodcastPlayerService playerService;
    /**
     * Set by the connection callbacks, and isAudioPlaying checks it rather than playerService,
     * which keeps its last value after a disconnect.
     */
    private boolean serviceBound;
    /**
     * True only between playAudio(PodcastParams) and the next status notification, since every
     * other path posts with false.
     */
    private boolean isLoading;
    private int positionInAudio;
    private int audioDuration;

    /**
     * Reference to the Service connection
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service that is running in this process,
            // we cast the IBinder object and return a LocalService instance
            PodcastPlayerService.LocalBinder binder = (PodcastPlayerService.LocalBinder) service;
            playerService = binder.getService();
            serviceBound = true;
        }

        // Called when the connection with the service disconnects
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final BroadcastReceiver mediaEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status codes mean the following: 1 is started and carries the length, 2 is running
            // and carries the current position, 3 is paused, 4 is resumed and 5 is stopped. A
            // missing code reads as 0 and, like any other unlisted value, is ignored.
            switch (intent.getIntExtra(GenericConst.MEDIA_STATUS, 0)) {
                case 1:
                    audioDuration = intent.getExtras().getInt(GenericConst.MEDIA_LENGTH, 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STARTED, false);
                    break;
                case 2:
                    positionInAudio = intent.getExtras().getInt(GenericConst.MEDIA_POSITION, 0);
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RUNNING, false);
                    break;
                case 4:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.RESUMED, false);
                    break;
                case 3:
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.PAUSED, false);
                    break;
                case 5:
                    // Stopping resets the position, so getPositionInAudio reports the start until
                    // a new position broadcast arrives.
                    positionInAudio = 0;
                    sendPlayerStatusNotification(PodcastEvent.PodcastState.STOPPED, false);
                    break;
            }
        }
    };

    /**
     * Returns the stored instance, or creates an unattached fragment when none exists yet; that
     * fragment has no binding or receiver until it goes through onCreate.
     */
    public static PodcastManager getPodcastManager() {
        if (podcastManager == null) {
            podcastManager = new PodcastManager();
        }

        return podcastManager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the binding, receiver and cached state when the host
        // activity is recreated, so onCreate and onDestroy do not rerun on configuration changes.
        setRetainInstance(true);

        podcastManager = this;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Register for "service event"
        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(mediaEventReceiver,
                new IntentFilter("podcast_service_event"));

        // Create and bind to the service
        Intent playerIntent = new Intent(genericMagDataHolder, PodcastPlayerService.class);
        // BIND_AUTO_CREATE starts the service if needed, but the binder arrives later through
        // serviceConnection, so commands sent right after this find playerService still null.
        genericMagDataHolder.bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Empty defaults give getAudioId and getAudioSpeed an object to read before any playAudio
        // call.
        podcastParams = PodcastParams.newBuilder().build();
    }

    /**
     * The intent's action is used directly as the player command, such as the play, pause or stop
     * actions set on notification buttons.
     */
    public void handlePodcastIntent(Intent intent) {
        executePlayerCommand(intent.getAction());
    }

    public void playAudio(PodcastParams podcastParams) {
        // Without a connected service the new params are not stored either, so the previous audio
        // stays current.
        if (playerService == null)
            return;
        this.podcastParams = podcastParams;

        Bundle intentData = new Bundle();
        intentData.putString("podcast_action", GenericConst.ACTION_PLAY_NEW_AUDIO);
        // An empty title falls back to the app name so the player always has one to show.
        intentData.putString(GenericConst.TITLE, Utils.isEmptyString(podcastParams.getTitle()) ? getString(R.string.app_name) : podcastParams.getTitle());
        intentData.putString(GenericConst.SUB_TITLE, podcastParams.getSubtitle());
        intentData.putString(GenericConst.AUDIO_MEDIA_URL, podcastParams.getAudioURL());
        intentData.putString(GenericConst.MEDIA_IMAGE_URL, podcastParams.getImageUrl());
        playerService.executeCommand(intentData);
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, true);
    }

    public void playAudio() {
        executePlayerCommand(GenericConst.ACTION_AUDIO_PLAY);
        sendPlayerStatusNotification(PodcastEvent.PodcastState.LOADING, false);
    }

    public boolean isAudioLoading() {
        return isLoading;
    }

    public boolean isAudioPlaying() {
        if (!serviceBound) {
            return false;
        }

        return playerService.isMediaPlayerPlaying();
    }

    public String getAudioId() {
        return podcastParams.getId();
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public PodcastParams.AudioSpeed getAudioSpeed() {
        return podcastParams.getAudioSpeed();
    }

    public void setAudioSpeed(PodcastParams.AudioSpeed audioSpeed) {
        // The speed is recorded locally even when no service is connected, so getAudioSpeed
        // reflects it.
        podcastParams.setAudioSpeed(audioSpeed);
        Bundle intentData = new Bundle();
        // Maps the enum to a playback rate: FAST gives 1.5, MEDIUM gives 1.25, and any other
        // value, including null, gives 1.
        intentData.putFloat(GenericConst.AUDIO_SPEED, audioSpeed == PodcastParams.AudioSpeed.FAST ? 1.5f : audioSpeed == PodcastParams.AudioSpeed.MEDIUM ? 1.25f : 1f);
        intentData.putString("podcast_action", GenericConst.ACTION_AUDIO_SET_SPEED);
        if (playerService != null)
            playerService.executeCommand(intentData);
    }

    public void pauseAudio() {
        executePlayerCommand(GenericConst.ACTION_AUDIO_PAUSE);
    }

    public void rewind() {
        // The seek is sent only while the service reports playback, so it does nothing when paused
        // or unbound.
        if (isAudioPlaying()) {
            executePlayerCommand(GenericConst.ACTION_AUDIO_REWIND);
        }
    }

    public void forward() {
        if (isAudioPlaying()) {
            executePlayerCommand(GenericConst.ACTION_AUDIO_FORWARD);
        }
    }

    public void stopAudio() {
        // The position is cleared at once rather than waiting for the STOPPED broadcast, which
        // clears it again.
        positionInAudio = 0;
        executePlayerCommand(GenericConst.ACTION_AUDIO_STOP);
    }

    /**
     * Shared path for commands that need only an action; they are dropped silently until the
     * service has connected.
     */
    private void executePlayerCommand(String action) {
        Bundle intentData = new Bundle();
        intentData.putString("podcast_action", action);

        if (playerService != null)
            playerService.executeCommand(intentData);
    }

    /**
     * Sends a seek to the given position; the cached positionInAudio changes only when the service
     * broadcasts the new position.
     */
    public void setFetchedPosition(int position) {
        Bundle intentData = new Bundle();
        intentData.putInt(GenericConst.MEDIA_POSITION, position);
        intentData.putString("podcast_action", GenericConst.ACTION_AUDIO_SET_POSITION);
        if (playerService != null)
            playerService.executeCommand(intentData);
    }

    public int getPositionInAudio() {
        return positionInAudio;
    }

    /**
     * Stores the loading flag before posting, so a subscriber that calls isAudioLoading from the
     * event sees the new value.
     */
    private void sendPlayerStatusNotification(PodcastEvent.PodcastState podcastState, boolean isLoading) {
        this.isLoading = isLoading;
        EventBus.getDefault().post(new PodcastEvent(podcastState));
    }

    @Override
    public void onDestroy() {
        // Deregister broadcast
        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(mediaEventReceiver);

        // The binding made in onCreate stays registered until unbound, whether or not the
        // service has connected yet or has since disconnected.
        genericMagDataHolder.unbindService(serviceConnection);
        // Cleared by hand because unbinding does not call onServiceDisconnected.
        serviceBound = false;

        super.onDestroy();
    }
}
