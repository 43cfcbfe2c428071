/*
 * Hosts the bookmarks RecyclerView in a grid whose column count comes from a resource, with header
 * rows widened to span every column. fillContentsGridViewWithData stores the row list, installs a
 * new BookmarksAdapter and shows the empty message only when the list is empty. The span lookup
 * reads that same stored list, so the list and the adapter must stay in step. Row taps and delete
 * taps are both forwarded to the optional callback, the first by adapter position and the second
 * by the button's tag.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.cerveaupsycho.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks grid: each issue's header spans the whole width, its pages follow. A message stands in
 * for an empty grid.
 */
public class BookmarksView extends FrameLayout {

    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int index);

        void onDeleteButtonClickedAtIndex(int index);
    }

    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList = new ArrayList<>();
    private RecyclerView recyclerView;
    private View emptyView;
    private BookmarksViewCallback bookmarksViewCallback;

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.bookmarks_recycler_view);
        emptyView = findViewById(R.id.bookmarks_empty_text_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.bookmarks_span_count));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example: with a span count of 3, a header takes all 3 columns and a page takes
                // 1, so each issue's header starts a new line. This indexes the stored list, so it
                // must be the list the adapter shows.
                return bookmarkItemViewAdapterList.get(position).isHeader ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // A listener is set each time a child attaches, replacing any earlier one. The
                // position is looked up at click time so that it stays right after rows move; taps
                // on a row that has no adapter position are dropped.
                view.setOnClickListener(v -> {
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (bookmarksViewCallback != null && position != RecyclerView.NO_POSITION)
                        bookmarksViewCallback.onBookmarkClickedAtIndex(position);
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        this.bookmarksViewCallback = bookmarksViewCallback;
    }

    public void fillContentsGridViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> adapterList) {
        bookmarkItemViewAdapterList = adapterList;
        // Each call builds a new adapter rather than notifying the old one. Delete clicks pass on
        // the Integer tag of the clicked button, as stored by setUpDeleteBookmarkButton.
        recyclerView.setAdapter(new BookmarksAdapter(adapterList, v -> {
            if (bookmarksViewCallback != null) bookmarksViewCallback.onDeleteButtonClickedAtIndex((int) v.getTag());
        }));
        emptyView.setVisibility(adapterList.isEmpty() ? VISIBLE : GONE);
    }

    /**
     * Returns the stored list itself, the one the span lookup and the adapter use. It is an empty
     * list until the first fill.
     */
    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        return bookmarkItemViewAdapterList;
    }
}
