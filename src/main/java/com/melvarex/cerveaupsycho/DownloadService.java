/*
 * Clients bind through LocalBinder and call executeCommand. A start request reads its URLs, path
 * and request id and queues one download on a single worker thread. Stop and cancel set a volatile
 * flag that the worker checks before writing each chunk. The worker tries the main URL and then
 * the spare one. It clears the running state under the service lock and then broadcasts one final
 * result with the temp file's length. Progress broadcasts come at most about every 100 ms along
 * the way.
 */
package com.melvarex.cerveaupsycho;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that downloads one file at a time into "download_path/<file name>_tmp", resuming
 * from the temp file's length, and falling back to the spare URL. Results go out as local
 * broadcasts "download_service_event" with "result": 1 done, 2 progress, 3 failed, 4 stopped,
 * 5 cancelled.
 */
public class DownloadService extends Service {

    /**
     * These values are the "result" codes listeners read from each broadcast.
     */
    private static final int RESULT_DONE = 1;
    private static final int RESULT_PROGRESS = 2;
    private static final int RESULT_FAILED = 3;
    private static final int RESULT_STOPPED = 4;
    private static final int RESULT_CANCELLED = 5;

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * One thread runs downloads in order. A second start waits until the first ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The stop or cancel action asked for the running download, or null. */
    private volatile String interruptAction;
    /**
     * Tells executeCommand whether a stop or cancel has a running download to reach.
     */
    private volatile boolean downloadRunning;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Setting the flag makes a running loop quit at its next chunk. shutdown only stops new
        // tasks.
        interruptAction = GenericConst.ACTION_STOP_DOWNLOAD;
        executor.shutdown();
        super.onDestroy();
    }

    /** Thread-safe: the download runs on the service's own thread. */
    public synchronized void executeCommand(Bundle bundle) {
        String action = bundle.getString("download_action");
        if (GenericConst.ACTION_START_DOWNLOAD.equals(action)) {
            // Clearing the flag first keeps an earlier stop from ending the new download.
            interruptAction = null;
            downloadRunning = true;
            String fileUrl = bundle.getString("file_url");
            String spareUrl = bundle.getString("spare_url");
            String path = bundle.getString("download_path");
            int requestId = bundle.getInt("request_id");
            // The values are read before queuing, so the task does not depend on the bundle
            // afterwards.
            executor.execute(() -> download(requestId, fileUrl, spareUrl, path));
        } else if (GenericConst.ACTION_STOP_DOWNLOAD.equals(action) || GenericConst.ACTION_CANCEL_DOWNLOAD.equals(action)) {
            if (downloadRunning) {
                // The worker sees the flag before its next write and returns stopped or cancelled.
                interruptAction = action;
            } else {
                // Nothing runs: the answer is sent at once, so that the caller's state moves on.
                sendResult(resultForInterruption(action), 0, 0);
            }
        }
    }

    private static int resultForInterruption(String action) {
        return GenericConst.ACTION_CANCEL_DOWNLOAD.equals(action) ? RESULT_CANCELLED : RESULT_STOPPED;
    }

    private void download(int requestId, String fileUrl, String spareUrl, String path) {
        // The temp name comes from the main URL only, so the spare URL writes to the same file and
        // resumes from its length.
        File tmpFile = new File(path, String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, URLUtil.guessFileName(fileUrl, null, null)));
        int result = fetch(fileUrl, tmpFile, requestId);
        // Only a failure moves on to the spare URL. A stop or cancel result returns as is.
        if (result == RESULT_FAILED && !Utils.isEmptyString(spareUrl)) {
            result = fetch(spareUrl, tmpFile, requestId);
        }
        // Reset under the same lock as executeCommand, so a stop that arrives later gets the
        // immediate answer instead of a flag nobody reads.
        synchronized (this) {
            downloadRunning = false;
            interruptAction = null;
        }
        // The size reported is the temp file's length on disk, whatever the outcome.
        sendResult(result, requestId, tmpFile.length());
    }

    /** Appends to the temp file what the server has beyond its length; a file already whole is done. */
    private int fetch(String fileUrl, File tmpFile, int requestId) {
        HttpURLConnection connection = null;
        try {
            tmpFile.getParentFile().mkdirs();
            long length = tmpFile.length();
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A Range request asks only for the missing bytes. An empty file asks for the whole.
            if (length > 0) connection.setRequestProperty("Range", "bytes=" + length + "-");
            int code = connection.getResponseCode();
            // A 416 answer to a range request at the file's length is taken to mean the file is
            // already whole.
            if (code == 416) return RESULT_DONE;
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return RESULT_FAILED;

            // A 200 answer resends the whole file, so counting restarts at 0 and the stream below
            // overwrites the file instead of appending.
            long downloaded = code == HttpURLConnection.HTTP_PARTIAL ? length : 0;
            // A cut answer ends early without an error: it is told by the announced length.
            long expectedEnd = connection.getContentLengthLong() < 0 ? -1 : downloaded + connection.getContentLengthLong();
            long lastReport = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(tmpFile, code == HttpURLConnection.HTTP_PARTIAL)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    String action = interruptAction;
                    if (action != null) return resultForInterruption(action);
                    output.write(buffer, 0, read);
                    downloaded += read;
                    // lastReport starts at 0, so the first chunk always reports progress.
                    if (System.currentTimeMillis() - lastReport > 100) {
                        lastReport = System.currentTimeMillis();
                        sendResult(RESULT_PROGRESS, requestId, downloaded);
                    }
                }
            }
            // A last progress report gives listeners the exact byte count before the final result.
            sendResult(RESULT_PROGRESS, requestId, downloaded);
            // Any count short of the announced end counts as a failure, which lets the spare URL
            // resume from the bytes kept.
            return expectedEnd < 0 || downloaded == expectedEnd ? RESULT_DONE : RESULT_FAILED;
        } catch (IOException | RuntimeException e) {
            // An exception raised while a stop or cancel was pending reports that request, not a
            // failure.
            String action = interruptAction;
            return action != null ? resultForInterruption(action) : RESULT_FAILED;
        } finally {
            // The connection closes on every path, early returns included.
            if (connection != null) connection.disconnect();
        }
    }

    private void sendResult(int result, int requestId, long downloadedSize) {
        Intent intent = new Intent("download_service_event");
        intent.putExtra("result", result);
        intent.putExtra("request_id", requestId);
        intent.putExtra("downloaded_size", downloadedSize);
        // Broadcasts stay inside the app, and listeners tell downloads apart by request id.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
