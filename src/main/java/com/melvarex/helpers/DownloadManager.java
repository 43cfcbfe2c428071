/*
 * Keeps a first-in, first-out queue of issues to download and drives a bound download service
 * through the parts of the issue at the head of that queue, one part at a time: document, indexes,
 * enrichment, then reflow. The service reports back through local broadcasts that carry a result
 * code and a request id. The receiver turns these into installs, EventBus events and
 * notifications. Each installed part counts down a latch sized to the number of requested parts;
 * when the latch reaches zero, the head is polled and the next issue is started. The queue is
 * written encrypted to private storage after downloads, cancels, failures, pauses and successes,
 * and is read back asynchronously on create. Progress combines per-part byte counters with the
 * sizes of temp files on disk.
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
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.cerveaupsycho.DownloadService;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.IssueDownloadEvent.DownloadState;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager extends Fragment {

    /**
     * Request ids tag each part request sent to the service and come back in the broadcast's
     * "request_id" extra, so a progress or completion message can be matched to its part.
     */
    private static final int PDF_REQUEST_ID = 268;
    private static final int ENRICHMENT_REQUEST_ID = 269;
    private static final int REFLOW_REQUEST_ID = 270;
    private static final int INDEXES_REQUEST_ID = 818;

    /**
     * Temp file name format: the part's file name with "_tmp" appended, so "a.pdf" becomes
     * "a.pdf_tmp" in the issue's folder. Partial data is looked up under this name.
     */
    public static final String TMP_FILE_FORMAT = "%s_tmp";

    /**
     * Name of the encrypted private file that holds the queue as a JSON array of issues.
     */
    private static final String DOWNLOADS_DUMP_FILE_NAME = "downloads_data_dump";

    /**
     * Singleton reference. getDownloadManager creates it lazily, and onCreate overwrites it with
     * the instance the framework actually created.
     */
    private static DownloadManager downloadManager = null;
    private GenericMagDataHolder genericMagDataHolder;
    private LocalStorageManager localStorageManager;
    private DownloadNotificationManager downloadNotificationManager;

    /**
     * The head is the issue being downloaded and the rest wait in order. The field is null until
     * onCreate runs; isIssueInDownloadQueue checks for that.
     */
    private Queue<Issue> issuesToDownloadQueue;

    private IssueSetUpHandler issueSetUpHandler;

    /**
     * Holds one count per requested part of the head issue. It is rebuilt by
     * configureCountDownLatch on every start and counted down by the install callbacks.
     */
    private CountDownLatch countDownLatch;

    /**
     * Last percentage posted. reportIssueDownloadProgress only posts values above it, and
     * lastProgressEventTime spaces those posts apart.
     */
    private int previousProgress;
    private long lastProgressEventTime;

    /**
     * Bytes of each part received in the current run, from progress broadcasts or from the length
     * of a complete temp file. All four are reset to zero when an issue starts.
     */
    private long downloadedDataOfPdf;
    private long downloadedDataOfIndexes;
    private long downloadedDataOfEnrichment;
    private long downloadedDataOfReflow;

    /**
     * Set when a start is issued and on every progress broadcast. Cleared on failure, pause,
     * cancel and success. When it is false, progress is read from temp files instead of these
     * counters.
     */
    private boolean isDownloadRunning;

    private DownloadService downloadService;
    private boolean serviceBound;
    /**
     * downloadService stays null until the binding arrives, so downloadIssueFile and
     * stopRunningDownloadWithAction depend on onServiceConnected having run.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles "download_service_event" broadcasts. The result code picks the case: 1 means a part
     * finished, 2 progress, 3 failure, 4 paused and 5 cancelled.
     */
    private final BroadcastReceiver downloadEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("result", 0);
            int requestId = intent.getIntExtra("request_id", 0);

            switch (result) {
                case 1: // part downloaded
                    // The head is a nil Issue rather than null when the queue is empty, so late
                    // broadcasts for an emptied queue are dropped here.
                    if (getIssueDownloadQueueHead().isNil()) return;

                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            onPdfDownloadComplete();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            onEnrichmentDownloadComplete();
                            break;
                        case REFLOW_REQUEST_ID:
                            // Reflow is last in the chain, so its completion only installs it and
                            // no further part is launched.
                            issueSetUpHandler.installReflowOnDevice(getIssueDownloadQueueHead());
                            break;
                        case INDEXES_REQUEST_ID:
                            onIndexesDownloadComplete();
                            break;
                    }
                    break;
                case 2: // progress
                    // A progress message marks the download as running again, even after a pause
                    // cleared the flag.
                    isDownloadRunning = true;
                    // Each value replaces the counter of its own part, and progress sums all four
                    // counters. For example, pdf 800 and indexes 40 give 840 bytes.
                    long downloadedSize = intent.getLongExtra("downloaded_size", 0);
                    switch (requestId) {
                        case PDF_REQUEST_ID:
                            downloadedDataOfPdf = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case ENRICHMENT_REQUEST_ID:
                            downloadedDataOfEnrichment = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case REFLOW_REQUEST_ID:
                            downloadedDataOfReflow = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                        case INDEXES_REQUEST_ID:
                            downloadedDataOfIndexes = downloadedSize;
                            reportIssueDownloadProgress();
                            break;
                    }
                    break;
                case 3: // failure
                    isDownloadRunning = false;
                    Issue currentlyDownloadingIssue = getIssueDownloadQueueHead();
                    if (currentlyDownloadingIssue.isNil()) return;
                    String issueContentId = currentlyDownloadingIssue.contentId;
                    // On failure the head is dropped from the queue instead of being kept for a
                    // retry, and this branch starts no next issue.
                    issuesToDownloadQueue.poll();
                    saveDownloadQueueToLocalStorage();
                    EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, DownloadState.FAILED));
                    downloadNotificationManager.cancelNotification();
                    showNoInternetToast();
                    break;
                case 4: // paused
                    isDownloadRunning = false;
                    // On pause the issue stays at the head, so downloadIssue or
                    // continueDownloadForIssue can start it again later.
                    if (getIssueDownloadQueueHead().isNil()) return;
                    saveDownloadQueueToLocalStorage();
                    IssueDownloadEvent pauseEvent = new IssueDownloadEvent(getIssueDownloadQueueHead().contentId, DownloadState.PAUSED);
                    // isDownloadRunning is already false here, so this percentage is computed from
                    // temp file sizes on disk.
                    pauseEvent.setProgress(getCurrentlyDownloadingIssueProgress());
                    EventBus.getDefault().post(pauseEvent);
                    downloadNotificationManager.showDownloadPendingNotification(issuesToDownloadQueue.size());
                    break;
                case 5: // cancelled
                    isDownloadRunning = false;

                    // File deletion runs on a worker thread. Queue changes, events and the next
                    // start are posted back to the main looper, the thread this receiver runs on.
                    Utils.executeTask(() -> {
                        cleanIssueFilesAfterCancellation();

                        HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                            // The head is read again after cleanup, because the queue may have
                            // changed while files were being deleted.
                            if (getIssueDownloadQueueHead().isNil()) return;
                            String cancelledContentId = getIssueDownloadQueueHead().contentId;
                            issuesToDownloadQueue.poll();
                            EventBus.getDefault().post(new IssueDownloadEvent(cancelledContentId, DownloadState.DOWNLOAD_CANCELLED));
                            saveDownloadQueueToLocalStorage();
                            downloadNotificationManager.cancelNotification();
                            continueDownloadsIfAnyLeft();
                        });
                    });
                    break;
            }
        }
    };

    /**
     * IssueSetUpHandler calls one of these methods per installed part. All four count down the
     * same latch.
     */
    private final IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
        @Override
        public void reportPdfInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportIndexesInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportEnrichmentInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        @Override
        public void reportReflowInstallationComplete() {
            reportSuccessAfterAllPartsDownloaded();
        }

        private void reportSuccessAfterAllPartsDownloaded() {
            // Null before the first start, when the latch has not yet been configured.
            if (countDownLatch == null) return;
            countDownLatch.countDown();
            // Example: an issue with document and indexes gets a latch of 2. The pdf install
            // leaves 1, the indexes install leaves 0, and only then is success reported.
            if (countDownLatch.getCount() == 0) {
                reportIssueDownloadSuccess();
            }
        }
    };

    public static DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the fragment keeps the queue, the latch and the service binding across
        // configuration changes.
        setRetainInstance(true);
        downloadManager = this;

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        localStorageManager.refreshStoredIssuesMap();
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();

        issueSetUpHandler = new IssueSetUpHandler(genericMagDataHolder);
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);

        Intent intent = new Intent(genericMagDataHolder, DownloadService.class);
        // Binding is asynchronous: downloadService is filled in later by onServiceConnected, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        genericMagDataHolder.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        downloadNotificationManager = new DownloadNotificationManager(genericMagDataHolder);

        LocalBroadcastManager.getInstance(genericMagDataHolder).registerReceiver(downloadEventReceiver, new IntentFilter("download_service_event"));

        // Runs last, once the queue and receiver exist. Restored issues are only queued here; none
        // is started.
        loadDumpedQueueFromLocalStorage();
    }

    private void loadDumpedQueueFromLocalStorage() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, DOWNLOADS_DUMP_FILE_NAME, downloadsQueueData -> {
            // A missing or empty dump leaves the queue empty. Parsed issues are appended after any
            // issues that were added before the read finished.
            if (Utils.isEmptyString(downloadsQueueData)) return;
            try {
                Queue<Issue> retrievedDownloadsQueue = fillDownloadQueueFromJSON(new JSONArray(downloadsQueueData));
                issuesToDownloadQueue.addAll(retrievedDownloadsQueue);
                retrievedDownloadsQueue.clear();
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        });
    }

    /**
     * If the issue is the idle head (paused, or restored from the dump), it is restarted, and the
     * duplicate check below then returns without saving. A new issue starts immediately only when
     * the queue is empty and the network is reachable; otherwise it is queued and a PENDING event
     * is posted.
     */
    public void downloadIssue(Issue issue) {
        if (!isDownloadRunning && getIssueDownloadQueueHead().equals(issue)) {
            startDownloadForIssue(issue);
        }

        // contains relies on Issue.equals, so an equal issue that is already queued is never added
        // twice.
        if (issuesToDownloadQueue.contains(issue)) return;

        if (issuesToDownloadQueue.isEmpty()) {
            if (Utils.isNetworkReachable(genericMagDataHolder)) {
                issuesToDownloadQueue.add(issue);
                startDownloadForIssue(issue);
            } else {
                // With no network and an empty queue, nothing is added. The save below then writes
                // the unchanged queue.
                showNoInternetToast();
            }

        } else {
            issuesToDownloadQueue.add(issue);
            IssueDownloadEvent queuedEvent = new IssueDownloadEvent(issue.contentId, DownloadState.PENDING);
            EventBus.getDefault().post(queuedEvent);
        }

        saveDownloadQueueToLocalStorage();
    }

    /**
     * isAdded guards requireContext and getString, which throw when the fragment is not attached.
     */
    private void showNoInternetToast() {
        if (this.isAdded()) {
            Toast.makeText(requireContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts only an issue that is still queued. Unlike downloadIssue, it checks neither the
     * network nor whether a download is running.
     */
    public void continueDownloadForIssue(Issue issue) {
        if (issuesToDownloadQueue.contains(issue)) {
            startDownloadForIssue(issue);
        }
    }

    public Issue getCurrentlyDownloadingIssue() {
        return getIssueDownloadQueueHead();
    }

    /**
     * Returns a fresh empty Issue as a nil sentinel instead of null, so every caller tests isNil.
     */
    private Issue getIssueDownloadQueueHead() {
        Issue queueHead = issuesToDownloadQueue.peek();

        if (queueHead == null) {
            return new Issue();
        }
        return queueHead;
    }

    /**
     * The total is the sum of the sizes of the requested parts, and zero returns 0 to avoid
     * dividing by zero. Running counters are used while bytes are arriving; otherwise progress
     * falls back to temp files. Example: pdf 800 and indexes 200 give a total of 1000, and 500
     * counted bytes give 50.
     */
    private int getDownloadProgressForIssue(Issue issue) {
        int totalDownloadSize = 0;

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            totalDownloadSize += issue.pdfSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            totalDownloadSize += issue.indexesSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            totalDownloadSize += issue.enrichmentSize;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            totalDownloadSize += issue.reflowSize;
        }

        if (totalDownloadSize == 0) return 0;

        long currentlyDownloadedSizeCounter = downloadedDataOfPdf + downloadedDataOfIndexes + downloadedDataOfEnrichment + downloadedDataOfReflow;

        long downloadedBytesForProgress;
        if (isDownloadRunning && currentlyDownloadedSizeCounter != 0) {
            downloadedBytesForProgress = currentlyDownloadedSizeCounter;
        } else {
            downloadedBytesForProgress = getDownloadedTmpSizeForIssue(issue);
        }

        // Multiplying by 100 before the integer division truncates rather than rounds: 999 * 100 /
        // 1000 gives 99.
        return (int) (downloadedBytesForProgress * 100 / totalDownloadSize);
    }

    public int getCurrentlyDownloadingIssueProgress() {
        return getDownloadProgressForIssue(getIssueDownloadQueueHead());
    }

    /**
     * Walks the parts in order. Each finished part, meaning no temp file and reported as
     * downloaded by the storage manager, adds its full size. The first temp file found adds its
     * length and ends the walk. Example: pdf finished at 800 and an indexes temp file of 50 bytes
     * give 850.
     */
    private long getDownloadedTmpSizeForIssue(Issue issue) {
        long downloadedSize = 0;

        // Parts are downloaded in order, so a part still being downloaded ends the count
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            String pdfTmpFilePath = issue.getLocalStoragePath();
            String pdfTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName);
            File pdfTmpFile = new File(pdfTmpFilePath, pdfTmpFileName);

            if (pdfTmpFile.exists()) {
                return pdfTmpFile.length();
            } else if (localStorageManager.isDocumentDownloadedForIssue(issue)) {
                downloadedSize = issue.pdfSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            String indexesTmpFilePath = issue.getLocalStoragePath();
            String indexesTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.indexesFileName);
            File indexesTmpFile = new File(indexesTmpFilePath, indexesTmpFileName);

            if (indexesTmpFile.exists()) {
                return downloadedSize + indexesTmpFile.length();
            } else if (localStorageManager.areIndexesDownloadedForIssue(issue)) {
                downloadedSize += issue.indexesSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            String enrichmentTmpFilePath = issue.getLocalStoragePath();
            String enrichmentTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.enrichmentFileName);
            File enrichmentTmpFile = new File(enrichmentTmpFilePath, enrichmentTmpFileName);

            if (enrichmentTmpFile.exists()) {
                return downloadedSize + enrichmentTmpFile.length();
            } else if (localStorageManager.areEnrichmentDownloadedForIssue(issue)) {
                downloadedSize += issue.enrichmentSize;
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            String reflowTmpFilePath = issue.getLocalStoragePath();
            String reflowTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.reflowFileName);
            File reflowTmpFile = new File(reflowTmpFilePath, reflowTmpFileName);

            if (reflowTmpFile.exists()) {
                return downloadedSize + reflowTmpFile.length();
            } else if (localStorageManager.isReflowDownloadedForIssue(issue)) {
                downloadedSize += issue.reflowSize;
            }
        }

        return downloadedSize;
    }

    /**
     * The null check lets callers ask before onCreate has created the queue.
     */
    public boolean isIssueInDownloadQueue(Issue issue) {
        return issuesToDownloadQueue != null && issuesToDownloadQueue.contains(issue);
    }

    /**
     * Returns a copy, so callers can iterate or change the list without touching the live queue.
     */
    public List<Issue> getDownloadsList() {
        return new ArrayList<>(issuesToDownloadQueue);
    }

    public boolean isDownloadRunning() {
        return isDownloadRunning;
    }

    /**
     * A pdfSize of zero is treated as unusable, and the issue is cancelled instead of started.
     * Otherwise the first part that needs the network sends a request and returns. Later parts are
     * chained from the completion broadcasts.
     */
    private void startDownloadForIssue(Issue issue) {
        if (issue.pdfSize == 0) {
            cancelDownload(issue);
            return;
        }

        downloadedDataOfPdf = 0;
        downloadedDataOfIndexes = 0;
        downloadedDataOfEnrichment = 0;
        downloadedDataOfReflow = 0;
        previousProgress = 0;
        // Set before the started event. Because the counters are zero, that event's progress comes
        // from the temp files of an earlier run.
        isDownloadRunning = true;

        sendDownloadStartedEvent(issue);

        String downloadDestinationPath = issue.getLocalStoragePath();

        File downloadDestinationDirectory = new File(downloadDestinationPath);
        if (!downloadDestinationDirectory.exists()) {
            // Parts are written into this folder, so it must exist before the service writes to
            // it.
            downloadDestinationDirectory.mkdirs();
        }

        // Sized before any part is installed below, because every install, including one from a
        // complete temp file, counts the latch down.
        configureCountDownLatch(issue);

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            String pdfTmpFilePath = issue.getLocalStoragePath();
            String pdfTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, issue.pdfOriginalFileName);
            File pdfTmpFile = new File(pdfTmpFilePath, pdfTmpFileName);

            // A missing temp file, or one shorter than pdfSize, sends a request. A temp file at
            // least pdfSize long counts as complete.
            if (!pdfTmpFile.exists() || (pdfTmpFile.exists() && pdfTmpFile.length() < issue.pdfSize)) {
                downloadIssueFile(PDF_REQUEST_ID, issue.pdfURL, issue.pdfSpareURL, issue.getLocalStoragePath());
                return;
            } else {
                // A complete temp file is not requested again but installed; its length counts
                // towards progress and the next part is tried.
                downloadedDataOfPdf = pdfTmpFile.length();
                issueSetUpHandler.installPdfOnDevice(issue);
            }
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            // A true return means a request was sent and the chain waits for its broadcast. False
            // means the part was installed from its temp file, so the next part is tried.
            if (launchIndexesDownload()) return;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            if (launchEnrichmentDownload()) return;
        }

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    private void sendDownloadStartedEvent(Issue issue) {
        IssueDownloadEvent downloadStartedEvent = new IssueDownloadEvent(issue.contentId, DownloadState.STARTED);
        downloadStartedEvent.setProgress(getCurrentlyDownloadingIssueProgress());
        EventBus.getDefault().post(downloadStartedEvent);
    }

    /**
     * Builds the start command. The request id is echoed back in the service's broadcasts, and the
     * spare URL is passed along beside the main one.
     */
    private void downloadIssueFile(int requestId, String fileUrl, String spareUrl, String targetDirectoryPath) {
        Bundle downloadBundle = new Bundle();
        downloadBundle.putString("download_action", GenericConst.ACTION_START_DOWNLOAD);
        downloadBundle.putString("download_path", targetDirectoryPath);
        downloadBundle.putString("file_url", fileUrl);
        downloadBundle.putString("spare_url", spareUrl);
        downloadBundle.putInt("request_id", requestId);
        downloadService.executeCommand(downloadBundle);
    }

    /**
     * The count is the number of requested parts, from 0 to 4. Each install callback removes one.
     */
    private void configureCountDownLatch(Issue issue) {
        int downloadTasksCountBeforePublish = 0;

        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            downloadTasksCountBeforePublish += 1;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            downloadTasksCountBeforePublish += 1;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            downloadTasksCountBeforePublish += 1;
        }
        if (issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            downloadTasksCountBeforePublish += 1;
        }

        countDownLatch = new CountDownLatch(downloadTasksCountBeforePublish);
    }

    /**
     * Installs the downloaded pdf, then continues with the first later part that needs a request.
     * This chain also checks the issue's has flags, which startDownloadForIssue does not.
     */
    private void onPdfDownloadComplete() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return;

        issueSetUpHandler.installPdfOnDevice(currentIssue);

        // The parts are chained in the same order as in startDownloadForIssue: indexes, then
        // enrichment, then reflow. A part installed from a complete temp file sends no request,
        // so the chain goes on to the next one.
        if (currentIssue.hasIndexes && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.INDEXES)) {
            if (launchIndexesDownload()) return;
        }
        if (currentIssue.hasEnrichment && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            if (launchEnrichmentDownload()) return;
        }
        if (currentIssue.hasReflow && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Returns true when a network request was sent, and false when there is no head or the indexes
     * were installed from a complete temp file, so the caller moves on.
     */
    private boolean launchIndexesDownload() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return false;

        String indexesTmpFilePath = currentIssue.getLocalStoragePath();
        String indexesTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, currentIssue.indexesFileName);
        File indexesTmpFile = new File(indexesTmpFilePath, indexesTmpFileName);

        if (!indexesTmpFile.exists() || (indexesTmpFile.exists() && indexesTmpFile.length() < currentIssue.indexesSize)) {
            downloadIssueFile(INDEXES_REQUEST_ID, currentIssue.indexesURL, currentIssue.indexesSpareURL, currentIssue.getLocalStoragePath());
            return true;
        } else {
            downloadedDataOfIndexes = indexesTmpFile.length();
            issueSetUpHandler.installIndexesOnDevice(currentIssue);
            return false;
        }
    }

    /**
     * Installs the indexes, then continues with enrichment and then reflow, as in the pdf chain.
     */
    private void onIndexesDownloadComplete() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return;

        issueSetUpHandler.installIndexesOnDevice(currentIssue);

        if (currentIssue.hasEnrichment && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHMENT)) {
            if (launchEnrichmentDownload()) return;
        }
        if (currentIssue.hasReflow && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Same contract as launchIndexesDownload: true means a request is in flight, false means go on
     * to reflow.
     */
    private boolean launchEnrichmentDownload() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return false;

        String enrichmentTmpFilePath = currentIssue.getLocalStoragePath();
        String enrichmentTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, currentIssue.enrichmentFileName);
        File enrichmentTmpFile = new File(enrichmentTmpFilePath, enrichmentTmpFileName);

        if (!enrichmentTmpFile.exists() || (enrichmentTmpFile.exists() && enrichmentTmpFile.length() < currentIssue.enrichmentSize)) {
            downloadIssueFile(ENRICHMENT_REQUEST_ID, currentIssue.enrichmentURL, currentIssue.enrichmentSpareURL, currentIssue.getLocalStoragePath());
            return true;
        } else {
            downloadedDataOfEnrichment = enrichmentTmpFile.length();
            issueSetUpHandler.installEnrichmentOnDevice(currentIssue);
            return false;
        }
    }

    /**
     * Installs enrichment; only reflow can follow it.
     */
    private void onEnrichmentDownloadComplete() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return;

        issueSetUpHandler.installEnrichmentOnDevice(currentIssue);

        if (currentIssue.hasReflow && currentIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            launchReflowDownload();
        }
    }

    /**
     * Returns nothing, because no part follows reflow either way.
     */
    private void launchReflowDownload() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return;

        String reflowTmpFilePath = currentIssue.getLocalStoragePath();
        String reflowTmpFileName = String.format(Locale.US, TMP_FILE_FORMAT, currentIssue.reflowFileName);
        File reflowTmpFile = new File(reflowTmpFilePath, reflowTmpFileName);

        if (!reflowTmpFile.exists() || (reflowTmpFile.exists() && reflowTmpFile.length() < currentIssue.reflowSize)) {
            downloadIssueFile(REFLOW_REQUEST_ID, currentIssue.reflowURL, currentIssue.reflowSpareURL, currentIssue.getLocalStoragePath());
        } else {
            downloadedDataOfReflow = reflowTmpFile.length();
            issueSetUpHandler.installReflowOnDevice(currentIssue);
        }
    }

    /**
     * Posts only when running, when the percentage rose, and when more than 150 ms have passed or
     * the value is above 95. Example: 40 posted at t=1000 and 41 reached at t=1100 is skipped; 41
     * at t=1200 is posted. Values above 95 bypass the time gap so the last steps are not lost.
     */
    private void reportIssueDownloadProgress() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return;

        int progressPercentage = getCurrentlyDownloadingIssueProgress();

        if (isDownloadRunning && progressPercentage > previousProgress &&
                ((SystemClock.elapsedRealtime() - lastProgressEventTime > 150) || progressPercentage > 95)) {
            IssueDownloadEvent downloadProgressEvent = new IssueDownloadEvent(currentIssue.contentId, DownloadState.RUNNING);
            downloadProgressEvent.setProgress(progressPercentage);
            EventBus.getDefault().post(downloadProgressEvent);
            // The notification also shows the queue size, including the head.
            downloadNotificationManager.showDownloadProgressNotification(currentIssue.contentId, currentIssue.issueName, progressPercentage, issuesToDownloadQueue.size());
            previousProgress = progressPercentage;
            lastProgressEventTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Called after the head has been removed, so the new head is the next waiting issue.
     */
    private void continueDownloadsIfAnyLeft() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (!currentIssue.isNil()) {
            startDownloadForIssue(currentIssue);
        }
    }

    /**
     * Runs when the latch reaches zero. The head is polled before the next start and before the
     * save, so the saved queue no longer holds the finished issue.
     */
    private void reportIssueDownloadSuccess() {
        isDownloadRunning = false;

        Issue completedIssue = getIssueDownloadQueueHead();
        if (completedIssue.isNil()) return;

        String issueContentId = completedIssue.contentId;
        String issueName = completedIssue.issueName;

        issuesToDownloadQueue.poll();
        EventBus.getDefault().post(new IssueDownloadEvent(issueContentId, DownloadState.SUCCESSFUL));
        downloadNotificationManager.showDownloadCompleteNotification(issueContentId, issueName);

        continueDownloadsIfAnyLeft();
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Finds the queued instance that equals the argument. A running head is stopped through the
     * service, and its removal happens later in the cancelled broadcast case. An idle head has its
     * files cleaned and is removed directly. A non-head issue is only removed, with a
     * PENDING_CANCELLED event and no file changes.
     */
    public void cancelDownload(Issue issue) {
        List<Issue> downloadsQueueAsList = new ArrayList<>(issuesToDownloadQueue);
        int issueIndex = downloadsQueueAsList.indexOf(issue);
        if (issueIndex < 0) return;

        Issue targetIssue = downloadsQueueAsList.get(issueIndex);

        // The issue we are trying to cancel is at the head of the queue
        if (getIssueDownloadQueueHead().equals(targetIssue)) {
            if (isDownloadRunning()) {
                stopRunningDownloadWithAction(GenericConst.ACTION_CANCEL_DOWNLOAD);
            } else {
                // Issue file manipulations happen on a worker thread; the queue and event updates
                // are then posted back to the main looper, as for a cancelled running download.
                Utils.executeTask(() -> {
                    cleanIssueFilesAfterCancellation();

                    HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                        Issue currentIssue = getIssueDownloadQueueHead();
                        if (currentIssue.isNil()) return;

                        String cancelledContentId = currentIssue.contentId;
                        // The current head is removed, which has the same effect as polling.
                        issuesToDownloadQueue.remove(currentIssue);
                        saveDownloadQueueToLocalStorage();
                        EventBus.getDefault().post(new IssueDownloadEvent(cancelledContentId, DownloadState.DOWNLOAD_CANCELLED));
                        downloadNotificationManager.cancelNotification();
                        continueDownloadsIfAnyLeft();
                    });
                });
            }
        } else {
            String cancelledContentId = targetIssue.contentId;
            issuesToDownloadQueue.remove(targetIssue);
            saveDownloadQueueToLocalStorage();
            EventBus.getDefault().post(new IssueDownloadEvent(cancelledContentId, DownloadState.PENDING_CANCELLED));
        }
    }

    /**
     * The head is cancelled first and may leave the queue later, asynchronously. The iterator of
     * ConcurrentLinkedQueue tolerates removal during the loop without throwing.
     */
    public void cancelAllDownloads() {
        Issue currentIssue = getIssueDownloadQueueHead();
        if (currentIssue.isNil()) return;

        cancelDownload(currentIssue);
        for (Issue issue : issuesToDownloadQueue) {
            if (!issue.equals(currentIssue)) {
                issuesToDownloadQueue.remove(issue);
            }
        }
        saveDownloadQueueToLocalStorage();
    }

    /**
     * Runs on a worker thread and always acts on the current head. An issue already present on
     * storage keeps its installed files and loses only its temp files; otherwise the whole issue
     * is deleted.
     */
    private void cleanIssueFilesAfterCancellation() {
        // The issue is already on storage - remove only tmp files
        if (localStorageManager.isIssueOnStorage(getIssueDownloadQueueHead())) {
            localStorageManager.deleteTmpFilesFromFolder(new File(getIssueDownloadQueueHead().getLocalStoragePath()));
        } else {
            // The issue is not on storage - remove the entire issue
            localStorageManager.deleteIssue(getIssueDownloadQueueHead());
        }
    }

    /**
     * Sends the stop action to the service. The queue itself is left unchanged here.
     */
    public void stopDownload() {
        stopRunningDownloadWithAction(GenericConst.ACTION_STOP_DOWNLOAD);
    }

    private void stopRunningDownloadWithAction(String action) {
        Bundle actionBundle = new Bundle();
        actionBundle.putString("download_action", action);
        downloadService.executeCommand(actionBundle);
    }

    /**
     * The whole queue is serialized on the calling thread, then encrypted and written
     * asynchronously, with no completion callback.
     */
    private void saveDownloadQueueToLocalStorage() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, DOWNLOADS_DUMP_FILE_NAME, convertDownloadQueueToJSON().toString(), null);
    }

    private JSONArray convertDownloadQueueToJSON() {
        JSONArray downloadsQueueJSON = new JSONArray();
        for (Issue queuedIssue : issuesToDownloadQueue) {
            downloadsQueueJSON.put(queuedIssue.parseToJSON());
        }
        return downloadsQueueJSON;
    }

    /**
     * A parse error ends the loop and is reported. Issues parsed before the error are still
     * returned.
     */
    private Queue<Issue> fillDownloadQueueFromJSON(JSONArray queueAsJSON) {
        Queue<Issue> fetchedDownloadsQueue = new ConcurrentLinkedQueue<>();
        try {
            for (int i = 0; i < queueAsJSON.length(); i++) {
                JSONObject itemJSON = queueAsJSON.getJSONObject(i);
                Issue queuedIssue = new Issue();
                queuedIssue.fillObjectFromJSON(itemJSON);
                fetchedDownloadsQueue.add(queuedIssue);
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        return fetchedDownloadsQueue;
    }

    @Override
    public void onDestroy() {
        // A running transfer is stopped before the receiver is removed, because its later
        // broadcasts would find no listener.
        if (isDownloadRunning) stopDownload();

        LocalBroadcastManager.getInstance(genericMagDataHolder).unregisterReceiver(downloadEventReceiver);

        // serviceBound keeps unbindService from being called when the connection never arrived or
        // was already lost.
        if (serviceBound) {
            genericMagDataHolder.unbindService(serviceConnection);
            serviceBound = false;
        }

        super.onDestroy();
    }

}
