/*
 * Shows the bookmarks of the issue being read in a full-screen panel, filtered by content id from
 * the shared BookmarksManager, and lets the user add the pages on screen. onViewCreated wires the
 * list and the add and close buttons, then asks the manager to load storage with refreshList as
 * the callback. refreshList rebuilds issueBookmarks and the adapter together, so a tapped row's
 * position picks its Bookmark. Adding bookmarks saves the manager's whole list and then refreshes.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.BookmarksManager;
import com.melvarex.model.Bookmark;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks of the issue read: keeps the page shown, lists the kept pages; a page opens it.
 */
public class ReaderBookmarksFragment extends ReaderPanelFragment {

    /**
     * Runs parallel to the adapter's rows: position i here is the bookmark whose label is at row
     * i.
     */
    private final List<Bookmark> issueBookmarks = new ArrayList<>();
    private ArrayAdapter<String> bookmarksAdapter;
    private ReaderViewController readerViewController;
    private String contentId;

    public static ReaderBookmarksFragment newInstance() {
        return new ReaderBookmarksFragment();
    }

    public ReaderBookmarksFragment() {
        super(R.layout.reader_bookmarks_layout);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentId = ((ReaderActivity) requireActivity()).getIssueContentId();
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        BookmarksManager bookmarksManager = BookmarksManager.getBookmarksManager();

        bookmarksAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView bookmarksListView = view.findViewById(R.id.bookmarks_list_view);
        bookmarksListView.setAdapter(bookmarksAdapter);
        bookmarksListView.setOnItemClickListener((parent, itemView, position, id) -> {
            readerViewController.goToPage(ReaderDataHolder.getReaderDataHolder().toDocumentIndex(issueBookmarks.get(position).pageNumber));
            dismissAllowingStateLoss();
        });

        view.findViewById(R.id.add_bookmark_button).setOnClickListener(button -> {
            // Adds one bookmark per page on screen, so a two-page spread adds two. Labels are
            // 1-based, so index 4 is labelled page 5.
            for (int pageIndex : readerViewController.getCurrentPageIndexList()) {
                Bookmark bookmark = new Bookmark();
                bookmark.contentId = contentId;
                bookmark.pageNumber = pageIndex;
                bookmark.label = getString(R.string.page_number, pageIndex + 1);
                bookmarksManager.addBookmark(bookmark);
                ReaderEventsManager.getReaderEventsManager().tagBookmarkCreated(pageIndex);
            }
            // Saves once after the loop, so adding several pages costs a single write.
            bookmarksManager.saveBookmarksData(requireContext());
            refreshList();
        });
        view.findViewById(R.id.bookmarks_close_button).setOnClickListener(button -> dismissAllowingStateLoss());
        bookmarksManager.loadBookmarksFromStorage(requireContext(), this::refreshList);
    }

    private void refreshList() {
        // The load callback can run after the view is gone, and then it does nothing.
        if (getView() == null) return;
        // Both lists are cleared together so their positions stay aligned, and rows from an
        // earlier refresh are not kept.
        issueBookmarks.clear();
        bookmarksAdapter.clear();
        for (Bookmark bookmark : BookmarksManager.getBookmarksManager().getBookmarksList()) {
            if (TextUtils.equals(bookmark.contentId, contentId)) {
                issueBookmarks.add(bookmark);
                bookmarksAdapter.add(bookmark.label);
            }
        }
    }
}
