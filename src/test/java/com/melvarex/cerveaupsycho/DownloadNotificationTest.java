/*
 * Runs a real issue download against a local HTTP server and steers it through the download
 * notification's action buttons, delivered to MainActivity as new intents. setUp serves the sample
 * PDF slowly after its first 500 bytes and launches the app. It then points issue 1001 at that
 * server and starts the download, waiting until the partial file holds 500 bytes and the
 * notification has its first action. The volatile fields slow and lastRange are shared between the
 * server's thread and the test. Clearing slow sends the rest at full speed, and lastRange keeps
 * the Range header of the latest request so a resume can be checked.
 */
package com.melvarex.cerveaupsycho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.melvarex.AppHost;
import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The download notification's actions, delivered to the running MainActivity as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

    /**
     * Bound to loopback on port 0, so the system picks a free port, which setUp then writes into
     * the issue's URL.
     */
    private HttpServer fileHost;
    /**
     * Read on the server's handler thread, hence volatile. tearDown clears it so an unfinished
     * response stops sleeping between chunks.
     */
    private volatile boolean slow = true;
    private volatile String lastRange;
    private ActivityController<MainActivity> controller;
    private Issue issue;
    private byte[] pdf;

    @Before
    public void setUp() throws Exception {
        pdf = Files.readAllBytes(new File("stubs/server/data/issues/sample.pdf").toPath());
        // Sends 500 bytes, then 10 every 50 ms while slow.
        fileHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fileHost.createContext("/", exchange -> {
            // Keeps the latest request's Range header, null for a plain request, so the resume
            // test can compare it.
            String range = lastRange = exchange.getRequestHeaders().getFirst("Range");
            // Strips every non-digit, so "bytes=700-" gives a start offset of 700.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Answers 206 with the remaining length for a range request, otherwise 200 with the
            // whole length.
            exchange.sendResponseHeaders(range == null ? 200 : 206, pdf.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = from; i < pdf.length; i += 10) {
                    // From byte 500 on, while slow, each 10-byte chunk waits 50 ms, which leaves
                    // the test time to pause or cancel mid-file.
                    if (slow && i >= 500) Thread.sleep(50);
                    // Math.min keeps the last chunk inside the array when the length is not a
                    // multiple of 10.
                    body.write(pdf, i, Math.min(10, pdf.length - i));
                    body.flush();
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        fileHost.start();

        controller = AppHost.launch(null);
        assertTrue(waitFor(GenericMagDataHolder.getSharedInstance()::isAppStartupCompleted));
        issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId("1001");
        // Sends the issue's PDF download to the local handler above.
        issue.pdfURL = "http://127.0.0.1:" + fileHost.getAddress().getPort() + "/1001.pdf";
        // As the details screen's download button does.
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(controller.get(), issue);
        // The 500 bytes guarantee that a pause keeps a nonempty part. A non-null action(0) means
        // the notification is posted with its buttons.
        assertTrue(waitFor(() -> tmpFile().length() >= 500 && action(0) != null));
    }

    @After
    public void tearDown() {
        slow = false;
        controller.destroy();
        fileHost.stop(0);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) AppHost.run(10);
        return condition.getAsBoolean();
    }

    private File tmpFile() {
        // The partial file is the PDF's name with "_tmp" added, in the issue's storage folder. The
        // finished file is "1001.pdf".
        return new File(issue.getLocalStoragePath(), "1001.pdf_tmp");
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null once the notification is removed, which the cancel test waits for.
        return shadowOf(manager).getNotification(268);
    }

    private PendingIntent action(int index) {
        Notification notification = notification();
        // Returns null instead of throwing while the notification or its actions are missing, so
        // it can be polled inside waitFor.
        return notification == null || notification.actions == null || notification.actions.length <= index
                ? null : notification.actions[index].actionIntent;
    }

    /** The tap on a notification action: the intent reaches the singleTask MainActivity through onNewIntent. */
    private void tap(PendingIntent pendingIntent) {
        // getSavedIntent gives the intent the PendingIntent wraps, which then reaches onNewIntent.
        controller.newIntent(shadowOf(pendingIntent).getSavedIntent());
    }

    @Test
    public void pauseKeepsThePartThenResumeCompletesAndReadOpensTheIssue() throws Exception {
        tap(action(0));
        // The first action pauses, and its title turning to the resume string shows the pause took
        // effect.
        assertTrue(waitFor(() -> controller.get().getString(R.string.download_resume).equals(String.valueOf(notification().actions[0].title))));
        // The size kept after pausing is the offset the resume must ask for.
        long kept = tmpFile().length();
        assertTrue(kept >= 500);

        // Full speed for the rest, so the resumed download ends within the wait.
        slow = false;
        tap(action(0));
        File pdfFile = new File(issue.getLocalStoragePath(), "1001.pdf");
        // The test treats a content intent on the notification as the sign that the download is
        // complete.
        assertTrue(waitFor(() -> notification() != null && notification().contentIntent != null));
        // "bytes=N-" proves the resume asked only for the missing tail.
        assertEquals("bytes=" + kept + "-", lastRange);
        // Byte-for-byte equality shows the kept part and the tail were joined without gap or
        // overlap.
        assertArrayEquals(pdf, Files.readAllBytes(pdfFile.toPath()));

        tap(notification().contentIntent);
        assertEquals("1001", AppHost.started(controller.get(), ReaderActivity.class).getStringExtra("contentId"));
    }

    @Test
    public void cancelRemovesTheIssueFiles() throws Exception {
        // The second action cancels. The storage folder must go, the notification must go, and the
        // issue must leave the download queue.
        tap(action(1));
        assertTrue(waitFor(() -> !new File(issue.getLocalStoragePath()).exists() && notification() == null));
        assertFalse(DownloadManager.getDownloadManager().isIssueInDownloadQueue(issue));
    }
}
