/*
 * Immutable issue id and state, plus a progress value the poster may set after construction.
 */
package com.melvarex.events;

/**
 * Posted by DownloadManager at each step of an issue's download; progress is a percentage.
 */
public class IssueDownloadEvent {

    public enum DownloadState {
        PENDING, STARTED, RUNNING, PAUSED, FAILED, SUCCESSFUL, DOWNLOAD_CANCELLED, PENDING_CANCELLED
    }

    private final String issueContentId;
    private final DownloadState downloadState;
    /**
     * Stays 0 unless setProgress is called; DownloadEventVisitor reads it only for STARTED,
     * RUNNING and PAUSED.
     */
    private int progress;

    public IssueDownloadEvent(String issueContentId, DownloadState downloadState) {
        this.issueContentId = issueContentId;
        this.downloadState = downloadState;
    }

    public String getIssueContentId() {
        return issueContentId;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
