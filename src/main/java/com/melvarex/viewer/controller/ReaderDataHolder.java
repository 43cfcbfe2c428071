/*
 * Keeps the state of one open PDF document in a retained fragment reachable through a static
 * instance. That state is the PDFCore opened from the document's folder, cached page models,
 * reading and layout settings, and a short history of visited pages. newInstance records folder,
 * name and password in statics and opens the core, so getReaderDataHolder can rebuild an equal
 * holder when the instance is missing. Thumbnails are rendered on one background thread and
 * delivered through callbacks and an EventBus event, until destroyData stops that thread. The
 * view-index methods translate the reader's spread positions into page indexes for one- or
 * two-page display and either reading direction.
 */
package com.melvarex.viewer.controller;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDataHolder extends Fragment {

    public static final String TAG = "reader_data_holder";

    /**
     * getReaderDataHolder and getPageIndexForViewIndex read this static instance. The last-used
     * arguments are kept apart from it so a new holder can be built for the same document.
     */
    private static ReaderDataHolder readerDataHolder;
    private static String lastDocumentRootDir;
    private static String lastDocumentName;
    private static String lastPassword;

    private String documentRootDir;
    private String documentName;
    private String contentId;
    private PDFCore core;
    private int documentPagesCount;

    /**
     * Volatile because destroyData and the extract methods write it on the calling thread while
     * the thumbnail loop reads it on the executor thread.
     */
    private volatile boolean isThumbTaskCancelled;
    private PageScaleMode pageScaleMode;
    private ReadingDirection readingDirection;
    private LandscapeMode landscapeMode;
    /**
     * One worker runs thumbnail tasks one at a time in submission order; once shut down it accepts
     * none, and the extract methods then drop their task.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();


    private int readerBackgroundColor;
    private int linksColor;
    private boolean zoomingDisabled;

    /**
     * Page models keyed by document page index, filled by callers through addDocumentPageAtIndex;
     * absent keys read as null.
     */
    private final SparseArray<DocumentPage> documentPages = new SparseArray<>();
    /**
     * History of page indexes for the previous-page button, newest on top.
     */
    private final Stack<Integer> previousPageStack = new Stack<>();

    public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password) {

        readerDataHolder = new ReaderDataHolder();

        lastDocumentRootDir = documentRootDir;
        readerDataHolder.documentRootDir = documentRootDir;
        lastDocumentName = documentName;
        readerDataHolder.documentName = documentName;
        lastPassword = password;

        // Opening the core here means the returned holder is usable even before the fragment's
        // onCreate runs.
        readerDataHolder.initialiseCoreWithPassword(password);
        return readerDataHolder;
    }

    public static ReaderDataHolder getReaderDataHolder() {
        if (readerDataHolder == null)
            readerDataHolder = newInstance(lastDocumentRootDir, lastDocumentName, lastPassword);

        return readerDataHolder;
    }

    /**
     * Passes the last password given to newInstance to the native method, which produces the key.
     */
    public String getPDFKey() {
        return getPDFKey(lastPassword);
    }

    private native static String getPDFKey(String password);

    private void initialiseCoreWithPassword(String password) {
        try {
            core = new PDFCore(getDocumentPath());

            // On a rejected password the core stays set but the page count remains 0. If opening
            // throws, the exception is printed and core stays null, which the null checks below
            // handle.
            if (!core.needsPassword() || core.authenticatePassword(password))
                documentPagesCount = core.getPageCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Points the static at the instance the fragment system actually created and retains.
        readerDataHolder = this;
    }

    public void extractThumbnailsFromDocument(int pageHeight, ThumbnailCallback callback) {
        if (core == null) return;

        // The flag is shared by all thumbnail tasks, so resetting it here also clears a cancel
        // request for any task still queued.
        isThumbTaskCancelled = false;

        FutureTask<Void> futureTask = new FutureTask<>(() -> {
            // File.getPath drops the trailing slash, so each page path built below matches
            // getThumbnailPathAtIndex; page 3, for example, is root/thumbCache/3.bin.
            String thumbCache = String.format(Locale.US, "%s/thumbCache/", documentRootDir);
            File thumbCacheDir = new File(thumbCache);
            if (!thumbCacheDir.exists())
                thumbCacheDir.mkdirs();

            for (int i = 0; i < core.getPageCount(); i++) {
                String thumbFilePath = String.format(Locale.US, "%s/%d.bin", thumbCacheDir.getPath(), i);
                File file = new File(thumbFilePath);
                // Pages whose cache file exists are skipped; this task renders missing ones but
                // writes no file itself. The callback gets every rendered bitmap on the worker
                // thread, null included, while the event carries only non-null bitmaps with their
                // index.
                if (!file.exists()) {
                    Bitmap thumbBitmap = core.thumbOfPageAtPosition(i, pageHeight);
                    if (callback != null)
                        callback.onExtractionCompleted(thumbBitmap);
                    if (thumbBitmap != null)
                        EventBus.getDefault().post(new ThumbnailExtractedEvent(thumbBitmap, i));
                }
                // Cancellation is checked after each page, so at most the page in progress
                // completes once the flag is set.
                if (isThumbTaskCancelled) break;
            }

            return null;
        });

        // After destroyData the executor is shut down and the task is simply not queued, instead
        // of being rejected.
        if (!executorService.isShutdown() && !executorService.isTerminated())
            executorService.execute(futureTask);
    }

    public void extractThumbnailForPage(int position, int pageHeight, ThumbnailCallback callback) {
        if (core == null) return;
        // Out-of-range positions return without queuing anything. Unlike the full extraction, this
        // ignores the cache and calls back only with a non-null bitmap.
        if (position < 0 || position >= core.getPageCount()) return;

        isThumbTaskCancelled = false;

        FutureTask<Void> futureTask = new FutureTask<>(() -> {
            Bitmap thumbBitmap = core.thumbOfPageAtPosition(position, pageHeight);
            if (thumbBitmap != null && callback != null)
                callback.onExtractionCompleted(thumbBitmap);
            return null;
        });

        if (!executorService.isShutdown() && !executorService.isTerminated())
            executorService.execute(futureTask);
    }

    public PDFCore getPDFCore() {
        return core;
    }

    /**
     * Requires an opened core.
     */
    public int getDisplayedPagesCount() {
        return core.getDisplayedPagesCount();
    }

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public DocumentPage getDocumentPageAtIndex(int documentPageIndex) {
        return documentPages.get(documentPageIndex);
    }

    public void addDocumentPageAtIndex(DocumentPage page, int documentPageIndex) {
        documentPages.put(documentPageIndex, page);
    }

    /**
     * All paths derive from the folder and name given to newInstance. getEnrichmentPath ends with
     * a separator so resource names can be appended directly, as the enrichment handler does.
     */
    public String getDocumentPath() {
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichmentPath() {
        return documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueRootPath() {
        return documentRootDir + File.separator;
    }

    public String getThumbnailPathAtIndex(int pageIndex) {
        return documentRootDir + "/thumbCache/" + pageIndex + ".bin";
    }

    public String getDocumentName() {
        return documentName;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    /**
     * A real page index (as bookmarks, contents and search give it) as the reader's page index:
     * mirrored against the page count when reading right to left.
     */
    public int toDocumentIndex(int pageIndex) {
        // With 10 pages read right to left, index 2 maps to 7 and 7 maps back to 2, since the
        // mapping is its own inverse.
        return readingDirection == ReadingDirection.RIGHT_TO_LEFT ? getDocumentPagesCount() - 1 - pageIndex : pageIndex;
    }

    public void setReadingDirection(String readingDir) {
        // Only the code RL selects right to left; any other value, null included, means left to
        // right. The core is updated only when already open.
        readingDirection = TextUtils.equals(readingDir, "RL") ?
                ReadingDirection.RIGHT_TO_LEFT : ReadingDirection.LEFT_TO_RIGHT;
        if (core != null)
            core.setReadingInverted(readingDirection == ReadingDirection.RIGHT_TO_LEFT);
    }

    public List<Integer> convertViewIndexToPageIndex(int viewIndex) {
        List<Integer> pageIndexes = new ArrayList<>();
        if (core == null) return pageIndexes;

        // In two-page display the first view shows page 0 alone, and view v pairs pages 2v-1 and
        // 2v, with -1 marking an empty slot. With 10 pages left to right, view 0 gives [-1, 0],
        // view 3 gives [5, 6] and view 5 gives [9, -1], since 2*5 equals the count. Right to left
        // the pair flips to [0, -1], [6, 5], [-1, 9]. In single-page display the view index is the
        // page index.
        if (core.getDisplayedPagesCount() == 2) {
            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if (viewIndex == 0) {
                    pageIndexes.add(0);
                    pageIndexes.add(-1);
                } else {
                    if (viewIndex * 2 == documentPagesCount)
                        pageIndexes.add(-1);
                    else
                        pageIndexes.add(viewIndex * 2);

                    pageIndexes.add((viewIndex * 2 - 1));
                }
            } else {
                if (viewIndex == 0) {
                    pageIndexes.add(-1);
                    pageIndexes.add(0);
                } else {
                    pageIndexes.add(viewIndex * 2 - 1);
                    if (viewIndex * 2 == documentPagesCount)
                        pageIndexes.add(-1);
                    else
                        pageIndexes.add((viewIndex * 2));
                }
            }
        } else pageIndexes.add(viewIndex);

        return pageIndexes;
    }

    /**
     * Returns the page indexes shown by a view index, mirrored against the page count
     * when reading right to left.
     */
    public List<Integer> getPageIndexForViewIndex(int viewIndex) {
        List<Integer> pageIndexes = convertViewIndexToPageIndex(viewIndex);
        if (core == null || pageIndexes.isEmpty()) return pageIndexes;

        // Mirroring reads direction and page count from the static holder. With an odd count in
        // two-page display, indexes map to count - i - 2 and the empty slot to the last page: with
        // 9 pages, view 0 gives [0, -1], then [7, 8]. Otherwise indexes map to count - i - 1 and
        // -1 stays: with 10 pages, view 3 gives [6, 5], then [3, 4].
        if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
            for (int i = 0; i < pageIndexes.size(); i++) {
                int computedPageIndex;
                if (core.getDisplayedPagesCount() == 2 && readerDataHolder.getDocumentPagesCount() % 2 == 1) {
                    if (pageIndexes.get(i) != -1)
                        computedPageIndex = readerDataHolder.getDocumentPagesCount() - pageIndexes.get(i) - 2;
                    else
                        computedPageIndex = readerDataHolder.getDocumentPagesCount() - 1;

                } else {
                    if (pageIndexes.get(i) == -1)
                        continue;
                    computedPageIndex = readerDataHolder.getDocumentPagesCount() - pageIndexes.get(i) - 1;
                }
                pageIndexes.set(i, computedPageIndex);
            }
        }
        return pageIndexes;
    }

    public void setReaderBackgroundColor(int backgroundColor) {
        readerBackgroundColor = backgroundColor;
    }

    public int getReaderBackgroundColor() {
        return readerBackgroundColor;
    }

    public void setLinkColor(int readerLinkColor) {
        linksColor = readerLinkColor;
    }

    public int getLinksColor() {
        return linksColor;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * Enrichment Data Parsing functions
     */
    public void fillEnrichmentDataFromLocalJson() {
        try {
            // Reads published_v1.json from the enrichment folder and hands the parsed object to
            // EnrichmentJSONParser. Malformed JSON is printed and otherwise ignored.
            String clearData = ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");
            EnrichmentJSONParser.parseJson(new JSONObject(clearData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LandscapeMode getLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(String landscapeMode) {
        // Codes S and D pick single- or double-page landscape; anything else, null included,
        // allows both.
        if (TextUtils.equals(landscapeMode, "S"))
            this.landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        else if (TextUtils.equals(landscapeMode, "D"))
            this.landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        else this.landscapeMode = LandscapeMode.ALL_AVAILABLE;
    }

    public PageScaleMode getPageScaleMode() {
        return pageScaleMode;
    }

    public void setPageScaleMode(String pageScaleMode) {
        // Only Fit selects aspect fit; every other value, null included, gives aspect fill.
        this.pageScaleMode = TextUtils.equals(pageScaleMode, "Fit") ?
                PageScaleMode.ASPECT_FIT : PageScaleMode.ASPECT_FILL;
    }

    public boolean doPreviousPageButtonShouldBeDisplayed() {
        return !previousPageStack.isEmpty();
    }

    /**
     * Returns -1 when the history is empty, so callers must test for it before navigating.
     */
    public int popLastPageIndexFromStack() {
        if (!previousPageStack.isEmpty())
            return previousPageStack.pop();
        else return -1;
    }

    public void pushPageIndexToStack(int pageIndex) {
        // Pushing the index already on top is ignored, so repeated pushes of the same page leave
        // one entry.
        if (!previousPageStack.isEmpty() && previousPageStack.peek() == pageIndex)
            return;
        previousPageStack.push(pageIndex);
        if (previousPageStack.size() >= 7) // Drop the oldest entry, keeping at most 6 pages
            previousPageStack.remove(0);
    }

    public void clearPreviousPageStack() {
        if (!previousPageStack.isEmpty())
            previousPageStack.clear();
    }

    public boolean isZoomingDisabled() {
        return zoomingDisabled;
    }

    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.zoomingDisabled = zoomingDisabled;
    }

    public void destroyData() {
        // Sets the cancel flag for a running extraction and shuts the executor down with
        // interrupts; no thumbnail task can be queued on this holder afterwards.
        isThumbTaskCancelled = true;
        executorService.shutdownNow();
    }

    public enum PageScaleMode {
        ASPECT_FIT,
        ASPECT_FILL
    }

    public enum ReaderOrientation {
        PORTRAIT_ONLY,
        LANDSCAPE_ONLY,
        ALL_AVAILABLE
    }

    public enum ReadingDirection {
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT
    }

    public enum LandscapeMode {
        SINGLE_PAGE_ONLY,
        DOUBLE_PAGE_ONLY,
        ALL_AVAILABLE
    }

    /**
     * Called on the executor thread, so receivers must switch to the main thread before touching
     * views.
     */
    public interface ThumbnailCallback {
        void onExtractionCompleted(Bitmap bitmap);
    }
}
