/*
 * Shows a grid of cover thumbnails for the issues that the data holder already knows in one rubric
 * or category, and opens an issue with the container's color when its cover is tapped.
 * refreshIssues rebuilds two parallel lists, the issues and their cover adapters, from the
 * container's content ids. It is called on creation and again on each DataLoadedEvent. Issue
 * download events only rebuild the matching covers.
 */
package com.melvarex.controllers;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.IssueCoversGridAdapter;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues of one rubric or category (extra "containerId"), tinted with the extra "color" (a
 * decimal ARGB int) when given. Issues not held yet are asked for once.
 */
public class ContentsListActivity extends AppCompatActivity {

    /**
     * Holds either a rubric or a category; when the id matches neither, it is a nil rubric and the
     * grid stays empty.
     */
    private IssueRubric container;
    /**
     * True only when the id was found among the categories; it decides whether openIssue passes a
     * categoryId.
     */
    private boolean isCategory;
    /**
     * When set, it is parsed with Integer.parseInt, so an opaque color is negative: for example
     * "-16777216" is 0xFF000000.
     */
    private String color;
    /**
     * The index in this list is the grid position and also the index into coverAdapters.
     */
    private final List<Issue> issueList = new ArrayList<>();
    private final List<IssueCoverView.IssueCoverViewAdapter> coverAdapters = new ArrayList<>();
    /**
     * Limits the fetch of unknown issues to one request per activity instance; ids still missing
     * after that are not asked for again.
     */
    private boolean missingIssuesRequested;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contents_list_layout);
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        String containerId = getIntent().getStringExtra("containerId");
        color = getIntent().getStringExtra("color");
        container = genericMagDataHolder.getRubricById(containerId);
        if (container.isNil()) {
            container = genericMagDataHolder.getCategoryById(containerId);
            isCategory = !container.isNil();
        }

        // Uses the container's name, including when the id was not found.
        setTitle(container.getRubricName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (!Utils.isEmptyString(color)) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Integer.parseInt(color)));
            }
        }

        int columns = getResources().getInteger(R.integer.library_columns);
        recyclerView = findViewById(R.id.contents_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(this, 8), EqualSpacingItemDecoration.GRID));
        recyclerView.setAdapter(new IssueCoversGridAdapter(coverAdapters, columns));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against a touch that resolves to no item, or to a position past the
                // current list.
                if (position != RecyclerView.NO_POSITION && position < issueList.size()) {
                    openIssue(issueList.get(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Registration happens before refreshIssues, so the DataLoadedEvent that answers its fetch
        // is received.
        EventBus.getDefault().register(this);
        // Counts the screen only on the first creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("RUBRIQUE", null, null);
        }
        refreshIssues();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        refreshIssues();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        // Every position holding that content id gets a new cover layer, then only that cell is
        // redrawn.
        for (int i = 0; i < issueList.size(); i++) {
            if (TextUtils.equals(issueList.get(i).contentId, issueDownloadEvent.getIssueContentId())) {
                coverAdapters.get(i).coverLayerViewAdapter = new IssueBinderVisitor(issueList.get(i)).getAdapterForCoverLayerView();
                recyclerView.getAdapter().notifyItemChanged(i);
            }
        }
    }

    private void refreshIssues() {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        List<String> missingContentIds = new ArrayList<>();
        issueList.clear();
        coverAdapters.clear();
        // Ids of issues not yet held are skipped, so only known issues take grid positions; they
        // are collected for the single fetch below.
        for (String contentId : container.getContentIds()) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentId);
            if (issue.isNil()) {
                missingContentIds.add(contentId);
                continue;
            }
            IssueCoverView.IssueCoverViewAdapter coverAdapter = new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();
            // The triangle takes the color extra when one is given, and the container's color
            // otherwise.
            coverAdapter.triangleViewAdapter.triangleColor = Utils.isEmptyString(color) ? container.getColor() : Integer.parseInt(color);
            issueList.add(issue);
            coverAdapters.add(coverAdapter);
        }
        // Both lists are rebuilt from scratch, so the whole grid is redrawn.
        recyclerView.getAdapter().notifyDataSetChanged();
        if (!missingContentIds.isEmpty() && !missingIssuesRequested) {
            missingIssuesRequested = true;
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(missingContentIds);
        }
    }

    private void openIssue(Issue issue) {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        uiAction.addParameter("contentId", issue.contentId);
        // The issue view gets the same color as this screen, falling back to the container's int
        // written as a decimal string.
        uiAction.addParameter("color", Utils.isEmptyString(color) ? String.valueOf(container.getColor()) : color);
        if (isCategory) {
            uiAction.addParameter("categoryId", container.getRubricId());
        }
        UIActionManager.performUIAction(this, uiAction);
    }
}
