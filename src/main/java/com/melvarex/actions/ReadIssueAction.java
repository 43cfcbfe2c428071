package com.melvarex.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.reader.ReaderActivity;

import java.util.Map;

/**
 * Opens a downloaded issue in the reader: in full when it is owned, else as a timed preview.
 */
public class ReadIssueAction {

    public enum IssuePlayMode {
        FULL, PREVIEW
    }

    /**
     * The saved previews are read once, on the first preview opened, when the issues are known.
     */
    private static boolean previewsLoaded;

    private final Context context;

    public ReadIssueAction(Context context) {
        this.context = context;
    }

    public void execute(Issue issue) {
        execute(issue, null);
    }

    /**
     * The reader parameters (start page, search, forced reflow) are added to the issue's extras.
     */
    public void execute(Issue issue, Bundle readerParams) {
        // A supplement is read as its parent issue is owned.
        Issue owningIssue = issue.isSupplement ? GenericMagDataHolder.getSharedInstance().getIssueByContentId(issue.parentContentId) : issue;
        IssuePlayMode playMode = SecureDataHandler.getSecureDataHandler().isIssueOwned(owningIssue) ? IssuePlayMode.FULL : IssuePlayMode.PREVIEW;

        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra("contentId", issue.contentId);
        intent.putExtra("ID_FOR_PUBLISHER", issue.idForPublisher);
        intent.putExtra("contentName", issue.issueName);
        intent.putExtra("PLAY_MODE", playMode.name());
        intent.putExtra("SEARCH_ENABLED", issue.isInReaderSearchEnabled());
        intent.putExtra("PDF_DECRYPTION_KEY", issue.pdfDecryptionKey);
        intent.putExtra("HAS_INDEXES", issue.hasIndexes);
        intent.putExtra("HAS_TABLE_OF_CONTENTS", issue.hasTableOfContents);
        intent.putExtra("HAS_REFLOW", issue.hasReflow);
        if (issue.readerAd != null) {
            intent.putExtra("READER_AD", issue.readerAd.toString());
        } else if (AppParameters.DEFAULT_READER_AD != null) {
            intent.putExtra("READER_AD", AppParameters.DEFAULT_READER_AD.toString());
        }
        intent.putExtra("audio_urls", issue.getArticlesAudioUrls());
        intent.putExtra("ISSUE_DIR_PATH", issue.getLocalStoragePath());
        intent.putExtra("DOCUMENT_NAME", issue.pdfName);
        // readerOrientation, readingDirection, zoomDisabled, landscapeMode, singlePageScaleMode,
        // pdfLinksColor: the issue's strings under their own names.
        for (Map.Entry<String, String> property : issue.getReaderProperties().entrySet()) {
            intent.putExtra(property.getKey(), property.getValue());
        }
        if (readerParams != null) {
            intent.putExtras(readerParams);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (playMode == IssuePlayMode.FULL) {
            context.startActivity(intent);
            return;
        }
        PreviewManager previewManager = PreviewManager.getPreviewManager();
        Runnable openPreview = () -> {
            previewManager.addPreviewForContentId(issue.contentId, issue.getPreviewDurationInSeconds());
            context.startActivity(intent);
        };
        if (previewsLoaded) {
            openPreview.run();
        } else {
            previewManager.loadData(() -> {
                previewsLoaded = true;
                openPreview.run();
            });
        }
    }
}
