/*
 * Plays one podcast stream at a time in a MediaPlayer and mirrors its state to three listeners: a
 * media session for the system controls, a notification, and local broadcasts for the in-app bar.
 * Every command, whether from executeCommand or from the session callback, ends in playNewAudio,
 * play, pause, stop or seekTo, and these share the mediaPlayer, prepared and audioSpeed fields.
 * The progress ticks and the image results run through a handler on the main looper. playNewAudio
 * must come first: until its player has been prepared, play, pause and seeks do nothing.
 */
package com.melvarex.cerveaupsycho;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.helpers.PodcastNotificationManager;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.io.InputStream;
import java.net.URL;

/**
 * Streams the podcast that PodcastManager asks for. PodcastManager binds it and sends its commands
 * through executeCommand; each change is broadcast locally as "podcast_service_event" with a
 * status: 1 started (media_length, above 0), 2 progress every second (media_position, never past
 * media_length), 3 paused, 4 resumed, 5 stopped.
 */
public class PodcastPlayerService extends Service {

    /**
     * Tag for the Log calls in this class.
     */
    private static final String TAG = "PodcastPlayerService";
    /**
     * Forward and rewind move by this many milliseconds.
     */
    private static final int SEEK_STEP = 15000;

    /**
     * Returned to every bind, so callers in the same process get this service instance directly
     * through getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Bound to the main looper, so progress ticks and image results run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaSessionCompat mediaSession;
    private PodcastNotificationManager podcastNotificationManager;
    private MediaPlayer mediaPlayer;
    /**
     * True only between the prepared callback of the current player and the next releasePlayer, so
     * whenever it is true mediaPlayer is not null.
     */
    private boolean prepared;
    private String audioUrl;
    /**
     * Kept while the player is paused and reapplied on each resume; playNewAudio resets it to 1.
     */
    private float audioSpeed = 1f;

    public class LocalBinder extends Binder {
        public PodcastPlayerService getService() {
            return PodcastPlayerService.this;
        }
    }

    /**
     * Sends the position every 1000 ms and stops rescheduling itself once the player is no longer
     * playing. For example, 60500 on a stream whose duration is 60000 is sent as 60000.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isMediaPlayerPlaying()) {
                sendStatus(2, GenericConst.MEDIA_POSITION, Math.min(mediaPlayer.getCurrentPosition(), getDuration()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "PodcastPlayer");
        // The session's activity is the app's launch intent, so tapping the system controls brings
        // the app back.
        mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), Utils.getFlagImmutable()));
        // System media controls send the same commands as the player bar.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        mediaSession.setActive(true);
        // The notification manager gets this session, so it shows the session's metadata and the
        // pause or play state set here.
        podcastNotificationManager = new PodcastNotificationManager(this).setSession(mediaSession);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Releases the player and sends status 5, so the bar closes when the service goes away.
        stop();
        mediaSession.release();
        super.onDestroy();
    }

    public boolean isMediaPlayerPlaying() {
        // prepared is checked first because mediaPlayer is null whenever prepared is false.
        return prepared && mediaPlayer.isPlaying();
    }

    public void executeCommand(Bundle data) {
        // A missing action reads as "", which falls to the default branch, and any unknown action
        // is ignored the same way.
        String action = data.getString("podcast_action", "");
        switch (action) {
            case GenericConst.ACTION_PLAY_NEW_AUDIO:
                playNewAudio(data.getString(GenericConst.TITLE), data.getString(GenericConst.SUB_TITLE),
                        data.getString(GenericConst.AUDIO_MEDIA_URL), data.getString(GenericConst.MEDIA_IMAGE_URL));
                break;
            case GenericConst.ACTION_AUDIO_PLAY:
                play();
                break;
            case GenericConst.ACTION_AUDIO_PAUSE:
                pause();
                break;
            case GenericConst.ACTION_AUDIO_STOP:
                stop();
                break;
            case GenericConst.ACTION_AUDIO_FORWARD:
                // Before the player is prepared, seekTo does nothing, so the 0 here has no effect.
                seekTo(prepared ? mediaPlayer.getCurrentPosition() + SEEK_STEP : 0);
                break;
            case GenericConst.ACTION_AUDIO_REWIND:
                // The value may go below 0, for example 10000 - 15000 = -5000, and seekTo clamps
                // it to 0.
                seekTo(prepared ? mediaPlayer.getCurrentPosition() - SEEK_STEP : 0);
                break;
            case GenericConst.ACTION_AUDIO_SET_POSITION:
                seekTo(data.getInt(GenericConst.MEDIA_POSITION));
                break;
            case GenericConst.ACTION_AUDIO_SET_SPEED:
                // Kept while paused: on a device a speed change starts the player.
                audioSpeed = data.getFloat(GenericConst.AUDIO_SPEED, 1f);
                if (isMediaPlayerPlaying()) {
                    applySpeed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any previous player is released first, so only one stream plays at a time and its progress
     * ticks stop.
     */
    private void playNewAudio(String title, String subTitle, String url, String imageUrl) {
        releasePlayer();
        audioUrl = url;
        audioSpeed = 1f;
        final MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                .build();
        mediaSession.setMetadata(metadata);
        // The title and subtitle are set at once; the image follows later and only if this url is
        // still the current one.
        loadImage(url, imageUrl, metadata);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            // prepared is set before getDuration and onPlaying run, because those calls read the
            // player.
            prepared = true;
            mp.start();
            sendStatus(1, GenericConst.MEDIA_LENGTH, getDuration());
            onPlaying();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            // The bar stays with a play button; play starts the podcast again.
            setSessionState(PlaybackStateCompat.STATE_PAUSED);
            podcastNotificationManager.showPlayNotification();
            sendStatus(3, null, 0);
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Playback error " + what + "/" + extra + " for " + audioUrl);
            stop();
            return true;
        });
        // setDataSource can throw on a bad URL; stop then clears the half-built player and closes
        // the bar.
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + url + ": " + e);
            stop();
        }
    }

    private void play() {
        // While a new stream is still preparing, neither branch applies and the command is
        // ignored; playback starts by itself once the stream is prepared.
        if (prepared) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
            sendStatus(4, null, 0);
            onPlaying();
        } else if (mediaPlayer == null) {
            // Nothing to play: the bar waiting for an answer is closed.
            sendStatus(5, null, 0);
        }
    }

    /**
     * Shared by the first start and every resume. Removing the callback before run keeps only one
     * progress loop going.
     */
    private void onPlaying() {
        applySpeed();
        setSessionState(PlaybackStateCompat.STATE_PLAYING);
        podcastNotificationManager.showPauseNotification();
        handler.removeCallbacks(progressRunnable);
        progressRunnable.run();
    }

    private void pause() {
        // Pausing when the player is not playing sends nothing, so the bar only sees real changes.
        if (isMediaPlayerPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressRunnable);
            setSessionState(PlaybackStateCompat.STATE_PAUSED);
            podcastNotificationManager.showPlayNotification();
            sendStatus(3, null, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setSessionState(PlaybackStateCompat.STATE_STOPPED);
        podcastNotificationManager.cancelNotification();
        sendStatus(5, null, 0);
    }

    private void seekTo(int position) {
        if (prepared) {
            // Clamps to 0 through getDuration. For example, position 50000 + 15000 on a 60000
            // stream seeks to 60000.
            mediaPlayer.seekTo(Math.max(0, Math.min(position, getDuration())));
        }
    }

    /**
     * Some speeds or devices refuse the parameters; the error is only logged and playback
     * continues at the old speed.
     */
    private void applySpeed() {
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(audioSpeed));
        } catch (Exception e) {
            Log.e(TAG, "Speed " + audioSpeed + " refused: " + e);
        }
    }

    /**
     * The length sent to the bar, which needs a range above 0 even when the stream has none.
     */
    private int getDuration() {
        // MediaPlayer can report -1 for a stream with no known length; that becomes 1 here.
        return Math.max(1, mediaPlayer.getDuration());
    }

    private void releasePlayer() {
        // Stops the ticks before the player goes away, because the runnable reads mediaPlayer.
        handler.removeCallbacks(progressRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    /**
     * The same three actions are offered in every state, and the position is 0 while there is no
     * prepared player to ask.
     */
    private void setSessionState(int state) {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(state, prepared ? mediaPlayer.getCurrentPosition() : 0, audioSpeed)
                .build());
    }

    /**
     * The podcast image goes into the session, then into the notification, once downloaded.
     */
    private void loadImage(final String url, final String imageUrl, final MediaMetadataCompat metadata) {
        // An empty image URL leaves the metadata with only the title and subtitle.
        if (Utils.isEmptyString(imageUrl)) {
            return;
        }
        // The download runs as a task given to Utils.executeTask; the bitmap is then posted to the
        // main-looper handler.
        Utils.executeTask(() -> {
            try (InputStream input = new URL(imageUrl).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(input);
                handler.post(() -> {
                    // Drops the image when another podcast has started or playback has stopped
                    // since the download began.
                    if (!TextUtils.equals(url, audioUrl) || mediaPlayer == null) {
                        return;
                    }
                    mediaSession.setMetadata(new MediaMetadataCompat.Builder(metadata)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap).build());
                    // The notification is rebuilt to show the new icon. While the stream is still
                    // preparing, neither branch applies and no notification is shown.
                    if (isMediaPlayerPlaying()) {
                        podcastNotificationManager.showPauseNotification();
                    } else if (prepared) {
                        podcastNotificationManager.showPlayNotification();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "No image at " + imageUrl + ": " + e);
            }
        });
    }

    /**
     * key is null for statuses 3, 4 and 5, which carry only the status.
     */
    private void sendStatus(int status, String key, int value) {
        Intent intent = new Intent("podcast_service_event").putExtra(GenericConst.MEDIA_STATUS, status);
        if (key != null) {
            intent.putExtra(key, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
