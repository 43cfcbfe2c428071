package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueTableOfContentsAdapter;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.widget.OfflineView;

import java.util.ArrayList;
import java.util.List;

/**
 * View displaying the table contents in an issue
 */
public class IssueTableContentsView extends FrameLayout {

    private RecyclerView recyclerView;
    private OfflineView offlineView;
    private ProgressBar progressBar;

    // The list used to fill the RecyclerView
    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableContentsView(Context context) {
        super(context);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        offlineView = findViewById(R.id.offline_view);
        progressBar = findViewById(R.id.progress_bar);

        // The RecyclerView needs a layout as well
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter keeps this list instance, so the field must never be replaced.
        // fillListViewWithAdapters changes it in place instead.
        issueTableContentsItemViewAdapterList = new ArrayList<>();
        IssueTableOfContentsAdapter issueTableOfContentsAdapter = new IssueTableOfContentsAdapter(issueTableContentsItemViewAdapterList);
        recyclerView.setAdapter(issueTableOfContentsAdapter);
    }

    /**
     * Fills the adapter used by the RecyclerView with the data in argument
     * @param issueTableContentsItemViewAdapterList The list
     */
    public void fillListViewWithAdapters(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {

        // The entries are copied, so later changes to the caller's list are not shown. An empty
        // argument leaves an empty table, and a null argument makes addAll throw.
        if (!this.issueTableContentsItemViewAdapterList.isEmpty()) {
            this.issueTableContentsItemViewAdapterList.clear();
        }

        this.issueTableContentsItemViewAdapterList.addAll(issueTableContentsItemViewAdapterList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Hide or display the progress bar
     * @param visible true to display the progress bar, false to hide it
     */
    public void setProgressVisible(boolean visible) {
        // Only the progress bar and the list swap visibility here. The offline view keeps whatever
        // visibility it had.
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the list and the progress bar and displays the offline message
     */
    public void showOfflineMessage() {
        // This is the only place the offline view is made visible. setProgressVisible does not
        // hide it again.
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }
}
