/*
 * Builds the reader's page view from the shared ReaderDataHolder and its PDF core, and lets the
 * rest of the app drive it through the instance kept in a static field. Settings such as the
 * callback, thumbnail fetcher, night mode and single-page option are stored in fields, so they can
 * be set before the view exists, and are applied when onCreateView builds it. The number of pages
 * per view is chosen from orientation and options, then handed to the view together with the
 * holder's view-to-page mapping. When a view is shown, its real page indexes go to
 * fillSelectedPageWithEnrichment, which rebuilds each page's enrichment views with one event
 * handler per page. The shown page is saved with the instance state and shown again after
 * recreation.
 */
package com.melvarex.viewer.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.YoutubeView;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment holding the document view built from the shared ReaderDataHolder: one or two pages per
 * view after the orientation and options, night mode, and the enrichments of the shown pages.
 * Page indexes here are in document order (mirrored for right to left), the left page of a spread.
 */
public class ReaderViewController extends Fragment {

    /**
     * Bundle key for the shown page in document order; the saved value is -1 when no document was
     * shown.
     */
    private static final String PAGE_INDEX_KEY = "reader_page_index";

    /**
     * Set in both onCreate and onCreateView, and cleared in onDestroy only while it still points
     * to that instance, so an older fragment being destroyed never clears a newer one.
     */
    private static ReaderViewController readerViewController;

    /**
     * Filled in onCreateView; it stays null before that, which is why the methods below check the
     * view or this field first.
     */
    private ReaderDataHolder readerDataHolder;
    private DocumentReaderView documentReaderView;
    /**
     * Kept here so it can be set before the view exists; onCreateView hands it to the new view.
     */
    private DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback;
    private CachedThumbnailFetcher cachedThumbnailFetcher;
    /**
     * When true, forces one page per view even in landscape; it is read each time
     * setCoreNumberOfDisplayedPages runs.
     */
    private boolean singlePageInLandscapeActivated;
    private boolean nightModeActivated;
    private boolean twinViewEnabled;

    /**
     * Null before any onCreate, and again after the referenced instance's onDestroy.
     */
    public static ReaderViewController getReaderViewControllerInstance() {
        return readerViewController;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerViewController = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        readerViewController = this;
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // The engine reads its fonts and glyph lists from the application's assets.
        PDFBoxResourceLoader.init(requireContext());

        // Every stored setting is copied onto the new view here, since the setters only reach the
        // view when it already exists.
        documentReaderView = new DocumentReaderView(requireContext());
        documentReaderView.setBackgroundColor(readerDataHolder.getReaderBackgroundColor());
        documentReaderView.setZoomDisabled(readerDataHolder.isZoomingDisabled());
        documentReaderView.setLinksColor(readerDataHolder.getLinksColor());
        documentReaderView.setNightModeState(nightModeActivated);
        documentReaderView.setDocumentReaderViewCallback(documentReaderViewCallback);
        documentReaderView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
        // Must run after the view exists because it calls setCore on it; without a core it returns
        // early and the view shows no pages.
        setCoreNumberOfDisplayedPages();

        readerDataHolder.fillEnrichmentDataFromLocalJson();
        return documentReaderView;
    }

    /**
     * After a recreation the page read before is shown again, and its enrichments placed.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The -1 default makes a missing key and a saved -1 (no document) both skip the restore.
        if (savedInstanceState == null || savedInstanceState.getInt(PAGE_INDEX_KEY, -1) < 0) return;
        int viewIndex = documentReaderView.getViewIndexOfPage(savedInstanceState.getInt(PAGE_INDEX_KEY));
        // setDisplayedViewIndex returns false when the saved page is on the view already shown,
        // for example page 0 on view 0, and then fires no callback; the move callback is fired
        // here instead so that view's enrichments are still placed. It passes the displayed view
        // index.
        if (!documentReaderView.setDisplayedViewIndex(viewIndex) && documentReaderViewCallback != null
                && documentReaderView.getViewCount() > 0)
            documentReaderViewCallback.onMoveToPageAtIndex(documentReaderView.getDisplayedViewIndex());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Holds -1 when there is no view or the core has no views.
        outState.putInt(PAGE_INDEX_KEY, getCurrentPageIndex());
    }

    /**
     * One page per view in portrait, when landscape is single page only, or when the user turned
     * single page on in landscape; otherwise two.
     */
    private void setCoreNumberOfDisplayedPages() {
        PDFCore core = readerDataHolder.getPDFCore();
        if (core == null) return;
        // Example: landscape, mode ALL_AVAILABLE and the option off gives false, so two pages per
        // view; turning to portrait gives one.
        boolean singlePage = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
                || readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY
                || singlePageInLandscapeActivated;
        core.setDisplayedPagesCount(singlePage ? 1 : 2);
        // Set before setCore, because setCore resets the pages and starts renders whose scale
        // depends on this flag.
        documentReaderView.setFillWidthInSinglePage(readerDataHolder.getPageScaleMode() == ReaderDataHolder.PageScaleMode.ASPECT_FILL);
        // The holder's method serves as the view's PageMapper, turning a view index into real page
        // indexes in reading order.
        documentReaderView.setCore(core, readerDataHolder::getPageIndexForViewIndex);
    }

    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback) {
        this.documentReaderViewCallback = documentReaderViewCallback;
        // Forwarded at once only when the view is already built; otherwise onCreateView applies
        // it.
        if (documentReaderView != null) documentReaderView.setDocumentReaderViewCallback(documentReaderViewCallback);
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
        if (documentReaderView != null) documentReaderView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
    }

    /**
     * Single page in landscape is an option only when the issue allows both modes.
     */
    public boolean isSinglePageModeAvailable() {
        // Reads the holder singleton directly, so it also answers before onCreateView has filled
        // the field.
        return ReaderDataHolder.getReaderDataHolder().getLandscapeMode() == ReaderDataHolder.LandscapeMode.ALL_AVAILABLE;
    }

    public boolean isSinglePageInLandscapeActivated() {
        return singlePageInLandscapeActivated;
    }

    /**
     * Keeps the page read: when its view index is unchanged, its enrichments are placed again
     * here.
     */
    public void toggleSinglePageMode(boolean animated, boolean activated) {
        // Stored even without a view, so the next onCreateView uses the new value.
        singlePageInLandscapeActivated = activated;
        PDFCore core = readerDataHolder == null ? null : readerDataHolder.getPDFCore();
        if (documentReaderView == null || core == null) return;
        int displayedPagesCount = core.getDisplayedPagesCount();
        int pageIndex = getCurrentPageIndex();
        setCoreNumberOfDisplayedPages();
        // An unchanged count, as in portrait or with SINGLE_PAGE_ONLY, leaves the page where it
        // is. The core was already reset by setCoreNumberOfDisplayedPages above.
        if (core.getDisplayedPagesCount() == displayedPagesCount) return;
        // goToPage returns false when the page keeps its view index; pages 0 and 1 are on views 0
        // and 1 in both modes, so no move callback fires, and the enrichments are rebuilt here
        // instead.
        if (!goToPage(pageIndex)) {
            clearEnrichmentInCurrentPage();
            fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(documentReaderView.getDisplayedViewIndex()));
        }
        if (animated) fadeIn();
    }

    private void fadeIn() {
        // Starts fully transparent and fades to opaque over 300 ms.
        documentReaderView.setAlpha(0f);
        documentReaderView.animate().alpha(1f).setDuration(300);
    }

    public boolean isNightModeActivated() {
        return nightModeActivated;
    }

    public void setNightModeActivated(boolean activated, boolean animated) {
        nightModeActivated = activated;
        if (documentReaderView == null) return;
        documentReaderView.setNightModeState(activated);
        if (animated) fadeIn();
    }

    public boolean isTwinViewEnabled() {
        return twinViewEnabled;
    }

    public void setTwinViewEnabled(boolean enabled) {
        twinViewEnabled = enabled;
    }

    /**
     * Shows the view holding the page (document order). Returns false when it is already shown or
     * does not exist.
     */
    public boolean goToPage(int pageIndex) {
        // Without a view there is nothing to move, so false.
        if (documentReaderView == null) return false;
        return documentReaderView.setDisplayedViewIndex(documentReaderView.getViewIndexOfPage(pageIndex));
    }

    /**
     * Page shown (document order, left page of a spread), or -1 without document.
     */
    public int getCurrentPageIndex() {
        // -1 also when the core has no views, for example before setCore.
        if (documentReaderView == null || documentReaderView.getViewCount() == 0) return -1;
        return documentReaderView.getPageIndexOfView(documentReaderView.getDisplayedViewIndex());
    }

    /**
     * Real indexes of the pages shown.
     */
    public List<Integer> getCurrentPageIndexList() {
        List<Integer> pageIndexes = new ArrayList<>();
        // The -1 check covers both a missing view and an empty document before the mapper is
        // called.
        if (getCurrentPageIndex() == -1) return pageIndexes;
        // Mapper entries of -1 mark the empty side of a spread and are left out of the list.
        for (int pageIndex : readerDataHolder.getPageIndexForViewIndex(documentReaderView.getDisplayedViewIndex()))
            if (pageIndex >= 0) pageIndexes.add(pageIndex);
        return pageIndexes;
    }

    /**
     * View index of a page in document order.
     */
    public int convertRealIndexToDocIndex(int pageIndex) {
        // Without a view the index comes back unchanged.
        return documentReaderView == null ? pageIndex : documentReaderView.getViewIndexOfPage(pageIndex);
    }

    /**
     * Places the enrichments of the shown pages (real indexes in reading order, -1 for an empty
     * side) in their page layouts.
     */
    public void fillSelectedPageWithEnrichment(List<Integer> realPageIndexes) {
        if (documentReaderView == null || documentReaderView.getViewCount() == 0) return;
        // The view has only two layouts, so entries past the second are ignored;
        // getEnrichmentLayout maps each rank to a screen side, swapping the sides for
        // right-to-left reading.
        for (int rank = 0; rank < realPageIndexes.size() && rank < 2; rank++) {
            EnrichmentLayout enrichmentLayout = documentReaderView.getEnrichmentLayout(rank);
            // Cleared first so that placing again never duplicates views; an empty side is cleared
            // and then left empty.
            enrichmentLayout.removeAllViews();
            DocumentPage page = realPageIndexes.get(rank) < 0 ? null : readerDataHolder.getDocumentPageAtIndex(realPageIndexes.get(rank));
            if (page != null) placeEnrichments(enrichmentLayout, page, readerDataHolder.getEnrichmentPath());
        }
    }

    /**
     * Adds the views of a page's enrichments (all but full-screen ones) to its layout, their
     * events handled for that page.
     */
    public static void placeEnrichments(EnrichmentLayout enrichmentLayout, DocumentPage page, String enrichmentPath) {
        // One handler is shared by all enrichment views of the page.
        EnrichmentBehaviourHandler handler = new EnrichmentBehaviourHandler(page, enrichmentLayout, enrichmentPath);
        for (Enrichment enrichment : page.getEnrichmentList()) {
            // FULLSCREEN_ONLY enrichments get no view inside the page layout.
            if (enrichment.displayType != Enrichment.DisplayType.FULLSCREEN_ONLY)
                enrichmentLayout.addView(createEnrichmentView(enrichmentLayout.getContext(), enrichment, handler, enrichmentPath));
        }
    }

    private static BaseEnrichmentView createEnrichmentView(Context context, Enrichment enrichment, EnrichmentBehaviourHandler handler, String enrichmentPath) {
        // Button, slideshow and video types get their own views; every other type is handled as
        // web content.
        switch (enrichment.enrichmentType) {
            case BUTTON:
                ButtonView buttonView = new ButtonView(context, enrichment, enrichmentPath);
                buttonView.setOnButtonViewEventListener(handler.onButtonViewEventListener);
                return buttonView;
            case SLIDESHOW:
                SlideshowView slideshowView = new SlideshowView(context, enrichment, enrichmentPath);
                slideshowView.setOnSlideshowViewEventListener(handler.onSlideshowViewEventListener);
                return slideshowView;
            case VIDEO:
                FileVideoView fileVideoView = new FileVideoView(context, enrichment, enrichmentPath);
                fileVideoView.setOnFileVideoViewEventListener(handler.onFileVideoViewEventListener);
                return fileVideoView;
            default:
                // Any type reaching this branch must carry WebProperties, since the cast is
                // unchecked.
                WebProperties properties = (WebProperties) enrichment.specificProperties;
                // Sources that are not EMBED are shown as HTML.
                if (properties.sourceType != WebProperties.SourceType.EMBED) {
                    HTMLView htmlView = new HTMLView(context, enrichment, enrichmentPath);
                    htmlView.setOnHTMLViewEventListener(handler.onHTMLViewEventListener);
                    return htmlView;
                }
                // An embed whose source contains "youtube" (a case-sensitive substring test) gets
                // the YouTube view; other embeds get the generic web media view.
                if (properties.source.contains("youtube")) {
                    YoutubeView youtubeView = new YoutubeView(context, enrichment, enrichmentPath);
                    youtubeView.setOnYoutubeViewEventListener(handler.onYoutubeViewEventListener);
                    return youtubeView;
                }
                WebMediaView webMediaView = new WebMediaView(context, enrichment, enrichmentPath);
                webMediaView.setOnWebMediaViewEventListener(handler.onWebMediaViewEventListener);
                return webMediaView;
        }
    }

    /**
     * Clears both layouts, including the hidden second one in single-page views.
     */
    public void clearEnrichmentInCurrentPage() {
        if (documentReaderView == null) return;
        for (EnrichmentLayout enrichmentLayout : documentReaderView.getEnrichmentLayouts())
            enrichmentLayout.removeAllViews();
    }

    /**
     * Asks both layouts, shown or not, to pause their media.
     */
    public void pauseMediaInCurrentPage() {
        if (documentReaderView == null) return;
        for (EnrichmentLayout enrichmentLayout : documentReaderView.getEnrichmentLayouts())
            enrichmentLayout.pauseMedia();
    }

    public void destroyReaderLayout() {
        // Drops the rendered bitmaps and makes pending renders discard their results; the view
        // itself remains.
        if (documentReaderView != null) documentReaderView.releaseBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only clears the static reference when no newer instance has replaced it.
        if (readerViewController == this) readerViewController = null;
    }
}
