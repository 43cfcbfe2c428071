/*
 * Shows the single media-style notification for podcast playback, reusing one
 * NotificationCompat.Builder for every update. Callers set the media session and an optional
 * description, then call showPlayNotification or showPauseNotification. Each call rebuilds the
 * content from the session's current metadata, replaces the actions with a play or pause button
 * plus a close button, and reposts under the same id. Every button opens MainActivity with the
 * podcast category and the player command as its intent action, and cancelNotification removes the
 * notification.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

public class PodcastNotificationManager extends ContextWrapper {
    /**
     * A fixed id makes each show call replace the previous notification instead of adding another;
     * it is also the request code of every button's PendingIntent.
     */
    private static final int NOTIFICATION_ID = 810;

    /**
     * Created once with the audio channel id, so settings from earlier calls, such as the title,
     * remain unless overwritten.
     */
    private final NotificationCompat.Builder notificationBuilder;
    private final NotificationManagerCompat notificationManager;
    private MediaSessionCompat mediaSession;
    private String description;

    public PodcastNotificationManager(Context base) {
        super(base);
        notificationManager = NotificationManagerCompat.from(getBaseContext());
        notificationBuilder = new NotificationCompat.Builder(getBaseContext(), getString(R.string.audio_notification_channel_id));
    }

    public PodcastNotificationManager setSession(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        return this;
    }

    public PodcastNotificationManager setDescription(String description) {
        this.description = description;
        return this;
    }

    private void setUpNotificationBuilder() {
        notificationBuilder.setSmallIcon(R.drawable.ic_podcast);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Without a session, only the icon, time and visibility are set, and the title and text
        // from an earlier call are kept.
        if (mediaSession == null) {
            return;
        }
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat mediaDescription = mediaMetadata.getDescription();

        // The compact view shows actions 0 and 1, which are the play or pause button and the close
        // button added after it.
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1));

        notificationBuilder.setContentTitle(mediaDescription.getTitle());
        notificationBuilder.setContentText(mediaDescription.getSubtitle());
        notificationBuilder.setContentIntent(controller.getSessionActivity());

        // Uses artwork from the session metadata when present, and otherwise the launcher icon.
        if (mediaDescription.getIconBitmap() == null) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setLargeIcon(mediaDescription.getIconBitmap());
        }

        // The description appears as sub text only when it is non-empty; clearing the description
        // leaves the previous sub text on the reused builder.
        if (!Utils.isEmptyString(this.description)) {
            notificationBuilder.setSubText(this.description);
        }
    }

    public void showPlayNotification() {
        setUpNotificationBuilder();
        // The notification is not ongoing while the play button is shown, so the user can dismiss
        // it; the pause variant marks it ongoing.
        notificationBuilder.setOngoing(false);
        // The builder is reused, so the old actions must be removed first or the buttons would
        // pile up on each update.
        notificationBuilder.mActions.clear();
        // Build a new notification according to the current state of the MediaPlayer
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction(GenericConst.ACTION_AUDIO_PLAY);

        // All buttons share the request code and target, but their different intent actions make
        // Android treat them as distinct PendingIntents, so each keeps its own command.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, notificationIntent, Utils.getFlagImmutable());
        notificationBuilder.addAction(
                new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.play), pendingIntent));

        addClosePlayerAction();
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void showPauseNotification() {
        setUpNotificationBuilder();

        notificationBuilder.setOngoing(true);
        notificationBuilder.mActions.clear();
        // Build a new notification according to the current state of the MediaPlayer
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction(GenericConst.ACTION_AUDIO_PAUSE);

        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, notificationIntent, Utils.getFlagImmutable());
        notificationBuilder.addAction(
                new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.pause), pendingIntent));

        addClosePlayerAction();
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void addClosePlayerAction() {
        Intent notificationIntent = getNotificationIntent();
        notificationIntent.setAction(GenericConst.ACTION_AUDIO_STOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, notificationIntent, Utils.getFlagImmutable());
        notificationBuilder.addAction(
                new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, getString(com.melvarex.fcframework.R.string.close), pendingIntent));
    }

    /**
     * Each button intent reopens MainActivity tagged with the podcast category; the caller then
     * sets the command as the action.
     */
    private Intent getNotificationIntent() {
        Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
        notificationIntent.putExtra(GenericConst.INTENT_CATEGORY, GenericConst.CATEGORY_PODCAST);
        // Reuse the running activity and clear the activities above it
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
