/*
 * Runs issue downloads end to end through the download service and a DownloadManager fragment.
 * They go against the stub server and against a local HttpServer whose answers can be cut or
 * slowed. setUp registers for IssueDownloadEvent on the bus and starts the service, the manager
 * and the file host. tearDown runs the recorded shutdown steps, releases the slow answers and
 * resets the wifi-only flag. awaitEnd polls the recorded events until one for the given issue is
 * neither started, running nor pending.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.cerveaupsycho.DownloadService;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.IssueDownloadEvent.DownloadState;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static StubServer server;
    /**
     * The sample PDF that downloads here are checked against byte for byte.
     */
    private static byte[] pdf;
    private final List<IssueDownloadEvent> events = new CopyOnWriteArrayList<>();
    private GenericMagDataHolder app;
    private DownloadManager downloadManager;
    /**
     * Holds shutdown steps for each started service and screen. tearDown runs them, and the
     * restart test runs and clears them earlier.
     */
    private final List<Runnable> running = new java.util.ArrayList<>();

    // A file host that cuts the first answer after 500 bytes, or sends the rest slowly until released.
    private HttpServer fileHost;
    /**
     * Volatile because the server's handler thread reads it.
     */
    private volatile boolean cutFirstAnswer;
    /**
     * While its count is 1, the handler sends the bytes after the first 500 at one every 50 ms.
     * countDown lets them go at full speed.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Records the Range header of each request in arrival order, or the string null when the
     * header is absent.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty(GenericMagDataHolder.SERVER_URL_PROPERTY, server.baseUrl());
        pdf = Files.readAllBytes(new File("stubs/server/data/issues/sample.pdf").toPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = GenericMagDataHolder.getSharedInstance();
        EventBus.getDefault().register(this);
        downloadManager = startDownloadManager();

        fileHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fileHost.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Every non-digit is stripped, so bytes=500- gives 500, and no header gives 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A range answer is a 206 with the length still to send, so a resume from 500 declares
            // pdf.length - 500.
            exchange.sendResponseHeaders(range == null ? 200 : 206, pdf.length - from);
            OutputStream body = exchange.getResponseBody();
            // The first 500 bytes from the start point go out at once.
            body.write(pdf, from, 500);
            body.flush();
            // A handler that throws makes the server drop the connection.
            if (cutFirstAnswer && ranges.size() == 1) throw new IOException("cut");
            try {
                // Then a byte at a time until released.
                for (int i = from + 500; i < pdf.length; i++) {
                    if (release.getCount() > 0) Thread.sleep(50);
                    body.write(pdf, i, 1);
                    body.flush();
                }
                body.close();
            } catch (Exception e) {
                // the client went away
            }
        });
        fileHost.start();
    }

    /** The app's start: a download service bound and a download manager in a screen, ended in tearDown. */
    private DownloadManager startDownloadManager() {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // Lets bindService on the app reach this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        DownloadManager manager = new DownloadManager();
        // The manager is added without a container under the download_fragment tag, and the looper
        // is then idled so its startup runs.
        screen.get().getSupportFragmentManager().beginTransaction().add(manager, "download_fragment").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        running.add(() -> {
            screen.destroy();
            service.destroy();
        });
        return manager;
    }

    @After
    public void tearDown() {
        // Shutdown runs first, then the latch is released so handler threads still sending bytes
        // can finish before the host stops.
        running.forEach(Runnable::run);
        release.countDown();
        fileHost.stop(0);
        EventBus.getDefault().unregister(this);
        // Static, so it is reset here for the next test.
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = false;
    }

    @Subscribe
    public void onEvent(IssueDownloadEvent event) {
        events.add(event);
    }

    private Issue issue(String contentId, String base, long pdfSize) throws Exception {
        // Each issue gets a main URL and a spare one under spare/, both on the given base, and
        // asks for all of its parts.
        JSONObject json = new JSONObject().put("contentId", contentId).put("productType", "free")
                .put("pdfFileSize", pdfSize).put("documentURL", base + "files/" + contentId + "/" + contentId + ".pdf")
                .put("documentSpareURL", base + "spare/files/" + contentId + "/" + contentId + ".pdf");
        Issue issue = new Issue();
        issue.fillObjectFromJSON(json);
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        return issue;
    }

    private String fileHostBase() {
        // Returns the loopback address the file host was bound to, with the port it chose.
        return "http://127.0.0.1:" + fileHost.getAddress().getPort() + "/";
    }

    private DownloadState awaitEnd(String contentId) throws InterruptedException {
        // Runs at most 2000 rounds, each idling the main looper for 50 ms and sleeping 10 ms, and
        // every round scans all events from the start.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (IssueDownloadEvent event : events) {
                DownloadState state = event.getDownloadState();
                // The first end state found wins, so tests that download the same id twice clear
                // events in between.
                if (event.getIssueContentId().equals(contentId) && state != DownloadState.STARTED && state != DownloadState.RUNNING
                        && state != DownloadState.PENDING) return state;
            }
            Thread.sleep(10);
        }
        // The message lists every event seen, which tells a stuck download apart from one that
        // ended under another id.
        throw new AssertionError("no end of download for " + contentId + ": "
                + events.stream().map(event -> event.getIssueContentId() + " " + event.getDownloadState()).toList());
    }

    private File tmpFile(Issue issue) {
        // A partial download sits next to the final file with _tmp appended, and the cut and
        // resume tests read its length.
        return new File(issue.getLocalStoragePath(), issue.pdfOriginalFileName + "_tmp");
    }

    @Test
    public void freeIssueIsDownloadedFromTheServerAndStored() throws Exception {
        // The reflow size comes from a real fetch of the zip, so the declared size matches what
        // the server sends.
        JSONObject json = new JSONObject().put("contentId", "1003").put("productType", "free")
                .put("pdfFileSize", pdf.length).put("documentURL", server.baseUrl() + "files/1003/1003.pdf")
                .put("reflowFileSize", download(server.baseUrl() + "files/1003/reflow.zip").length).put("reflowURL", server.baseUrl() + "files/1003/reflow.zip");
        Issue issue = new Issue();
        issue.fillObjectFromJSON(json);
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);

        DownloadIssueAction.execute(app, issue);

        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("1003"));
        File folder = new File(issue.getLocalStoragePath());
        assertArrayEquals(pdf, Files.readAllBytes(new File(folder, "1003.pdf").toPath()));
        assertTrue(new File(folder, "reflow/reflow.json").isFile());
        assertTrue(new File(folder, "reflow/html/a1.html").isFile());
        assertEquals("1003", new JSONObject(GenericFileUtils.readEncryptedFileFromExternalStorage(folder.getPath(), "1003.json")).getString("contentId"));
        // No _tmp file may be left once the download has been installed.
        assertEquals(0, folder.list((dir, name) -> name.endsWith("_tmp")).length);
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        assertFalse(downloadManager.isIssueInDownloadQueue(issue));
    }

    private static byte[] download(String url) throws Exception {
        try (java.io.InputStream input = new java.net.URL(url).openStream()) {
            return input.readAllBytes();
        }
    }

    @Test
    public void downloadQueueSurvivesARestart() throws Exception {
        // Both issues are on the slow file host, which holds the first one mid-transfer while the
        // second waits.
        Issue running = issue("2003", fileHostBase(), pdf.length);
        Issue waiting = issue("2004", fileHostBase(), pdf.length);
        DownloadIssueAction.execute(app, running);
        DownloadIssueAction.execute(app, waiting);
        // Waits until at least the first 500 bytes are in the temp file, so the stop happens
        // mid-download.
        for (int i = 0; i < 2000 && tmpFile(running).length() < 500; i++) Thread.sleep(10);
        // The stopped service's last answer is let through before the restart: a new process never gets it.
        CountDownLatch stopped = new CountDownLatch(1);
        BroadcastReceiver lastAnswer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("result", 0) != 2) stopped.countDown(); // not a progress
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(lastAnswer, new IntentFilter("download_service_event"));
        release.countDown();
        // Destroys the first screen and service, then clears the steps so tearDown does not
        // destroy them a second time.
        this.running.forEach(Runnable::run);
        this.running.clear();
        for (int i = 0; i < 500 && stopped.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(lastAnswer);
        // Events from before the restart are dropped so awaitEnd sees only the new run.
        events.clear();

        DownloadManager restarted = startDownloadManager();
        // The restarted manager must reload the queued issues.
        for (int i = 0; i < 500 && !restarted.isIssueInDownloadQueue(waiting); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(restarted.isIssueInDownloadQueue(running));
        // The interrupted issue is asked for again, and both issues must then finish.
        DownloadIssueAction.execute(app, running);
        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("2003"));
        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("2004"));
        // The second request the file host saw carried a byte range, so 2003 went on from its
        // partial file.
        assertTrue(ranges.get(1).startsWith("bytes="));
        assertArrayEquals(pdf, Files.readAllBytes(new File(running.getLocalStoragePath(), "2003.pdf").toPath()));
    }

    @Test
    public void cancelledDownloadLeavesNothing() throws Exception {
        Issue issue = issue("2001", fileHostBase(), pdf.length);
        DownloadIssueAction.execute(app, issue);
        // With the latch still held, the answer stays mid-transfer after 500 bytes, so the cancel
        // reaches a running download.
        for (int i = 0; i < 2000 && tmpFile(issue).length() < 500; i++) Thread.sleep(10);

        downloadManager.cancelDownload(issue);

        assertEquals(DownloadState.DOWNLOAD_CANCELLED, awaitEnd("2001"));
        // The folder may be removed a little after the cancelled event, so its removal is polled.
        for (int i = 0; i < 500 && new File(issue.getLocalStoragePath()).exists(); i++) Thread.sleep(10);
        assertFalse(new File(issue.getLocalStoragePath()).exists());
        assertFalse(downloadManager.isIssueInDownloadQueue(issue));
    }

    @Test
    public void cutDownloadFailsThenResumesFromItsLength() throws Exception {
        cutFirstAnswer = true;
        // Released at once so that the resumed answer streams without delay.
        release.countDown();
        Issue issue = issue("1001", fileHostBase(), pdf.length);
        issue.pdfSpareURL = fileHostBase() + "down/1001.pdf";
        // /down/ closes the exchange without a response, so the spare URL fails too and the first
        // attempt ends as FAILED.
        fileHost.createContext("/down/", exchange -> exchange.close());

        DownloadIssueAction.execute(app, issue);
        assertEquals(DownloadState.FAILED, awaitEnd("1001"));
        // The 500 bytes received before the cut stay in the temp file.
        assertEquals(500, tmpFile(issue).length());

        events.clear();
        DownloadIssueAction.execute(app, issue);
        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("1001"));
        // The retry asked for bytes=500-, which is the temp file's length.
        assertEquals("bytes=500-", ranges.get(ranges.size() - 1));
        assertArrayEquals(pdf, Files.readAllBytes(new File(issue.getLocalStoragePath(), "1001.pdf").toPath()));
    }

    @Test
    public void spareUrlServesWhenTheMainHostIsDown() throws Exception {
        Issue issue = issue("2002", server.baseUrl(), pdf.length);
        // The main URL points at /down/, which closes without answering, so only the spare on the
        // stub server can succeed.
        issue.pdfURL = fileHostBase() + "down/2002.pdf";
        issue.pdfSpareURL = server.baseUrl() + "spare/files/1001/1001.pdf";
        fileHost.createContext("/down/", exchange -> exchange.close());

        DownloadIssueAction.execute(app, issue);

        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("2002"));
    }

    @Test
    public void serverDownFailsTheDownload() throws Exception {
        server.setDown(true);
        try {
            DownloadIssueAction.execute(app, issue("1001", server.baseUrl(), pdf.length));
            assertEquals(DownloadState.FAILED, awaitEnd("1001"));
        } finally {
            // Restored in finally so the shared stub server is up for later tests.
            server.setDown(false);
        }
    }

    @Test
    public void sizeOtherThanDeclaredFailsAndKeepsNothing() throws Exception {
        // Declares 10 bytes more than the server sends.
        Issue issue = issue("1001", server.baseUrl(), pdf.length + 10);

        DownloadIssueAction.execute(app, issue);

        assertEquals(DownloadState.FAILED, awaitEnd("1001"));
        assertFalse(tmpFile(issue).exists());
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
    }

    @Test
    public void deletedIssueIsNoLongerOnStorage() throws Exception {
        Issue issue = issue("1001", server.baseUrl(), pdf.length);
        DownloadIssueAction.execute(app, issue);
        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("1001"));

        LocalStorageManager.getLocalStorageManagerSharedInstance().deleteIssue(issue);

        // Checked right after deleteIssue, without polling.
        assertFalse(new File(issue.getLocalStoragePath()).exists());
        assertFalse(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
    }

    @Test
    public void completeTempFileLeftByAStopIsInstalled() throws Exception {
        byte[] reflow = download(server.baseUrl() + "files/1003/reflow.zip");
        Issue issue = issue("1003", server.baseUrl(), pdf.length);
        issue.fillObjectFromJSON(issue.parseToJSON().put("reflowFileSize", reflow.length).put("reflowURL", server.baseUrl() + "files/1003/reflow.zip"));
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        tmpFile(issue).getParentFile().mkdirs();
        // Writes full-length temp files for the PDF and the reflow, as a stop after the last byte
        // would leave them.
        Files.write(tmpFile(issue).toPath(), pdf);
        Files.write(new File(issue.getLocalStoragePath(), "reflow.zip_tmp").toPath(), reflow);

        DownloadIssueAction.execute(app, issue);

        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("1003"));
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isReflowDownloadedForIssue(issue));
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue));
        long downloadTime = LocalStorageManager.getLocalStorageManagerSharedInstance().getDownloadTimestampForIssue(issue);
        // The download time must be set at install, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - downloadTime) < 60_000);
    }

    @Test
    public void completeTempFileOfAMiddlePartIsInstalledAndTheLastPartFollows() throws Exception {
        byte[] zip = download(server.baseUrl() + "files/1003/reflow.zip");
        Issue issue = issue("1003", server.baseUrl(), pdf.length);
        issue.fillObjectFromJSON(issue.parseToJSON().put("reflowFileSize", zip.length).put("reflowURL", server.baseUrl() + "files/1003/reflow.zip")
                .put("enrichmentFileSize", zip.length).put("enrichmentURL", server.baseUrl() + "files/1003/enrichment.zip"));
        issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        new File(issue.getLocalStoragePath()).mkdirs();
        // Only the enrichment part has a complete temp file, so the PDF and reflow still come from
        // the server.
        Files.write(new File(issue.getLocalStoragePath(), "enrichment.zip_tmp").toPath(), zip);

        DownloadIssueAction.execute(app, issue);

        assertEquals(DownloadState.SUCCESSFUL, awaitEnd("1003"));
        // The enrichment temp file holds the reflow zip's bytes, so it unpacks to
        // enrichment/reflow.json.
        assertTrue(new File(issue.getLocalStoragePath(), "enrichment/reflow.json").isFile());
        assertTrue(LocalStorageManager.getLocalStorageManagerSharedInstance().isReflowDownloadedForIssue(issue));
    }

    @Test
    public void wifiOnlySettingHoldsTheDownloadOnMobileData() throws Exception {
        AppParameters.DOWNLOAD_ON_WIFI_ONLY = true;
        Issue issue = issue("1001", server.baseUrl(), pdf.length);

        DownloadIssueAction.execute(app, issue);

        // With the flag set, the issue is not queued at all, and tearDown resets the flag
        // afterwards.
        assertFalse(downloadManager.isIssueInDownloadQueue(issue));
    }
}
