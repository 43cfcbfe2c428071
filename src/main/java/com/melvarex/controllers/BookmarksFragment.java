/*
 * Shows the user's saved bookmarks as a grid in which each issue's bookmarks follow a header item
 * for that issue. Bookmarks are reloaded from storage when the view is created and on every
 * resume, and the reload's callback rebuilds the grid's adapter list. Taps and delete presses
 * arrive as grid positions, so they are first mapped back to an index in the manager's bookmark
 * list by skipping header items. The orientation saved in onSaveInstanceState lets the next
 * onResume skip logging a screen view after a rotation.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.views.bookmarks.BookmarkItemView.BookmarkItemViewAdapter;
import com.melvarex.views.bookmarks.BookmarksView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookmarksFragment extends Fragment
{
    private GenericMagDataHolder genericMagDataHolder;
    private BookmarksManager bookmarksManager;
    private BookmarksView bookmarksView;
    /**
     * Set in onViewStateRestored, which runs before onResume; onResume reads it once to suppress
     * the analytics screen event and then clears it.
     */
    private boolean rotated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.bookmarksManager = BookmarksManager.getBookmarksManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.bookmarksView = (BookmarksView) inflater.inflate(R.layout.bookmarks_layout, container, false);
        bookmarksView.setBookmarksViewCallback(bookmarksViewCallback);
        return bookmarksView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.loadBookmarks();
    }

    private void loadBookmarks() {
        // The manager fills its list from storage and then calls refreshAdapters, so the grid is
        // only rebuilt once the list is in place.
        this.bookmarksManager.loadBookmarksFromStorage(this.requireContext(), this::refreshAdapters);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.loadBookmarks();
        // A plain return to the screen logs the "FAVORIS" screen; a recreation caused by a
        // rotation does not, because rotated is cleared only after this check.
        if (!rotated) AnalyticsManager.getAnalyticsManagerInstance().addScreen("FAVORIS", null, null);
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ORIENTATION", this.getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // True only when restoring from saved state whose stored orientation differs from the
        // current one, e.g. saved portrait and now landscape; a first creation passes null and
        // leaves it false.
        rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != this.getResources().getConfiguration().orientation;
    }

    private void refreshAdapters()
    {
        List<BookmarkItemViewAdapter> bookmarkItemViewAdapterList = new ArrayList<>();
        String previousIssueContentId = "";
        // Headers are inserted inline: when a bookmark's contentId differs from the previous
        // item's, a header is emitted and the same bookmark is visited again as a normal item. For
        // bookmarks [A p3, A p5, B p0] the list is [header A, A 4, A 5, header B, B 1]. Grouping
        // only merges adjacent bookmarks, so an issue that reappears later gets a second header.
        for(int i = 0; i < this.bookmarksManager.getBookmarksList().size(); i++)
        {
            Bookmark bookmark = this.bookmarksManager.getBookmarksList().get(i);
            BookmarkItemViewAdapter bookmarkItemViewAdapter = new BookmarkItemViewAdapter();
            Issue currentIssue = this.genericMagDataHolder.getIssueByContentId(bookmark.contentId);
            if(TextUtils.equals(previousIssueContentId, bookmark.contentId))
            {
                bookmarkItemViewAdapter.isHeader = false;
                bookmarkItemViewAdapter.thumbFilePath = this.getThumbFilePathAtIndex(currentIssue.getLocalStoragePath(), bookmark.pageNumber);
                bookmarkItemViewAdapter.label = bookmark.label;
                // Stored page numbers are zero-based and index the thumbnail cache directly; the
                // label shows them one-based, so page 4 uses 4.bin and displays 5.
                bookmarkItemViewAdapter.pageNumber = bookmark.pageNumber + 1;
            }
            else
            {
                previousIssueContentId = bookmark.contentId;
                bookmarkItemViewAdapter.isHeader = true;
                // A header shows the thumbnail of the issue's first page (index 0) and the issue
                // name in place of a bookmark label.
                bookmarkItemViewAdapter.thumbFilePath = this.getThumbFilePathAtIndex(currentIssue.getLocalStoragePath(), 0);
                bookmarkItemViewAdapter.label = currentIssue.issueName;
                i--; //To reprocess this bookmark as a non header item
            }
            bookmarkItemViewAdapterList.add(bookmarkItemViewAdapter);
        }
        this.bookmarksView.fillContentsGridViewWithData(bookmarkItemViewAdapterList);
    }

    private String getThumbFilePathAtIndex(String localStoragePath, int index)
    {
        // Locale.US keeps the digits ASCII whatever the device locale; index 7 gives
        // "<localStoragePath>/thumbCache/7.bin".
        return String.format(Locale.US, "%s/thumbCache/%d.bin", localStoragePath, index);
    }

    private final BookmarksView.BookmarksViewCallback bookmarksViewCallback = new BookmarksView.BookmarksViewCallback() {
        @Override
        public void onBookmarkClickedAtIndex(int index) {
            int bookmarkRealIndex = this.getBookmarkRealIndex(index);

            // Headers have no bookmark behind them, so a tap on one does nothing.
            if(bookmarkRealIndex == -1) //If header is clicked
                return;

            Bookmark bookmark = BookmarksFragment.this.bookmarksManager.getBookmarksList().get(bookmarkRealIndex);
            Issue issue = BookmarksFragment.this.genericMagDataHolder.getIssueByContentId(bookmark.contentId);
            Bundle bundle = new Bundle();
            // The zero-based page number is passed unchanged, the same value used for the
            // thumbnail index.
            bundle.putInt("START_PAGE", bookmark.pageNumber);
            new ReadIssueAction(BookmarksFragment.this.requireContext()).execute(issue, bundle);
        }

        @Override
        public void onDeleteButtonClickedAtIndex(int index) {
            int bookmarkRealIndex = this.getBookmarkRealIndex(index);

            if(bookmarkRealIndex == -1) //If header is clicked
                return;

            // The bookmark is removed first so the rebuilt grid no longer has it and positions
            // match again, then the shortened list is written back to storage.
            BookmarksFragment.this.bookmarksManager.removeBookmarkAtPosition(bookmarkRealIndex);
            BookmarksFragment.this.refreshAdapters();
            BookmarksFragment.this.bookmarksManager.saveBookmarksData(BookmarksFragment.this.requireContext());
        }

        // Counts the non-header items from position 0 through bookmarkIndex and starts at -1,
        // giving a zero-based bookmark index. For [header A, A, A, header B, B] position 4 counts
        // three items and returns 2; a header position returns -1 before counting.
        private int getBookmarkRealIndex(int bookmarkIndex)
        {
            if(BookmarksFragment.this.bookmarksView.getBookmarkItemViewAdapterList().get(bookmarkIndex).isHeader) //If header is clicked
                return -1;

            int bookmarkRealIndex = -1;
            for(int i = 0; i <= bookmarkIndex; i++)
            {
                if(!BookmarksFragment.this.bookmarksView.getBookmarkItemViewAdapterList().get(i).isHeader) //If current item isn't a header
                    bookmarkRealIndex += 1;
            }

            return bookmarkRealIndex;
        }
    };
}
