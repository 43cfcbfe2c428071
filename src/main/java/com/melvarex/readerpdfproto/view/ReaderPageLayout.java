package com.melvarex.readerpdfproto.view;

import android.content.Context;
import android.view.View;

import com.melvarex.readerpdfproto.muPDF.ReaderView;
import com.melvarex.viewer.view.EnrichmentLayout;

/**
 * The older reader's shown view: its left and right page layouts and its page rendering, those
 * of the ReaderView that holds it.
 */
public class ReaderPageLayout extends View {

    private final ReaderView readerView;

    public ReaderPageLayout(Context context, ReaderView readerView) {
        super(context);
        this.readerView = readerView;
    }

    public EnrichmentLayout getLeftEnrichementsLayout() {
        return readerView.getEnrichmentLayouts()[0];
    }

    public EnrichmentLayout getRightEnrichementsLayout() {
        return readerView.getEnrichmentLayouts()[1];
    }

    public void hideRightEnrichementsLayout() {
        getRightEnrichementsLayout().setVisibility(GONE);
    }

    public void showRightEnrichementsLayout() {
        getRightEnrichementsLayout().setVisibility(VISIBLE);
    }

    public ReaderView getPageView() {
        return readerView;
    }
}
