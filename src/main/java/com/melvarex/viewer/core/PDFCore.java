package com.melvarex.viewer.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's PDF engine over one document file: page count, page sizes, links and page bitmaps.
 * Pages are addressed by their real 0-based index. The document is not thread-safe, so every call
 * that reads it is synchronized: thumbnail extraction and page rendering take turns.
 */
public class PDFCore {

    private final File documentFile;
    private PDDocument document;
    private PDFRenderer renderer;
    private PointF[] pageSizes;
    private boolean passwordNeeded;
    private int displayedPagesCount = 1;
    private boolean readingInverted;

    /**
     * Opens the file without a password. A missing or damaged file throws; an encrypted file that
     * needs a user password stays closed until authenticatePassword succeeds.
     */
    public PDFCore(String documentPath) throws Exception {
        documentFile = new File(documentPath);
        try {
            open("");
        } catch (InvalidPasswordException e) {
            passwordNeeded = true;
        }
    }

    private void open(String password) throws IOException {
        document = PDDocument.load(documentFile, password);
        renderer = new PDFRenderer(document);
        // Sizes are read once, so the UI never waits for a rendering to ask for them.
        pageSizes = new PointF[document.getNumberOfPages()];
        for (int i = 0; i < pageSizes.length; i++) {
            PDPage page = document.getPage(i);
            PDRectangle box = page.getCropBox();
            pageSizes[i] = page.getRotation() % 180 == 0 ? new PointF(box.getWidth(), box.getHeight())
                    : new PointF(box.getHeight(), box.getWidth());
        }
    }

    public boolean needsPassword() {
        return passwordNeeded;
    }

    /**
     * A document already open (unencrypted, or encrypted without user password) counts as
     * authenticated.
     */
    public synchronized boolean authenticatePassword(String password) {
        if (document != null) return true;
        try {
            open(password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /**
     * Pages shown side by side in one view: 1, or 2 for spreads.
     */
    public int getDisplayedPagesCount() {
        return displayedPagesCount;
    }

    public void setDisplayedPagesCount(int displayedPagesCount) {
        this.displayedPagesCount = displayedPagesCount;
    }

    /**
     * Right-to-left reading: views run from the last page to the first, and in a spread the first
     * page read is the right one.
     */
    public boolean isReadingInverted() {
        return readingInverted;
    }

    public void setReadingInverted(boolean readingInverted) {
        this.readingInverted = readingInverted;
    }

    /**
     * Number of views: one a page, or the cover alone then one a pair of pages.
     */
    public int getViewCount() {
        int pageCount = getPageCount();
        return displayedPagesCount == 2 && pageCount > 0 ? pageCount / 2 + 1 : pageCount;
    }

    /**
     * Page size in points as displayed (crop box, page rotation applied).
     */
    public PointF getPageSize(int pageIndex) {
        return pageSizes[pageIndex];
    }

    /**
     * Renders a page, scale being pixels per point. Returns null when the page cannot be drawn.
     */
    public synchronized Bitmap renderPage(int pageIndex, float scale) {
        if (document == null || pageIndex < 0 || pageIndex >= document.getNumberOfPages()) return null;
        try {
            return renderer.renderImage(pageIndex, scale);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renders a page whose height is the given size in pixels.
     */
    public Bitmap thumbOfPageAtPosition(int pageIndex, int size) {
        if (pageIndex < 0 || pageIndex >= getPageCount()) return null;
        return renderPage(pageIndex, size / getPageSize(pageIndex).y);
    }

    /**
     * The page's links, their areas in fractions of the page from its top left corner.
     */
    public synchronized List<PageLink> getPageLinks(int pageIndex) {
        List<PageLink> links = new ArrayList<>();
        if (document == null) return links;
        try {
            PDPage page = document.getPage(pageIndex);
            PDRectangle box = page.getCropBox();
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) continue;
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                PageLink pageLink = new PageLink();
                pageLink.bounds = new RectF((r.getLowerLeftX() - box.getLowerLeftX()) / box.getWidth(),
                        (box.getUpperRightY() - r.getUpperRightY()) / box.getHeight(),
                        (r.getUpperRightX() - box.getLowerLeftX()) / box.getWidth(),
                        (box.getUpperRightY() - r.getLowerLeftY()) / box.getHeight());
                PDAction action = link.getAction();
                PDDestination destination = link.getDestination();
                if (action instanceof PDActionURI)
                    pageLink.uri = ((PDActionURI) action).getURI();
                else if (action instanceof PDActionGoTo)
                    destination = ((PDActionGoTo) action).getDestination();
                if (destination instanceof PDPageDestination)
                    pageLink.targetPage = ((PDPageDestination) destination).retrievePageNumber();
                if (pageLink.uri != null || pageLink.targetPage >= 0) links.add(pageLink);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return links;
    }

    public static class PageLink {
        public RectF bounds;
        public String uri;
        public int targetPage = -1;
    }
}
