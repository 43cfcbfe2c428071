package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Applies a download event to the cover layer showing its issue (on the main thread): waiting,
 * progress, stopped, done, or back to rest after a failure or a cancel. The lock and the layer's
 * callback are kept.
 */
public class DownloadEventVisitor {

    private final IssueDownloadEvent issueDownloadEvent;

    public DownloadEventVisitor(IssueDownloadEvent issueDownloadEvent) {
        this.issueDownloadEvent = issueDownloadEvent;
    }

    public void visit(IssueCoverView issueCoverView) {
        visit(issueCoverView.getCoverLayerView());
    }

    public void visit(CoverLayerView coverLayerView) {
        CoverLayerView.CoverLayerViewAdapter adapter = coverLayerView.getCoverLayerViewAdapter();
        IssueDownloadEvent.DownloadState state = issueDownloadEvent.getDownloadState();
        adapter.isWaitingForDownload = state == IssueDownloadEvent.DownloadState.PENDING;
        adapter.isDownloading = state == IssueDownloadEvent.DownloadState.STARTED || state == IssueDownloadEvent.DownloadState.RUNNING;
        adapter.isDownloadStopped = state == IssueDownloadEvent.DownloadState.PAUSED;
        if (adapter.isDownloading || adapter.isDownloadStopped) {
            adapter.downloadProgress = issueDownloadEvent.getProgress();
        }
        if (state == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            adapter.isDownloaded = true;
        }
        coverLayerView.fillViewWithData(adapter);
    }
}
