/*
 * Gives the UI one lazily created shared object for issue downloads and for the state of issues
 * stored on the device. Download requests, progress and cancellation go straight to
 * DownloadService, while storage questions go to an IssuesOnStorageManager that keeps the map of
 * issues found on disk. Download events come back through an inner DownloadService callback. It
 * sends statistic tags, rescans storage on a background thread where needed, and then forwards
 * each event to the single registered IssueAccessFacadeCallback. A separate map keeps server
 * copies of local issues by content id, so callers can tell when a local entry has gone from disk.
 */
package com.melvarex.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.melvarex.cerveaupsycho.DownloadService;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueAccessFacade {

    // this is singleton that helps to isolate download logic and issue storage logic
    // this will abstract data operations for ui in ui friendly format, and also it should keep in memory all data that is needed for ui
    // this should use other classes to fulfill ui request
    private static IssueAccessFacade downloadIssueManagerSharedInstance;

    /**
     * Handed to Utils.hasApplicationMigratedToANewVersion during the storage update to decide
     * whether all downloads must be cancelled.
     */
    GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

    // ONLY THE DOWNLOAD SERVICE OBJECT SHOULD BE ABLE TO DOWNLOAD ISSUES
    private IssuesOnStorageManager issuesOnStorageManager;
    private DownloadService downloadService;
    private IssueAccessFacadeCallback issueAccessFacadeCallback;
    private StatisticManager statisticManager;
    /**
     * Server copies of issues keyed by content id; a second put with the same id replaces the
     * first.
     */
    private Map<String, Issue> remoteDataOfLocalIssuesMap;
    /**
     * Registered with DownloadService only in setIssueAccessFacadeCallback, so no download
     * statistics are sent and no events reach the UI before that setter has been called once.
     */
    private DownloadService.DownloadServiceCallback downloadServiceCallback = new DownloadService.DownloadServiceCallback() {
        @Override
        public void onIssueStartDownloading(Issue startedIssue) {

            // Both statistic types are tagged with the publisher id and publication date before
            // the UI callback is told about the start.
            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("downloadContent")
                    .xityMessage("contentPubName::fiche_parution::telechargement")
                    .contentName(startedIssue.idForPublisher)
                    .contentDate(startedIssue.publicationDate)
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(2)
                    .build());

            if (issueAccessFacadeCallback != null) {
                issueAccessFacadeCallback.issueStartDownloading(startedIssue);
            }
        }

        @Override
        public void reportDownloadProgress() {

            if (issueAccessFacadeCallback != null) {
                issueAccessFacadeCallback.reportDownloadProgress();
            }

        }

        @Override
        public void onIssueDownloadError(final Issue finishedIssue, final DownloadService.DownloadStatus downloadStatus) {

            // Reverts the issue to the state held in its internal memento before any tag is sent
            // or anyone is notified.
            finishedIssue.restoreStateFromInternalMemento();

            // Only FAILED sends a failure tag; any other error status goes straight to the rescan
            // and the callback.
            if(downloadStatus == DownloadService.DownloadStatus.FAILED) {
                statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                        .flurryMessage("editionDownloadFailure")
                        .xityMessage("contentPubName::fiche_parution::echec_telechargement")
                        .contentName(finishedIssue.idForPublisher)
                        .xitiType(StatisticConstants.XitiType.navigation)
                        .xityLevel2(2)
                        .build());
            }

            // The rescan touches the file system, so it runs on the shared thread pool;
            // onPostExecute runs on the main thread after it, so the callback sees a map that
            // already reflects what is left on disk.
            AsyncTask<Void, Void, Void> refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    issuesOnStorageManager.refreshIssuesOnDeviceMap();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (issueAccessFacadeCallback != null) {
                        issueAccessFacadeCallback.issueDownloadError(finishedIssue, downloadStatus);
                    }
                }
            };
            refreshIssuesOnDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onIssueDownloadComplete(final Issue downloadedIssue) {

            statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                    .flurryMessage("editionDownloadSuccess")
                    .xityMessage("contentPubName::fiche_parution::succes_telechargement")
                    .contentName(downloadedIssue.idForPublisher)
                    .xitiType(StatisticConstants.XitiType.navigation)
                    .xityLevel2(2)
                    .build());

            // Same order as the error path: rescan first, so the newly downloaded issue is already
            // in the on-device map when issueHasBeenDownloaded fires on the main thread.
            AsyncTask<Void, Void, Void> refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    issuesOnStorageManager.refreshIssuesOnDeviceMap();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (issueAccessFacadeCallback != null) {
                        issueAccessFacadeCallback.issueHasBeenDownloaded(downloadedIssue);
                    }
                }
            };
            refreshIssuesOnDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Passed through unchanged to DownloadService.addIssueToDownloadQueue.
     */
    public enum DownloadPriority {
        NORMAL, HIGH
    }

    public interface IssueAccessFacadeCallback {
        void issueDownloadError(Issue finishedIssue, DownloadService.DownloadStatus downloadStatus);

        void issueHasBeenDownloaded(Issue downloadedIssue);

        void issueStartDownloading(Issue startedIssue);

        void reportDownloadProgress();
    }

    public interface UpdateIssueStorageOnDeviceCallback {
        void issueOnStorageAreUpdated();
    }

    /**
     * Builds the instance, and with it the storage manager and the server-data map, on the first
     * call; later calls return the same object.
     */
    public static IssueAccessFacade getIssueAccessFacade() {

        if (downloadIssueManagerSharedInstance == null) {
            downloadIssueManagerSharedInstance = new IssueAccessFacade();
        }

        return downloadIssueManagerSharedInstance;
    }

    private IssueAccessFacade() {
        // Exists only to defeat instantiation.
        issuesOnStorageManager = new IssuesOnStorageManager();
        downloadService = DownloadService.getDownloadService();
        statisticManager = StatisticManager.getStatisticManagerSingleton();
        remoteDataOfLocalIssuesMap = new HashMap<>();
    }

    /**
     * Only one UI callback is kept, so this replaces any earlier one, and it registers the inner
     * download callback when a DownloadService exists. Passing null still lets download events
     * send statistics but stops forwarding them to the UI.
     */
    public void setIssueAccessFacadeCallback(IssueAccessFacadeCallback issueAccessFacadeCallback) {

        this.issueAccessFacadeCallback = issueAccessFacadeCallback;

        if (downloadService != null) {
            downloadService.setDownloadServiceCallback(downloadServiceCallback);
        }

    }

    public int getCurrentlyDownloadedIssueProgress() {

        return downloadService.getCurrentlyDownloadedIssueProgress();
    }

    /**
     * Runs on the thread pool in a fixed order: remove stale temporary files, move issues from the
     * flat layout into per-issue folders, cancel every download if the app has migrated to a new
     * version, then rescan so the map reflects the final layout. The callback, when not null,
     * fires on the main thread only after all of that.
     */
    public void updateDeviceOnStorage(final UpdateIssueStorageOnDeviceCallback callback) {

        AsyncTask<Void, Void, Void> refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                issuesOnStorageManager.cleanIncompletedDownloadsInDirectory(AppParameters.ISSUE_FILES_PATH);
                issuesOnStorageManager.updateOldIssuesDirectories();

                if (Utils.hasApplicationMigratedToANewVersion(genericMagDataHolder)) {
                    downloadService.cancelAllDownloads();
                }

                issuesOnStorageManager.refreshIssuesOnDeviceMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.issueOnStorageAreUpdated();
                }
            }
        };
        refreshIssuesOnDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * These three byte counters, one per content kind, come straight from DownloadService with no
     * caching here.
     */
    public long getDownloadedDataOfMz() {
        return downloadService.getDownloadedDataOfMz();
    }

    public long getDownloadedDataOfEnrichments() {
        return downloadService.getDownloadedDataOfEnrichments();
    }

    public long getDownloadedDataOfReflow() {
        return downloadService.getDownloadedDataOfReflow();
    }

    /**
     * Stamps the issue with the current time right after queueing; isDocumentDownloadedForIssue
     * later overwrites the same field with the document file's modification time.
     */
    public void addIssueToDownloadQueue(final Issue issue, final DownloadPriority downloadPriority) {
        downloadService.addIssueToDownloadQueue(issue, downloadPriority);
        issue.localStorageTimestamp = System.currentTimeMillis();
    }

    /**
     * False when nothing is downloading; otherwise content ids are compared with TextUtils.equals,
     * so two null ids count as equal.
     */
    public boolean isIssueDownloading(final Issue issue) {
        return downloadService.getCurrentlyDownloadedIssue() == null ? false : TextUtils.equals(issue.contentId, downloadService.getCurrentlyDownloadedIssue().contentId);
    }

    public Issue getCurrentlyDownloadedIssue() {
        return downloadService.getCurrentlyDownloadedIssue();
    }

    public List<Issue> getPendingIssuesList() {
        return downloadService.getPendingIssuesList();
    }

    public boolean isIssueInPendingQueue(final Issue issue) {
        return downloadService.isIssueInPendingQueue(issue);
    }

    /**
     * Unlike cancelAllDownloads, this does not restore the issue's memento; it only cancels at the
     * service and sends the cancellation tag.
     */
    public void cancelOneDownload(final Issue canceledIssue) {

        downloadService.cancelDownload(canceledIssue);

        sendTagForDownloadCancellation(canceledIssue);

    }

    /**
     * The service-wide cancel comes first; then each issue that getPendingIssuesList still returns
     * is reverted to its memento and gets a cancellation tag, so which issues are covered depends
     * on what DownloadService leaves in that list.
     */
    public void cancelAllDownloads() {

        downloadService.cancelAllDownloads();

        for (Issue canceledIssue : getPendingIssuesList()) {

            canceledIssue.restoreStateFromInternalMemento();

            sendTagForDownloadCancellation(canceledIssue);
        }

    }

    private void sendTagForDownloadCancellation(Issue canceledIssue) {

        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("editionDownloadCancel")
                .xityMessage("contentPubName::fiche_parution::annulation_telechargement")
                .contentName(canceledIssue.idForPublisher)
                .xitiType(StatisticConstants.XitiType.navigation)
                .xityLevel2(2)
                .build());
    }

    /**
     * Answers from the in-memory map built by the last rescan, not from the disk.
     */
    public boolean isIssueOnDevice(final Issue issue) {
        return issuesOnStorageManager.isIssueOnDevice(issue);
    }

    /**
     * Checks the disk directly and, as a side effect, updates the issue's localStorageTimestamp.
     */
    public boolean isMZDownloadedForIssue(final Issue issue) {
        return issuesOnStorageManager.isDocumentDownloadedForIssue(issue);
    }

    public boolean areEnrichementsDownloadedForIssue(final Issue issue) {
        return issuesOnStorageManager.areEnrichementsDownloadedForIssue(issue);
    }

    public boolean isReflowDownloadedForIssue(final Issue issue) {
        return issuesOnStorageManager.isReflowDownloadedForIssue(issue);
    }

    public void deleteOnDeviceIssue(final Issue toBeDeletedIssue) {
        issuesOnStorageManager.deleteOnDeviceIssue(toBeDeletedIssue);
    }

    /**
     * Returns the storage manager's own map, not a copy, so its contents change whenever a rescan
     * clears and refills it.
     */
    public Map<String, Issue> getDownloadedIssuesMap() {
        return issuesOnStorageManager.getIssuesOnDeviceMap();
    }

    public void refreshIssuesOnDeviceMap() {
        issuesOnStorageManager.refreshIssuesOnDeviceMap();
    }

    /**
     * A null issue is ignored; the entry is keyed by contentId, the same key used to match local
     * issues later.
     */
    public void putServerDataForLocalIssueInMap(final Issue originalIssue) {
        if(remoteDataOfLocalIssuesMap != null && originalIssue != null) {
            remoteDataOfLocalIssuesMap.put(originalIssue.contentId, originalIssue);
        }
    }

    /**
     * True only when server data was stored for this content id and the issue is no longer in the
     * on-device map, for example after deleteOnDeviceIssue or a rescan that no longer finds it. A
     * null localIssue throws on the contentId access.
     */
    public boolean issueDataMustBeRefreshed(final Issue localIssue) {
        return remoteDataOfLocalIssuesMap.containsKey(localIssue.contentId) && !isIssueOnDevice(localIssue);
    }

    public Issue getServerDataForLocalIssue(final Issue localIssue) {
        return remoteDataOfLocalIssuesMap.get(localIssue.contentId);
    }
}
