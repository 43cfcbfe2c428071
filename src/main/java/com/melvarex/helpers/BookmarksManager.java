/*
 * Singleton holding bookmarks in memory: loadBookmarksFromStorage replaces the list from the
 * encrypted file, addBookmark and removeBookmarkAtPosition change it, and nothing reaches storage
 * until saveBookmarksData writes the whole list back. Entries are saved in list order, so a sorted
 * list loads back sorted.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.Bookmark;
import com.melvarex.utils.GenericFileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bookmarks, kept sorted by issue then page, saved encrypted in private storage as
 * [{"contentId", "pageNumber", "label"}].
 */
public class BookmarksManager {

    private static final String BOOKMARKS_FILE_NAME = "bookmarks";

    private static BookmarksManager bookmarksManager;
    private final List<Bookmark> bookmarksList = new ArrayList<>();

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null) {
            bookmarksManager = new BookmarksManager();
        }
        return bookmarksManager;
    }

    /**
     * Reads the saved bookmarks off the main thread; onLoaded runs on the main thread.
     */
    public void loadBookmarksFromStorage(Context context, Runnable onLoaded) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, BOOKMARKS_FILE_NAME, data -> {
            // Cleared first, so a load replaces rather than merges; if an entry is malformed, the
            // entries before it stay and onLoaded still runs.
            bookmarksList.clear();
            try {
                JSONArray array = new JSONArray(TextUtils.isEmpty(data) ? "[]" : data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Bookmark bookmark = new Bookmark();
                    bookmark.contentId = object.getString("contentId");
                    bookmark.pageNumber = object.getInt("pageNumber");
                    // A missing label reads back as an empty string; a null label is saved without
                    // its key, since JSONObject.put with null removes it.
                    bookmark.label = object.optString("label");
                    bookmarksList.add(bookmark);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLoaded.run();
        });
    }

    public List<Bookmark> getBookmarksList() {
        // The live list, not a copy: callers' changes are what saveBookmarksData writes.
        return bookmarksList;
    }

    /**
     * Adds the page unless it is kept already, at its place in the issue-then-page order.
     */
    public void addBookmark(Bookmark bookmark) {
        // Example: with list [(A,3), (B,1)], adding (A,7) gives position 1 because A equals A and
        // 3 < 7; then B > A breaks, giving [(A,3), (A,7), (B,1)]. Adding (A,3) again returns with
        // no change. Ids are ordered by String.compareTo, so case matters.
        int position = 0;
        for (Bookmark existing : bookmarksList) {
            int order = existing.contentId.compareTo(bookmark.contentId);
            if (order == 0 && existing.pageNumber == bookmark.pageNumber) return;
            if (order > 0 || (order == 0 && existing.pageNumber > bookmark.pageNumber)) break;
            position++;
        }
        bookmarksList.add(position, bookmark);
    }

    public void removeBookmarkAtPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        bookmarksList.remove(position);
    }

    public void saveBookmarksData(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark bookmark : bookmarksList) {
                array.put(new JSONObject().put("contentId", bookmark.contentId).put("pageNumber", bookmark.pageNumber).put("label", bookmark.label));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No completion callback is passed, so the caller is not told when the write ends.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, BOOKMARKS_FILE_NAME, array.toString(), null);
    }
}
