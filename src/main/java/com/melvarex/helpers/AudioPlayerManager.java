/*
 * Keeps one process-wide audio player that plays the articles of an issue as a looping playlist,
 * and mirrors its state to a media session and a media-style notification. setIssue must run
 * before playback: it loads the playlist and starts fetching the cover image in the background.
 * prepareToPlay signs a request, downloads the current article's audio to a cache file on a worker
 * thread and swaps in a fresh MediaPlayer. Once that player is prepared, it starts, the session
 * and notification are refreshed and a one-second progress loop begins. Media-session callbacks
 * and notification broadcasts passed to handleAudioPlayerIntent both dispatch to the same public
 * play, pause, next, previous and seekTo methods.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.cerveaupsycho.AudioActionReceiver;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Article;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Audio Player Manager is implemented as a singleton class, which ensures that only 1 instance of the class is created and it provides a global point of access to it.
 * We use this technique in order to access the object from anywhere in the application.
 */
public class AudioPlayerManager {

    /**
     * Used both as the notification id, so each update replaces the same notification, and as the
     * request code of the three button PendingIntents; those intents differ by action, so they
     * still resolve to distinct PendingIntents.
     */
    private static final int AUDIO_PLAYER_NOTIFICATION_ID = 2024;

    /**
     * didStartLoading is invoked from the download thread, so a listener that touches views must
     * switch to the main thread itself; the other events come from the handler's thread or from
     * whoever called play, pause, next or previous.
     */
    public interface AudioPlayerCallback {
        void onProgressUpdate(int progress);
        void didStartPlaying();
        void didStartLoading();
        void didPlay();
        void didPause();
        void didPlayNext();
        void didPlayPrev();
    }

    private static AudioPlayerManager instance;

    private Context context;
    /**
     * Weak, so the long-lived singleton does not keep a listener alive; it starts as an empty
     * reference, which is why every call site checks get() for null.
     */
    private WeakReference<AudioPlayerCallback> callback;

    /**
     * Set true when a download starts and cleared when the player is prepared, when the download
     * fails, or by the progress loop.
     */
    public boolean isLoading = false;
    public boolean isPlaying = false;

    /**
     * Position in the playlist; setCurrentPlayerIndex wraps it around both ends, while playArticle
     * rejects out-of-range values instead.
     */
    private int currentPlayerIndex = 0;
    private Issue issue;
    private List<Article> playlist;
    /**
     * Cached playlist size, used only for the wrap-around in setCurrentPlayerIndex and refreshed
     * only by setIssue.
     */
    private int nbArticles = 0;

    private MediaSessionCompat mediaSession;
    private MediaPlayer mediaPlayer;

    /**
     * Bound to the looper of the thread that first calls getInstance; it runs the progress loop
     * and posts the download-failure callback.
     */
    private Handler progressUpdateHandler = new Handler();
    private Runnable progressUpdateRunnable;
    private Bitmap backgroundBitmap;

    // Private constructor with application context to avoid a leak
    private AudioPlayerManager(Context ctx) {
        context = ctx;
        callback = new WeakReference<AudioPlayerCallback>(null);
        // The session and its transport callbacks exist from construction, before any issue is
        // set.
        initMediaSession();
    }

    /*
     * @param ctx The application context can be used to create the singleton to avoid getting the context of the current activity, which could cause a memory leak.
     */
    public static synchronized AudioPlayerManager getInstance(Context ctx) {
        // Synchronized so two threads racing on first access cannot build two players; the
        // application context is stored, not ctx itself.
        if(instance == null) {
            instance = new AudioPlayerManager(ctx.getApplicationContext());
        }
        return instance;
    }

    public void setAudioPlayerCallback(AudioPlayerCallback cb) {
        // Replaces any previous listener, so only one listener is notified at a time.
        callback = new WeakReference<>(cb);
    }

    public Issue getIssue() {
        return this.issue;
    }

    /**
     * Requires a non-null issue. It resets to the first article but does not stop the current
     * player, so earlier audio keeps playing until the next prepareToPlay swaps players.
     */
    public void setIssue(Issue issue) {
        this.issue = issue;
        // The cover arrives asynchronously; until then backgroundBitmap keeps whatever image it
        // held before, or null.
        if(issue.coverHDURL != null)
            loadBackgroundImage(this.issue.coverHDURL);

        playlist = issue.getArticles();
        nbArticles = playlist.size();
        setCurrentPlayerIndex(0);
    }

    private void initMediaSession() {
        // Activating the session lets headsets and system controls deliver transport commands to
        // the callback below.
        mediaSession = new MediaSessionCompat(context, "AudioPlayer");
        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                play(context);
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onSkipToNext() {
                next(context);
            }

            @Override
            public void onSkipToPrevious() {
                previous(context);
            }

            @Override
            public void onSeekTo(long position) {
                // Session positions are milliseconds while seekTo takes a 0–100 percentage; e.g.
                // position 30500 of a 120000 ms track gives 3050000 / 120000 = 25 by integer
                // division, which seekTo turns back into 30000 ms.
                long targetPosition = (position * 100) / mediaPlayer.getDuration();
                seekTo(targetPosition);
            }
        });
    }


    private void loadBackgroundImage(final String path) {
        // Runs on its own thread because network access is not allowed on the main thread; the
        // result goes straight into backgroundBitmap, which the notification and session metadata
        // read later.
        Thread thread = new Thread(() -> {
            try {
                URL url = new URL(path);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream input = connection.getInputStream();
                backgroundBitmap = BitmapFactory.decodeStream(input);
                input.close();
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure, from the URL to the stream, falls back to the launcher icon so the
                // notification and session still get artwork.
                backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            }
        });
        thread.start();
    }

    private void showNotification(int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.audio_article_notification_channel_id));
        builder.setSmallIcon(R.drawable.ic_podcast);
        builder.setWhen(System.currentTimeMillis());
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Without a session there is no token for the media style, so nothing is posted.
        if(mediaSession ==  null)
            return;

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        builder.setStyle(mediaStyle);

        MediaControllerCompat mediaController = mediaSession.getController();
        String title = getCurrentArticle().getArticleTitle();
        String message = issue.issueName;

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(mediaController.getSessionActivity());

        // set background image
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        if(backgroundBitmap != null) {
            builder.setLargeIcon(backgroundBitmap);
        }

        // Show Sub title
        String rubric_name = GenericMagDataHolder.getSharedInstance().getRubricForContentId(issue.contentId).getRubricName();
        if(!Utils.isEmptyString(rubric_name)) {
            builder.setSubText(rubric_name);
        }

        // Allow the notification to be swiped away
        builder.setOngoing(false);

        // Clear Actions
        builder.mActions.clear();

        // The next, previous and play/pause buttons
        Intent iNext = getNotificationIntent();
        // All three button intents target the same receiver with the same category extra; only the
        // action tells them apart.
        iNext.setAction(GenericConst.ACTION_AUDIO_PLAYER_NEXT);

        Intent iPrev = getNotificationIntent();
        iPrev.setAction(GenericConst.ACTION_AUDIO_PLAYER_PREV);

        Intent iPause = getNotificationIntent();
        iPause.setAction(GenericConst.ACTION_AUDIO_PLAYER_PAUSE);

        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous", PendingIntent.getBroadcast(context, AUDIO_PLAYER_NOTIFICATION_ID, iPrev, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        // The middle button's icon and label follow isPlaying, so the notification is rebuilt
        // after every play or pause to stay in step; its intent always carries the pause action,
        // which handleAudioPlayerIntent treats as a toggle.
        builder.addAction(new NotificationCompat.Action(isPlaying? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, isPlaying? "Pause" : "Play", PendingIntent.getBroadcast(context, AUDIO_PLAYER_NOTIFICATION_ID, iPause, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));
        builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next", PendingIntent.getBroadcast(context, AUDIO_PLAYER_NOTIFICATION_ID, iNext, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)));

        // Ajout d'un Intent pour lancer une activité lorsque l'utilisateur clique sur la notification
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK discards the existing activity stack and starts the main
        // activity fresh, carrying an action extra built from the issue's contentId.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("action", "mozzo://open_audio_playlist_view?contentId="+issue.contentId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Replaces the session activity set earlier, so a tap on the notification always opens the
        // main activity.
        builder.setContentIntent(pendingIntent);

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Reusing one id replaces the previous notification instead of stacking a new one on each
        // progress tick.
        notificationManager.notify(AUDIO_PLAYER_NOTIFICATION_ID, builder.build());
    }

    private Intent getNotificationIntent() {
        Intent intent = new Intent(context, AudioActionReceiver.class);
        intent.putExtra(GenericConst.INTENT_CATEGORY, GenericConst.CATEGORY_AUDIO_PLAYER);
        return intent;
    }

    /**
     * Dispatches the notification button broadcasts; a missing or unknown action is ignored.
     */
    public void handleAudioPlayerIntent(Intent intent) {
        String action = intent.getAction();
        if(action == null) return;
        switch (action) {
            case GenericConst.ACTION_AUDIO_PLAYER_NEXT: {
                this.next(context);
                break;
            }
            case GenericConst.ACTION_AUDIO_PLAYER_PREV: {
                this.previous(context);
                break;
            }
            case GenericConst.ACTION_AUDIO_PLAYER_PAUSE: {
                if(isPlaying) {
                    this.pause();
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                }
                else  {
                    // When play() must start a download first, mediaPlayer can still be null here,
                    // so updatePlaybackState returns without effect and the notification is
                    // refreshed again once the new player is prepared.
                    this.play(context);
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
                showNotification(getPlaybackProgress());
                break;
            }
            default:
        }
    }

    /**
     * Publishes title, issue name, cover and duration to the session so lock-screen and Bluetooth
     * controls show the current track; it runs once the player is prepared.
     */
    private void updateMetadataSession() {
        if(mediaPlayer == null) return;

        String title = getCurrentArticle().getArticleTitle();
        String artist = issue.issueName;
        long duration = 0;
        // If the player is in a state where getDuration throws, the duration is published as 0.
        try {
            duration = mediaPlayer.getDuration();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mediaSession.setMetadata(
                new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, backgroundBitmap)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build()
        );
    }

    /**
     * The advertised actions are fixed. PLAYING is published only if the player really is playing;
     * otherwise, unless PAUSED was requested, the builder's default state is sent.
     */
    private void updatePlaybackState(int state) {
        if (mediaPlayer == null) return;
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        try {
            if (state == PlaybackStateCompat.STATE_PLAYING && mediaPlayer.isPlaying()) {
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), 1.0f);
            }
            if(state == PlaybackStateCompat.STATE_PAUSED) {
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition(), 1.0f);
            }
        }
        catch(IllegalStateException e) {
            e.printStackTrace();
        }
        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Wraps around both ends; e.g. with 5 articles, previous from index 0 gives 4 and next from
     * index 4 gives 0.
     */
    public void setCurrentPlayerIndex(int index) {
        if (index < 0)
            this.currentPlayerIndex = nbArticles - 1;
        else if (index >= nbArticles)
            this.currentPlayerIndex = 0;
        else
            this.currentPlayerIndex = index;
    }

    /**
     * Joins app id, issue contentId, article id and timestamp with '|' and hashes the result with
     * SHA-1; the same timestamp string is sent alongside, so both must come from one value.
     */
    private String generateToken(String timestamp) {
        String str = AppParameters.APP_ID + "|" + issue.contentId + "|" + getCurrentArticle().getArticleId() + "|" + timestamp;
        return Utils.sha1(str);
    }

    /**
     * Signs the token with HMAC-SHA256, keyed by the issue's PDF key.
     */
    private String generateSignToken(String token) {
        return Utils.hmacSha256(token, issue.getPDFKey());
    }

    /**
     * Without network only a toast is shown and the current player is left untouched. Each call
     * starts its own download thread, so rapid skips can run several downloads at once.
     */
    private void prepareToPlay(final Context context) {
        if(Utils.isNetworkReachable(context)) {
            Thread thread = new Thread(() -> {
                try {
                    // Checks the index against the live article list and does nothing when no
                    // issue is set.
                    if (issue != null && issue.getArticles().size() > currentPlayerIndex) {
                        // Unix time in seconds; the same string feeds the token and the timestamp
                        // header.
                        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                        final String token = generateToken(timestamp);
                        final String signToken = generateSignToken(token);
                        isLoading = true;
                        if(callback.get() != null) callback.get().didStartLoading();
                        Article article = issue.getArticles().get(currentPlayerIndex);
                        URL url = new URL(article.getAudioURL().toString());
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        // The token, its signature and the timestamp travel as three request
                        // headers; the response body is the audio itself.
                        connection.setRequestProperty("X-MOZZO-TOKEN", token);
                        connection.setRequestProperty("X-MOZZO-SIGN", signToken);
                        connection.setRequestProperty("X-MOZZO-TS", timestamp);

                        InputStream input = connection.getInputStream();

                        // A new, uniquely named temp file per download, so concurrent downloads
                        // never write to the same file.
                        File tempFile = File.createTempFile("audio", "mp3", context.getCacheDir());
                        // Try-with-resources closes both the response stream and the file even if
                        // the copy fails.
                        try (input; FileOutputStream output = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[4096];
                            int bytesRead = 0;
                            // Copies in 4 KB chunks until read returns -1 at end of stream.
                            while ((bytesRead = input.read(buffer)) != -1) {
                                output.write(buffer, 0, bytesRead);
                            }
                        }

                        // Any previous player is stopped and released before it is replaced, so
                        // only one track plays at a time. Two downloads (next pressed twice) may
                        // end together, so one swap at a time.
                        synchronized (this) {
                            releaseMediaPlayer();

                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setDataSource(tempFile.getAbsolutePath());
                            // The player holds the file open from here, so its name can leave the cache.
                            tempFile.delete();
                            mediaPlayer.prepareAsync();
                        }

                        // This worker thread has no Looper, so the player's events are delivered
                        // on the main looper and both listeners below run on the main thread.
                        mediaPlayer.setOnPreparedListener(mp -> {
                            isLoading = false;
                            // Starting here, rather than in the worker, ties playback to the
                            // moment preparation completes; state, session and notification are
                            // refreshed only afterwards.
                            mediaPlayer.start();
                            isPlaying = true;
                            updateMetadataSession();
                            showNotification(0);
                            startProgressUpdateTimer();
                            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                            if(callback.get() != null) callback.get().didStartPlaying();
                        });

                        mediaPlayer.setOnCompletionListener(mp -> {
                            // Completion advances to the next article and wraps to the first after
                            // the last, so the issue plays as an endless loop.
                            this.next(context);
                        });
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // The loader gives way to the play button again, on the main thread.
                    isLoading = false;
                    progressUpdateHandler.post(() -> { if (callback.get() != null) callback.get().didPause(); });
                }
            });
            thread.start();
        }
        else {
            Toast.makeText(context, context.getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops and releases but leaves the field pointing at the released player; its only caller
     * assigns a new player right after.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    /**
     * Unlike next and previous, an out-of-range index is ignored rather than wrapped; setIssue
     * must have been called first.
     */
    public void playArticle(final Context context, int index) {
        if(index >= issue.getArticles().size() || index < 0) return;
        this.currentPlayerIndex = index;
        prepareToPlay(context);
    }

    /**
     * With no player yet this downloads the current article; otherwise it resumes the existing
     * player straight away.
     */
    public void play(final Context context) {
        if(mediaPlayer == null) {
            prepareToPlay(context);
        }
        else {
            mediaPlayer.start();
            isPlaying = true;
            startProgressUpdateTimer();
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            showNotification(getPlaybackProgress());
            if (callback.get() != null) callback.get().didPlay();
        }
    }

    public void pause() {
        // A no-op unless a player exists and isPlaying is true; stopping the timer ends the
        // one-second progress loop.
        if(mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            isPlaying = false;
            stopProgressUpdateTimer();
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            showNotification(getPlaybackProgress());
            if (callback.get() != null) callback.get().didPause();
        }
    }

    /**
     * Does nothing without a current article. didPlayNext fires as soon as the download starts,
     * and the old track keeps playing until the new player replaces it.
     */
    public void next(final Context context) {
        Article article = getCurrentArticle();
        if(article != null) {
            setCurrentPlayerIndex(this.currentPlayerIndex + 1);
            prepareToPlay(context);
            if (callback.get() != null) callback.get().didPlayNext();
        }
    }

    public void previous(final Context context) {
        Article article = getCurrentArticle();
        if(article != null) {
            setCurrentPlayerIndex(this.currentPlayerIndex - 1);
            prepareToPlay(context);
            if (callback.get() != null) callback.get().didPlayPrev();
        }
    }

    /**
     * Takes a percentage from 0 to 100 and ignores anything outside; e.g. 25 on a 240000 ms track
     * seeks to 60000 ms.
     */
    public void seekTo(long progress) {
        if(mediaPlayer != null && progress >= 0 && progress <= 100) {
            int duration = mediaPlayer.getDuration();
            int newPosition = (int) (duration * progress / 100.0);
            mediaPlayer.seekTo(newPosition);
        }
    }

    /**
     * Returns null when no issue is set or the index is past the end of the list.
     */
    public Article getCurrentArticle() {
        if(issue != null && currentPlayerIndex < issue.getArticles().size()) {
            return issue.getArticles().get(this.currentPlayerIndex);
        }
        return null;
    }

    /**
     * Falls back to 0 in the same cases where getCurrentArticle returns null.
     */
    public int getCurrentArticleIndex() {
        if(issue != null && currentPlayerIndex < issue.getArticles().size()) {
            return this.currentPlayerIndex;
        }
        return 0;
    }

    /**
     * Truncated percentage of the track played; e.g. 45000 ms of 180000 ms gives 25. It is 0 with
     * no player, while paused, or when the duration is not positive.
     */
    public int getPlaybackProgress() {
        int currentPosition = 0;
        int duration = 0;
        int progress = 0;
        // Check that the source is valid
        if(mediaPlayer == null)
            return 0;
        try {
            if (mediaPlayer.isPlaying()) {
                duration = mediaPlayer.getDuration();
                currentPosition = mediaPlayer.getCurrentPosition();

                if (duration > 0) {
                    progress = (int) ((float) currentPosition / duration * 100);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * Uses the article's stored audio time in milliseconds, not the player, so it works before the
     * track is downloaded; e.g. 185500 ms gives 185.5 s, 3 minutes and 5 seconds, "03:05". A
     * current article is required.
     */
    public String getAudioDurationFormatted() {
        Article article = getCurrentArticle();
        double duration = article.getAudioTime();

        duration /= 1000.0;
        int minutes = (int) (duration / 60);
        int seconds = (int) (duration % 60);
        return String.format("%02d:%02d", minutes, seconds);
    }

    public String getAudioElapsedFormatted() {
        if (mediaPlayer == null)
            return "0:00";

        // Elapsed time comes from the player; e.g. 75400 ms gives 75.4 s and formats as "01:15".
        double elapsed = mediaPlayer.getCurrentPosition() / 1000.0;
        int minutes = (int) (elapsed / 60);
        int seconds = (int) (elapsed % 60);
        return String.format("%02d:%02d", minutes, seconds);
    }

    private void startProgressUpdateTimer() {
        // Cancelling first keeps at most one loop queued. Each tick republishes the playback state
        // and re-posts itself while a player exists and isPlaying is true; the loop ends as soon
        // as that stops holding.
        stopProgressUpdateTimer();
        progressUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && isPlaying) {
                    updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    int progress = getPlaybackProgress();

                    // Progress stays 0 through the first percent of the track, so the notification
                    // and listener update only after that; e.g. on a 300000 ms track the first
                    // update comes after about 3 seconds.
                    if(progress > 0) {
                        showNotification(progress);

                        if(isLoading) {
                            isLoading = false;
                        }

                        if(callback.get() != null) callback.get().onProgressUpdate(progress);
                    }
                    progressUpdateHandler.postDelayed(this, 1000);
                }
            }
        };
        progressUpdateHandler.postDelayed(progressUpdateRunnable, 1000);
    }

    private void stopProgressUpdateTimer() {
        // Cancels only the latest runnable, which suffices because startProgressUpdateTimer always
        // cancels the previous one before creating a new one.
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable);
    }

}
