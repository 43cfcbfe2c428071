/*
 * Each public install method passes its part's file name, declared size and a finishing step to
 * install, which queues the work on the single worker thread. The worker checks the size of the
 * downloaded temporary file, runs the finishing step (a rename, or unpacking an archive after
 * wiping its target folder), then removes the temporary file. On success the stored-issues map is
 * refreshed and the matching callback runs on the main looper. On an IOException the error goes to
 * analytics and a local broadcast, and no callback runs.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs each downloaded part of an issue in its folder, as the reader and LocalStorageManager
 * expect it: "<contentId>.pdf" with the encrypted "<contentId>.json", "indexes.idx", and the
 * archives unpacked into "enrichment/" and "reflow/". Installs run in order on one worker thread;
 * the callbacks come on the main thread. A part whose size is not the declared one is deleted
 * and reported as a failed download.
 */
public class IssueSetUpHandler {

    /**
     * Each method reports one finished part; they run on the main thread after the stored-issues
     * map has been refreshed, and only while a callback is set.
     */
    public interface IssueSetUpHandlerCallback {
        void reportPdfInstallationComplete();

        void reportIndexesInstallationComplete();

        void reportEnrichmentInstallationComplete();

        void reportReflowInstallationComplete();
    }

    private final Context context;
    /**
     * One thread runs the queued installs one at a time, in the order the install methods were
     * called, so two parts never unpack at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * May stay null: installs still run and refresh the map, and only the report is skipped.
     */
    private IssueSetUpHandlerCallback issueSetUpHandlerCallback;

    public IssueSetUpHandler(Context context) {
        this.context = context;
    }

    public void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
        this.issueSetUpHandlerCallback = issueSetUpHandlerCallback;
    }

    public void installPdfOnDevice(Issue issue) {
        // The rename must succeed before the encrypted metadata JSON is written beside the PDF; a
        // failed rename throws, so no JSON is written and the temporary file is deleted.
        install(issue, issue.pdfOriginalFileName, issue.pdfSize, tmpFile -> {
            File folder = new File(issue.getLocalStoragePath());
            if (!tmpFile.renameTo(new File(folder, issue.pdfName))) throw new IOException("rename " + tmpFile);
            GenericFileUtils.saveEncryptedDataInExternalStorage(folder.getPath(), issue.contentId + ".json", issue.parseToJSON().toString());
        }, () -> issueSetUpHandlerCallback.reportPdfInstallationComplete());
    }

    public void installIndexesOnDevice(Issue issue) {
        install(issue, issue.indexesFileName, issue.indexesSize, tmpFile -> {
            if (!tmpFile.renameTo(new File(issue.getLocalStoragePath(), GenericConst.INDEXES_FILE_NAME))) throw new IOException("rename " + tmpFile);
        }, () -> issueSetUpHandlerCallback.reportIndexesInstallationComplete());
    }

    public void installEnrichmentOnDevice(Issue issue) {
        install(issue, issue.enrichmentFileName, issue.enrichmentSize,
                tmpFile -> unzip(tmpFile, new File(issue.getLocalStoragePath(), GenericConst.ENRICHMENT_FOLDER)),
                () -> issueSetUpHandlerCallback.reportEnrichmentInstallationComplete());
    }

    public void installReflowOnDevice(Issue issue) {
        install(issue, issue.reflowFileName, issue.reflowSize,
                tmpFile -> unzip(tmpFile, new File(issue.getLocalStoragePath(), GenericConst.REFLOW_FOLDER)),
                () -> issueSetUpHandlerCallback.reportReflowInstallationComplete());
    }

    private interface PartInstaller {
        void install(File tmpFile) throws IOException;
    }

    private void install(Issue issue, String fileName, long declaredSize, PartInstaller installer, Runnable callback) {
        executor.execute(() -> {
            // Locale.US keeps the formatted temporary name the same whatever the device locale.
            File tmpFile = new File(issue.getLocalStoragePath(), String.format(Locale.US, DownloadManager.TMP_FILE_FORMAT, fileName));
            try {
                // File.length() gives 0 for a missing file, so a missing download also fails here;
                // e.g. a declared 1000 bytes against 998 on disk throws, and the catch deletes the
                // partial file.
                if (tmpFile.length() != declaredSize) throw new IOException(tmpFile + " is not " + declaredSize + " bytes long");
                installer.install(tmpFile);
                // After a successful rename the temporary file no longer exists, so in practice
                // this removes the unpacked archives.
                tmpFile.delete();
            } catch (IOException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                tmpFile.delete();
                // Listeners of this action learn of the failure only through this broadcast with
                // its result extra; no callback method is called.
                Intent failure = new Intent("download_service_event").putExtra("result", 3);
                LocalBroadcastManager.getInstance(context).sendBroadcast(failure);
                return;
            }
            // The refresh runs before the report, so the callback already sees the new part in the
            // stored-issues map.
            mainHandler.post(() -> {
                LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap();
                if (issueSetUpHandlerCallback != null) callback.run();
            });
        });
    }

    private static void unzip(File archive, File folder) throws IOException {
        // The target folder is wiped first, so files from an earlier install of this part don't
        // mix with the new ones.
        GenericFileUtils.deleteFolderRecursively(folder.getPath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[16384];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Needed because an archive may list a file before, or without, an entry for its
                // folder.
                file.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(file)) {
                    // Copies the current entry only: read returns -1 at the end of each entry, not
                    // of the whole archive.
                    for (int read; (read = zip.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
            }
        }
    }
}
