/*
 * Binds a list of table-of-contents rows to RecyclerView items. Every item, header or article
 * alike, is inflated from the same layout and filled from its row. The list is held by reference,
 * so changes its owner makes show only once the adapter is notified.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter;
import com.melvarex.reader.ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder;

import java.util.List;

/**
 * Rows of the reader's table of contents: theme headers and articles. The list is the caller's.
 */
public class ReaderTableOfContentsAdapter extends RecyclerView.Adapter<ReaderTableOfContentsItemViewHolder> {

    private final List<ReaderTableOfContentsItemViewAdapter> itemViewAdapterList;

    public ReaderTableOfContentsAdapter(List<ReaderTableOfContentsItemViewAdapter> itemViewAdapterList) {
        this.itemViewAdapterList = itemViewAdapterList;
    }

    @NonNull
    @Override
    public ReaderTableOfContentsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout's root must be a ReaderTableOfContentsItemView or the cast throws. viewType
        // is ignored because one layout serves both row kinds.
        return new ReaderTableOfContentsItemViewHolder((ReaderTableOfContentsItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_table_of_contents_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderTableOfContentsItemViewHolder holder, int position) {
        // The item view decides from the row's fields whether to draw a header or an article.
        holder.getReaderTableOfContentsItemView().fillViewWithData(itemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        // Read from the shared list on every call, so the count follows the owner's changes.
        return itemViewAdapterList.size();
    }
}
