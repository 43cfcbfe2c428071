package com.melvarex.controllers;

import android.content.Context;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages through the issues of a rubric or category, a few rows of covers at a time. The issues not
 * known yet are fetched; a DataLoadedEvent tells that a page is ready, then updateIssueList lists it.
 */
class ContentsListLoader {

    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    private final IssueRubric container;
    private final int pageSize;
    private final List<Issue> issueList = new ArrayList<>();
    private final Set<String> requestedContentIds = new HashSet<>();
    private int shownCount;

    ContentsListLoader(Context context, String rubricOrCategoryId) {
        IssueRubric rubric = genericMagDataHolder.getRubricById(rubricOrCategoryId);
        container = rubric.isNil() ? genericMagDataHolder.getCategoryById(rubricOrCategoryId) : rubric;
        pageSize = 4 * context.getResources().getInteger(R.integer.number_of_columns_for_issues);
        shownCount = pageSize;
    }

    /** The known issues of the pages asked for so far, in the container's order. */
    void updateIssueList() {
        issueList.clear();
        List<String> contentIds = container.getContentIds();
        for (String contentId : contentIds.subList(0, Math.min(shownCount, contentIds.size()))) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            if (!issue.isNil()) {
                issueList.add(issue);
            }
        }
    }

    List<Issue> getIssueList() {
        return issueList;
    }

    /** Asks for the next page; false when there is nothing more to load. */
    boolean loadMoreContentIfAvailable() {
        List<String> contentIds = container.getContentIds();
        int previousCount = Math.min(shownCount, contentIds.size());
        shownCount = Math.min(contentIds.size(), previousCount + pageSize);
        List<String> missingContentIds = new ArrayList<>();
        for (String contentId : contentIds.subList(0, shownCount)) {
            if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && requestedContentIds.add(contentId)) {
                missingContentIds.add(contentId);
            }
        }
        if (!missingContentIds.isEmpty()) {
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(missingContentIds);
            return true;
        }
        if (shownCount > previousCount) {
            EventBus.getDefault().post(new DataLoadedEvent());
            return true;
        }
        return false;
    }
}
