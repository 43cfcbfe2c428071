/*
 * Checks the shared bookmarks manager's ordering, removal and save-and-reload round trip through a
 * bookmarks file in the app's files directory. load waits for the manager's callback, and the main
 * looper must be idled for that callback to arrive while the file is read elsewhere.
 */
package com.melvarex.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melvarex.model.Bookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksManagerTest {

    /**
     * Labels take the form contentId/page so the order can be checked as plain strings.
     */
    private static Bookmark bookmark(String contentId, int page) {
        Bookmark bookmark = new Bookmark();
        bookmark.contentId = contentId;
        bookmark.pageNumber = page;
        bookmark.label = contentId + "/" + page;
        return bookmark;
    }

    private static List<String> labels(BookmarksManager manager) {
        List<String> labels = new ArrayList<>();
        for (Bookmark bookmark : manager.getBookmarksList()) labels.add(bookmark.label);
        return labels;
    }

    private static void load(BookmarksManager manager, Context context) throws InterruptedException {
        AtomicBoolean loaded = new AtomicBoolean();
        manager.loadBookmarksFromStorage(context, () -> loaded.set(true));
        // Waits at most 500 rounds of 20 ms, about 10 s.
        for (int i = 0; i < 500 && !loaded.get(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void keepsPagesByIssueThenPageAndSurvivesARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BookmarksManager manager = BookmarksManager.getBookmarksManager();
        load(manager, context);
        manager.addBookmark(bookmark("1002", 5));
        manager.addBookmark(bookmark("1001", 7));
        manager.addBookmark(bookmark("1002", 1));
        manager.addBookmark(bookmark("1001", 7));
        manager.addBookmark(bookmark("1001", 0));
        // The duplicate 1001/7 is kept once, and the list is sorted by contentId, then by page.
        assertEquals(List.of("1001/0", "1001/7", "1002/1", "1002/5"), labels(manager));

        // Position 1 is 1001/7.
        manager.removeBookmarkAtPosition(1);
        manager.saveBookmarksData(context);
        File saved = new File(context.getFilesDir(), "bookmarks");
        // The save finishes off this thread, so the test waits until the file has bytes and then a
        // little more for the write to end.
        for (int i = 0; i < 500 && saved.length() == 0; i++) Thread.sleep(20);
        Thread.sleep(50);
        // Emptying the in-memory list makes the reload's result come from the file alone.
        manager.getBookmarksList().clear();
        load(manager, context);
        assertEquals(List.of("1001/0", "1002/1", "1002/5"), labels(manager));
    }
}
