/*
 * Adapts the shared ReaderView to the older reader's API. The single-page option maps to
 * fill-width, link display maps to a links colour, and the older four-method callback is wrapped
 * in the current DocumentReaderViewCallback. The current callback's initialisation and
 * visible-rectangle events are dropped, since the older interface has no method for them.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;

/**
 * The older reader's document view, with its former option and callback names.
 */
public class DocumentReaderView extends ReaderView {

    public DocumentReaderView(Context context) {
        super(context);
    }

    public void setSinglePageModeActivated(boolean activated) {
        setFillWidthInSinglePage(activated);
    }

    public void showLinks() {
        // Links take the holder's colour while hideLinks makes them transparent. Both redraw so
        // the change shows at once.
        setLinksColor(ReaderDataHolder.getReaderDataHolder().getLinksColor());
        invalidate();
    }

    public void hideLinks() {
        setLinksColor(Color.TRANSPARENT);
        invalidate();
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback callback) {
        // The given callback is captured by the wrapper, which forwards only the four events it
        // declares.
        setDocumentReaderViewCallback(new com.melvarex.viewer.core.DocumentReaderView.DocumentReaderViewCallback() {
            @Override
            public void onDocInitialised() {
            }

            @Override
            public void onTapMainDocArea() {
                callback.onTapMainDocArea();
            }

            @Override
            public void onMoveToPageAtIndex(int pageIndex) {
                callback.onMoveToPageAtIndex(pageIndex);
            }

            @Override
            public void onMovedOffPageAtIndex(int pageIndex) {
                callback.onMovedOffPageAtIndex(pageIndex);
            }

            @Override
            public void onVisibleRectangleMotion(RectF visibleRectangle, float translationY, float currentScaleFactor) {
            }

            @Override
            public void onDocMotion() {
                callback.onDocMotion();
            }
        });
    }

    public interface DocumentReaderViewCallback {
        void onTapMainDocArea();

        void onMoveToPageAtIndex(int pageIndex);

        void onMovedOffPageAtIndex(int pageIndex);

        void onDocMotion();
    }
}
