/*
 * Holds the state behind one preview module, and configurePreviewView must run first. That call
 * filters the entry's displayed content ids into shownIssues and builds one cover adapter per
 * shown issue in the same order, so index i in shownIssues, issueCoverViewAdapters and the
 * recycler all refer to one issue. refreshCovers and handleDownloadEvent rely on that alignment,
 * either rebuilding every cover or patching one cover's layer after a download event. The callback
 * turns cover and see-more taps into UIActions run against the base context, and a subclass can
 * override getCategoryId to add a category to the issue action.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.CategoryPreviewRecyclerAdapter;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.Issue;
import com.melvarex.model.PreviewEntry;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;
import com.melvarex.views.overview.PreviewView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fills a preview module with the covers of the entry's displayed issues that are loaded and, when
 * tags are selected, carry one of them. With none to show, the module is hidden (height 0). A
 * cover opens its issue; "see more" opens the whole rubric or category.
 */
class PreviewModuleDelegate extends ContextWrapper {

    private final GenericMagDataHolder genericMagDataHolder;
    /**
     * Issues that passed the filter, in displayed-id order; kept index-aligned with
     * issueCoverViewAdapters.
     */
    private final List<Issue> shownIssues = new ArrayList<>();
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters = new ArrayList<>();
    /**
     * An empty list turns tag filtering off.
     */
    private List<String> selectedTags = new ArrayList<>();
    private PreviewEntry previewEntry;
    private PreviewView previewView;
    /**
     * Null until configurePreviewView runs; refreshCovers checks for that.
     */
    private CategoryPreviewRecyclerAdapter recyclerAdapter;

    PreviewModuleDelegate(Context base) {
        super(base);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    public void setSelectedTag(List<String> selectedTags) {
        // The list is stored as given and only affects the next configurePreviewView call, not
        // covers already built.
        this.selectedTags = selectedTags;
    }

    /** The category id given to the issue screen, null for a rubric. */
    String getCategoryId() {
        return null;
    }

    void configurePreviewView(PreviewEntry previewEntry, PreviewView previewView, boolean showShortcutCover) {
        this.previewEntry = previewEntry;
        this.previewView = previewView;

        shownIssues.clear();
        for (String contentId : previewEntry.getDisplayedContentIds()) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            // Nil issues are skipped; with selected tags ["a"], an issue tagged ["a", "b"] shares
            // a tag and is kept, while one tagged ["c"] is dropped.
            if (!issue.isNil() && (selectedTags.isEmpty() || !Collections.disjoint(issue.getTags(), selectedTags))) {
                shownIssues.add(issue);
            }
        }
        previewView.setVisibility(shownIssues.isEmpty() ? View.GONE : View.VISIBLE);

        previewView.setTitle(previewEntry.title, previewEntry.color, previewEntry.titleFontName);
        previewView.setIconUrl(previewEntry.iconUrl);
        // -1 is the container's "unset" colour.
        if (previewEntry.backgroundColor != -1) {
            previewView.setBackgroundColor(previewEntry.backgroundColor);
        }

        // Must follow the filtering loop, since it builds one adapter per issue in shownIssues.
        fillCoverAdapters();
        recyclerAdapter = new CategoryPreviewRecyclerAdapter(issueCoverViewAdapters);
        ShortcutCoverView.ShortcutCoverViewAdapter shortcutCoverViewAdapter = new ShortcutCoverView.ShortcutCoverViewAdapter();
        shortcutCoverViewAdapter.shortcutColor = previewEntry.color;
        recyclerAdapter.setShortcutCoverViewAdapter(shortcutCoverViewAdapter);
        // The shortcut appears only if the entry holds more issues than are shown: issueCount 12
        // with 5 shown shows it, 5 of 5 does not.
        recyclerAdapter.setShortcutViewShown(showShortcutCover && previewEntry.issueCount > shownIssues.size());
        previewView.setAdapter(recyclerAdapter);
        previewView.setPreviewViewCallback(previewViewCallback);
    }

    private void fillCoverAdapters() {
        issueCoverViewAdapters.clear();
        for (Issue issue : shownIssues) {
            IssueCoverView.IssueCoverViewAdapter adapter = new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();
            // The cover's triangle takes the entry's colour, the same colour passed to the title
            // and the shortcut.
            adapter.triangleViewAdapter.triangleColor = previewEntry.color;
            issueCoverViewAdapters.add(adapter);
        }
    }

    /** Locks may have changed: every cover is bound again. */
    public void refreshCovers() {
        // Before configurePreviewView there are no covers or adapter to refresh.
        if (recyclerAdapter == null) {
            return;
        }
        // Refills the same list object in place rather than replacing it with a new list.
        fillCoverAdapters();
        recyclerAdapter.notifyDataSetChanged();
    }

    public void handleDownloadEvent(IssueDownloadEvent issueDownloadEvent) {
        // Before configurePreviewView shownIssues is empty and nothing happens; otherwise only the
        // first issue matching the event's content id is updated.
        for (int i = 0; i < shownIssues.size(); i++) {
            if (TextUtils.equals(shownIssues.get(i).contentId, issueDownloadEvent.getIssueContentId())) {
                // Replaces only the layer adapter in place, so the cover's other bindings stay as
                // they were.
                issueCoverViewAdapters.get(i).coverLayerViewAdapter = new IssueBinderVisitor(shownIssues.get(i)).getAdapterForCoverLayerView();
                IssueCoverView issueCoverView = previewView.getIssueCoverViewAtIndex(i);
                // With no cover view returned for this index, the position is rebound so it picks
                // up the new layer adapter; otherwise the event is applied straight to the
                // existing view.
                if (issueCoverView == null) {
                    recyclerAdapter.notifyItemChanged(i);
                } else {
                    new DownloadEventVisitor(issueDownloadEvent).visit(issueCoverView);
                }
                return;
            }
        }
    }

    private final PreviewView.PreviewViewCallback previewViewCallback = new PreviewView.PreviewViewCallback() {
        @Override
        public void onCoverClickedAtIndex(int index) {
            // An index at or past the shown issues, such as index 5 with 5 issues, opens nothing.
            if (index >= shownIssues.size()) {
                return;
            }
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            uiAction.addParameter("contentId", shownIssues.get(index).contentId);
            // The colour int is passed as its decimal string.
            uiAction.addParameter("color", String.valueOf(previewEntry.color));
            // Always null in this class, so the category parameter is added only by a subclass
            // that overrides getCategoryId.
            if (getCategoryId() != null) {
                uiAction.addParameter("categoryId", getCategoryId());
            }
            // getBaseContext is the context given to the constructor.
            UIActionManager.performUIAction(getBaseContext(), uiAction);
        }

        @Override
        public void onSeeMoreClicked() {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            // The entry's identifier tells the rubric view which container to open in full.
            uiAction.addParameter("containerId", previewEntry.identifier);
            uiAction.addParameter("color", String.valueOf(previewEntry.color));
            UIActionManager.performUIAction(getBaseContext(), uiAction);
        }
    };
}
