/*
 * Feeds a RecyclerView from a list of cover adapters. Each created view is sized from the parent's
 * measured width and the column count. Each bound view is filled from the adapter at its position
 * and tagged with that position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;

import java.util.List;

/**
 * Covers in a grid of the given number of columns, each centred in its column.
 */
public class IssueCoversGridAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters;
    private final int columns;

    public IssueCoversGridAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters, int columns) {
        this.issueCoverViewAdapters = issueCoverViewAdapters;
        this.columns = columns;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        IssueCoverView issueCoverView = (IssueCoverView) LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_cover_layout, parent, false);
        // The column share is divided before it is scaled. For example, a width of 1080 with 3
        // columns gives 360, then 306. Columns must be non-zero, and an unmeasured parent gives 0.
        int itemWidth = (parent.getMeasuredWidth() / columns) * 85 / 100;
        issueCoverView.setMinimumWidth(itemWidth);
        // The height follows the width through the golden-ratio constant and is truncated to an
        // int.
        issueCoverView.setMinimumHeight((int) (itemWidth * GenericConst.GOLDEN_RATIO));
        issueCoverView.setContentCentered(true);
        return new IssueCoverView.IssueViewHolder(issueCoverView);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        holder.getIssueCoverView().fillViewWithData(issueCoverViewAdapters.get(position));
        // The cover layer carries its position as text, so a click handler can find the matching
        // list entry.
        holder.getIssueCoverView().setCoverLayerViewTag(String.valueOf(position));
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdapters.size();
    }
}
