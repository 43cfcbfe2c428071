/*
 * Manages the enrichment views of one page in an EnrichmentLayout for the older reader.
 * placeEnrichementsOnPageAtIndex empties the layout. When the holder has a page at that index,
 * ReaderViewController.placeEnrichments builds its views from the page and the holder's
 * enrichments path. The other methods act on whatever views are in the layout at the time.
 */
package com.melvarex.readerpdfproto.controller;

import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.EnrichmentLayout;

/**
 * Places a page's enrichments in one of the older reader's page layouts, as the current reader
 * does.
 */
public class EnrichementsLayoutController {

    private final EnrichmentLayout enrichmentLayout;

    public EnrichementsLayoutController(EnrichmentLayout enrichmentLayout) {
        this.enrichmentLayout = enrichmentLayout;
    }

    public void placeEnrichementsOnPageAtIndex(int pageIndex) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        DocumentPage page = readerDataHolder.getDocumentPageAtIndex(pageIndex);
        // Emptied before placing, so a page never shows the previous page's views, and an unknown
        // index leaves the layout blank.
        enrichmentLayout.removeAllViews();
        if (page != null)
            ReaderViewController.placeEnrichments(enrichmentLayout, page, readerDataHolder.getEnrichementsPath());
    }

    public void pauseMediaViews() {
        enrichmentLayout.pauseMedia();
    }

    public void hideNonPermanentViews() {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            // Every child must be a BaseEnrichmentView or the cast throws.
            BaseEnrichmentView view = (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
            // Only on-activation enrichments that are currently active are deactivated; all others
            // keep their state.
            if (view.getEnrichment().displayType == Enrichment.DisplayType.ON_ACTIVATION && view.isViewActivated())
                view.deactivate();
        }
    }

    public void clearEnrichements() {
        enrichmentLayout.removeAllViews();
    }
}
