/*
 * A RecyclerView adapter that shows one RailwayItemView per item model, passing the model to
 * fillViewWithData when an item is bound. It keeps the caller's list by reference, so later
 * changes to that list must be followed by the matching notify calls.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.RailwayItemView.RailwayItemViewAdapter;
import com.melvarex.reader.RailwayItemView.RailwayItemViewHolder;

import java.util.List;

public class RailwayAdapter extends RecyclerView.Adapter<RailwayItemViewHolder> {

    private final List<RailwayItemViewAdapter> railwayItemViewAdapterList;

    public RailwayAdapter(final List<RailwayItemViewAdapter> railwayItemViewAdapterList) {
        this.railwayItemViewAdapterList = railwayItemViewAdapterList;
    }

    @NonNull
    @Override
    public RailwayItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The cast requires reader_railway_item_layout to have a RailwayItemView as its root.
        final RailwayItemView railwayItemView = (RailwayItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_railway_item_layout, parent, false);
        // Each item is at least as tall as the list's measured height at the moment it is created.
        // If the parent has not been measured yet, that height is 0.
        railwayItemView.setMinimumHeight(parent.getMeasuredHeight());
        return new RailwayItemViewHolder(railwayItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RailwayItemViewHolder holder, final int position) {
        holder.getRailwayItemView().fillViewWithData(railwayItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return railwayItemViewAdapterList.size();
    }
}
