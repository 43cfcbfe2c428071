/*
 * Adapts the current reader's pager to the older reader's calls. setAdapter passes the adapter's
 * core and the selected-index position list to setCore, then watches the adapter so that its
 * invalidation releases bitmaps and resets the pages. A single ReaderPageLayout, made in the
 * constructor, stands for every shown view.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.view.ReaderPageLayout;
import com.melvarex.viewer.core.DocumentReaderView;

/**
 * The older reader's pager: the current reader's DocumentReaderView fed by a MuPDFPageAdapter,
 * its shown view exposed as a ReaderPageLayout.
 */
public class ReaderView extends DocumentReaderView {

    private final ReaderPageLayout readerPageLayout;

    public ReaderView(Context context) {
        super(context);
        readerPageLayout = new ReaderPageLayout(context, this);
    }

    public void setAdapter(MuPDFPageAdapter adapter) {
        setCore(adapter.core, ReaderDataHolder.getReaderDataHolder()::getRealPositionListAtSelectedIndex);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                // Bitmaps are released before the reset, so the pages are rebuilt and drawn again.
                releaseBitmaps();
                resetPages();
            }
        });
    }

    public View getSelectedView() {
        // Null when getViewCount is 0; otherwise the same layout, whatever page is shown.
        return getViewCount() == 0 ? null : readerPageLayout;
    }

    public void resetReaderPages() {
        resetPages();
    }

    /**
     * Only the one layout is visited, not a view per page.
     */
    public void applyToChildren(ViewMapper viewMapper) {
        viewMapper.applyToView(readerPageLayout);
    }

    public interface ViewMapper {
        void applyToView(View view);
    }
}
