package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Fills the adapters of an issue's cover views from the issue and its state: owned or locked, on
 * the device, downloading (with its progress), stopped or waiting in the download queue.
 */
public class IssueBinderVisitor {

    private final Issue issue;

    public IssueBinderVisitor(Issue issue) {
        this.issue = issue;
    }

    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView() {
        CoverLayerView.CoverLayerViewAdapter adapter = new CoverLayerView.CoverLayerViewAdapter();
        adapter.isLocked = !SecureDataHandler.getSecureDataHandler().isIssueOwned(issue);
        adapter.isDownloaded = LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue);

        DownloadManager downloadManager = DownloadManager.getDownloadManager();
        if (downloadManager.getCurrentlyDownloadingIssue().equals(issue)) {
            // The head of the queue: running, or stopped until it is restarted.
            adapter.isDownloading = downloadManager.isDownloadRunning();
            adapter.isDownloadStopped = !adapter.isDownloading;
            adapter.downloadProgress = downloadManager.getCurrentlyDownloadingIssueProgress();
        } else if (downloadManager.isIssueInDownloadQueue(issue)) {
            adapter.isWaitingForDownload = true;
        }
        return adapter;
    }

    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter adapter = new IssueCoverView.IssueCoverViewAdapter();
        adapter.coverUrl = issue.coverURL;
        adapter.coverSpareUrl = issue.coverSpareURL;
        adapter.coverTimestamp = issue.coverTimestamp;
        adapter.coverName = issue.issueName;
        adapter.coverDate = Utils.timestampToDateString(issue.publicationTimestamp);
        adapter.accessibilityDescription = adapter.coverName + ", " + adapter.coverDate;
        adapter.coverLayerViewAdapter = getAdapterForCoverLayerView();
        adapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(issue);
        return adapter;
    }
}
