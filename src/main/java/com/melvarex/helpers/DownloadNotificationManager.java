/*
 * Builds the three download notifications on one shared id, so each call replaces whatever was
 * shown before, and cancelNotification removes it. Every action and tap is an explicit intent to
 * MainActivity carrying the download category, an action string and, where one applies, a content
 * id.
 */
package com.melvarex.helpers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

/**
 * The download notification: pending, progress with stop and cancel, and complete with read. Its
 * actions go to the running MainActivity, which handles them in onNewIntent.
 */
public class DownloadNotificationManager extends ContextWrapper {

    /**
     * Used both as the notification id and as the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 268;

    private final NotificationManagerCompat notificationManager;

    public DownloadNotificationManager(Context base) {
        super(base);
        notificationManager = NotificationManagerCompat.from(base);
    }

    public void showDownloadPendingNotification(int queueSize) {
        // getQuantityString picks the plural form for queueSize and also fills it in as the format
        // argument: for 3, the form for 3 with 3 in its text.
        NotificationCompat.Builder builder = newBuilder(getResources().getQuantityString(R.plurals.download_queue_size, queueSize, queueSize))
                .setContentText(getString(R.string.download_paused));
        // Resume carries no content id, so that extra is null.
        builder.addAction(0, getString(R.string.download_resume), pendingIntent(GenericConst.ACTION_RESUME_DOWNLOAD, null));
        notify(builder);
    }

    public void showDownloadProgressNotification(String contentId, String issueName, int percent, int queueSize) {
        // A determinate bar out of 100, and ongoing so the user can't swipe it away while a
        // download runs.
        NotificationCompat.Builder builder = newBuilder(issueName)
                .setContentText(getResources().getQuantityString(R.plurals.download_queue_size, queueSize, queueSize))
                .setProgress(100, percent, false)
                .setOngoing(true);
        builder.addAction(0, getString(R.string.download_pause), pendingIntent(GenericConst.ACTION_STOP_DOWNLOAD, contentId));
        builder.addAction(0, getString(R.string.download_cancel), pendingIntent(GenericConst.ACTION_CANCEL_DOWNLOAD, contentId));
        notify(builder);
    }

    public void showDownloadCompleteNotification(String contentId, String issueName) {
        // A tap sends the read action for this issue, and autoCancel removes the notification on
        // that tap.
        NotificationCompat.Builder builder = newBuilder(issueName)
                .setContentText(getString(R.string.download_complete))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(GenericConst.ACTION_READ, contentId));
        notify(builder);
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private NotificationCompat.Builder newBuilder(String title) {
        // Only alert once: repeated progress updates on the same id don't sound or vibrate again.
        return new NotificationCompat.Builder(getBaseContext(), getString(R.string.download_notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOnlyAlertOnce(true);
    }

    private void notify(NotificationCompat.Builder builder) {
        // Without the notification permission (API 33), the download goes on silently.
        try {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    private PendingIntent pendingIntent(String action, String contentId) {
        // CLEAR_TOP with SINGLE_TOP lets a MainActivity already in the task take the intent in
        // onNewIntent instead of a new instance starting.
        Intent intent = new Intent(action)
                .setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()))
                .putExtra(GenericConst.INTENT_CATEGORY, GenericConst.CATEGORY_DOWNLOAD)
                .putExtra(GenericConst.CONTENT_ID, contentId)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // All intents share one request code, so they stay distinct only by action; a later intent
        // with the same action updates the extras of the earlier one through FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(getBaseContext(), NOTIFICATION_ID, intent, Utils.getFlagImmutable() | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
