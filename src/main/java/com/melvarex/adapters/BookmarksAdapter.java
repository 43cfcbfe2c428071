/*
 * Lists bookmarks in a recycler view, mixing section header rows with bookmark rows, each built
 * from one prepared view adapter object. The isHeader flag on each entry picks the row type, which
 * picks the inflated layout and how the row is bound. Bookmark rows also get the shared delete
 * listener together with their position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.bookmarks.BookmarkHeaderView;
import com.melvarex.views.bookmarks.BookmarkItemView;

import java.util.List;

public class BookmarksAdapter extends RecyclerView.Adapter<BookmarkItemView.BookmarkItemViewHolder> {

    private static final int TYPE_HEADER = 1;
    private static final int TYPE_DEFAULT = 2;

    /**
     * Held by reference, not copied, so any change to it must be announced to this adapter before
     * the list shows it.
     */
    private final List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private final View.OnClickListener deleteBookmarkClickListener;

    public BookmarksAdapter(List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList, View.OnClickListener deleteBookmarkClickListener) {
        this.bookmarkItemViewAdapterList = bookmarkItemViewAdapterList;
        this.deleteBookmarkClickListener = deleteBookmarkClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        if(bookmarkItemViewAdapterList.get(position).isHeader) {
            return TYPE_HEADER;
        }

        return TYPE_DEFAULT;
    }

    @NonNull
    @Override
    public BookmarkItemView.BookmarkItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_HEADER) {
            BookmarkHeaderView bookmarkHeaderView = (BookmarkHeaderView) layoutInflater.inflate(R.layout.bookmark_header_layout, parent, false);
            // Header rows use BookmarkHeaderHolder, which the declared holder type must accept;
            // binding reaches the header view through getBookmarkHeaderView.
            return new BookmarkHeaderView.BookmarkHeaderHolder(bookmarkHeaderView);
        }

        BookmarkItemView bookmarkItemView = (BookmarkItemView) layoutInflater.inflate(R.layout.bookmark_item_layout, parent, false);
        return new BookmarkItemView.BookmarkItemViewHolder(bookmarkItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkItemView.BookmarkItemViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            BookmarkHeaderView bookmarkHeaderView = holder.getBookmarkHeaderView();
            bookmarkHeaderView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        } else {
            BookmarkItemView bookmarkItemView = (BookmarkItemView) holder.itemView;
            // The delete button gets the position at bind time, so after a removal the following
            // rows must be rebound for their buttons to point at the right index.
            bookmarkItemView.setUpDeleteBookmarkButton(position, deleteBookmarkClickListener);
            bookmarkItemView.fillViewWithData(bookmarkItemViewAdapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return bookmarkItemViewAdapterList.size();
    }
}
