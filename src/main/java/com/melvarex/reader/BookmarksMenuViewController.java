package com.melvarex.reader;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The older reader's bookmarks panel: lists the kept pages of the issue read (each row's id is its
 * page), from the app's bookmarks, and saves them back.
 */
public class BookmarksMenuViewController {

    private final ListView bookmarksMenuView;
    private final List<Bookmark> issueBookmarks = new ArrayList<>();
    private boolean bookmarksLoaded;

    public BookmarksMenuViewController(ListView bookmarksMenuView) {
        this.bookmarksMenuView = bookmarksMenuView;
    }

    public void configureBookmarksManager() {
        BookmarksManager.getBookmarksManager().loadBookmarksFromStorage(bookmarksMenuView.getContext(), () -> {
            bookmarksLoaded = true;
            List<String> labels = new ArrayList<>();
            for (Bookmark bookmark : BookmarksManager.getBookmarksManager().getBookmarksList()) {
                if (TextUtils.equals(bookmark.contentId, ReaderDataHolder.getReaderDataHolder().getIssueContentId())) {
                    issueBookmarks.add(bookmark);
                    labels.add(bookmark.label);
                }
            }
            bookmarksMenuView.setAdapter(new ArrayAdapter<String>(bookmarksMenuView.getContext(), android.R.layout.simple_list_item_1, labels) {
                @Override
                public long getItemId(int position) {
                    return issueBookmarks.get(position).pageNumber;
                }
            });
        });
    }

    /** Only once loaded, so an early pause does not write an empty list over the saved one. */
    public void saveBookmarkData() {
        if (bookmarksLoaded)
            BookmarksManager.getBookmarksManager().saveBookmarksData(bookmarksMenuView.getContext());
    }
}
