/*
 * Lists the issues stored on the device as a grid of covers, newest first, and opens an issue's
 * details on a tap. refreshIssues rebuilds two parallel lists, the issues and one cover adapter
 * per issue, in the same order, so a tapped position maps to its issue. The lists are rebuilt on
 * each resume, when the data load finishes and on each download event. The EventBus subscriptions
 * for these are held from onCreate to onDestroy.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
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
 * The Library tab: the issues on this device, newest first, each opening its details; a message
 * when there are none.
 */
public class LibraryFragment extends Fragment {

    /**
     * The issue at index i is the one drawn by the cover adapter at index i, because refreshIssues
     * fills both in the same loop order.
     */
    private final List<Issue> issueList = new ArrayList<>();
    /**
     * This same list object is given to the grid adapter in onCreateView. The final field is only
     * cleared and refilled, never replaced.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> coverAdapters = new ArrayList<>();
    private RecyclerView recyclerView;
    private View emptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events can arrive before a view
        // exists; refreshIssues checks for that.
        EventBus.getDefault().register(this);
        // The screen view is logged once per creation, not again when a recreation restores state.
        if (savedInstanceState == null) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("MES_EDITIONS", null, null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment_layout, container, false);
        emptyView = view.findViewById(R.id.library_empty_text_view);
        recyclerView = view.findViewById(R.id.library_recycler_view);
        int columns = getResources().getInteger(R.integer.library_columns);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), columns));
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(requireContext(), 8), EqualSpacingItemDecoration.GRID));
        recyclerView.setAdapter(new IssueCoversGridAdapter(coverAdapters, columns));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(requireContext(), new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // A position outside the current list, left over from before a refresh, is
                // ignored.
                if (position != RecyclerView.NO_POSITION && position < issueList.size()) {
                    UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
                    uiAction.addParameter("contentId", issueList.get(position).contentId);
                    UIActionManager.performUIAction(requireActivity(), uiAction);
                }
            }

            @Override
            public void onItemLongClick(View itemView, int position) {
            }
        }));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so that downloads or deletions made on other screens
        // show up.
        refreshIssues();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        refreshIssues();
    }

    /**
     * MAIN_ORDERED always queues the call on the main thread, so the poster does not wait for the
     * rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        refreshIssues();
    }

    private void refreshIssues() {
        // recyclerView is null until onCreateView has run, and with no grid there is nothing to
        // draw.
        if (recyclerView == null) {
            return;
        }
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        issueList.clear();
        coverAdapters.clear();
        LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        // Storage is rescanned before reading, so issues added or removed since the last refresh
        // are included.
        localStorageManager.refreshStoredIssuesMap();
        for (Issue storedIssue : localStorageManager.getOnStorageIssuesList()) {
            // The issue of the feed when it has one: it is the one the details screen opens.
            Issue issue = genericMagDataHolder.getIssueByContentId(storedIssue.contentId);
            // A stored issue the feed does not have is added to the data holder, so that opening
            // it by contentId finds it there.
            if (issue.isNil()) {
                issue = storedIssue;
                genericMagDataHolder.addIssue(storedIssue);
            }
            issueList.add(issue);
        }
        // The sort is by descending timestamp. For first=1000 and second=2000, Long.compare(2000,
        // 1000) is positive, so 2000 is placed first.
        issueList.sort((first, second) -> Long.compare(second.publicationTimestamp, first.publicationTimestamp));
        for (Issue issue : issueList) {
            coverAdapters.add(new IssueBinderVisitor(issue).getFullAdapterForCoverThumb());
        }
        // The whole list is reported as changed because both lists were rebuilt from scratch.
        recyclerView.getAdapter().notifyDataSetChanged();
        // The empty-library message shows only when no stored issue was found.
        emptyView.setVisibility(issueList.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
