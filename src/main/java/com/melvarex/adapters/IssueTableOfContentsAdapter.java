/*
 * Displays an issue's table of contents with one row per prepared item adapter, all rows sharing
 * one layout and view type. Each bind hands the entry at that position to the row view, which
 * fills itself from it.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.cover.IssueTableContentsItemView;

import java.util.List;

public class IssueTableOfContentsAdapter extends RecyclerView.Adapter<IssueTableContentsItemView.IssueTableContentsItemViewHolder> {

    /**
     * Held by reference, not copied, so changes to it need a notify call before the list shows
     * them.
     */
    private final List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableOfContentsAdapter(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        this.issueTableContentsItemViewAdapterList = issueTableContentsItemViewAdapterList;
    }

    @NonNull
    @Override
    public IssueTableContentsItemView.IssueTableContentsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the recycler view adds item views itself.
        IssueTableContentsItemView issueTableContentsItemView = (IssueTableContentsItemView) layoutInflater.inflate(R.layout.issue_table_contents_item_layout, parent, false);
        return new IssueTableContentsItemView.IssueTableContentsItemViewHolder(issueTableContentsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueTableContentsItemView.IssueTableContentsItemViewHolder holder, int position) {
        IssueTableContentsItemView issueTableContentsItemView = holder.getIssueTableContentsItemView();
        // The holder gives back its row view through getIssueTableContentsItemView, and that view
        // is refilled on every bind.
        issueTableContentsItemView.fillViewWithData(issueTableContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return issueTableContentsItemViewAdapterList.size();
    }
}
