/*
 * Draws document pages onto its own canvas and keeps two EnrichmentLayout children positioned over
 * the left and right page of the shown view. Each view index has a Spread built on demand from the
 * PageMapper, with its pages put in left-to-right order; only the shown view and its two
 * neighbours are kept. Page bitmaps are rendered on a single worker thread and posted back to the
 * UI thread, where a result is kept only if neither the generation counter nor the spread has
 * changed since the render began. Touches reach the gesture detectors first. Children get the
 * events until a scroll or pinch claims the gesture, after which they get one cancel. Zoom,
 * translation and the page-turn drag offset together place both the drawn pages and the enrichment
 * layouts.
 */
package com.melvarex.viewer.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.EnrichmentLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pager over the document's views (one page, or the cover alone then pairs of pages) with pinch
 * and double-tap zoom, panning, page links and an enrichment layout over each shown page. Pages
 * are rendered by the core on a worker thread; the cached thumbnail stands in meanwhile.
 */
public class DocumentReaderView extends FrameLayout {

    /**
     * Upper bound for zoomAt; zoom never drops below 1.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * Renders are capped at twice the base scale; above that, the bitmap is stretched when drawn.
     */
    private static final float MAX_RENDER_ZOOM = 2f;

    private PDFCore core;
    private PageMapper pageMapper;
    private DocumentReaderViewCallback callback;
    private CachedThumbnailFetcher cachedThumbnailFetcher;
    /**
     * Index 0 is the left screen side and 1 the right, whatever the reading direction.
     */
    private final EnrichmentLayout[] enrichmentLayouts = new EnrichmentLayout[2];
    /**
     * Keyed by view index; updateRenderedViews keeps only keys within one of viewIndex.
     */
    private final SparseArray<Spread> spreads = new SparseArray<>();
    /**
     * One thread, so renders run one at a time in submission order.
     */
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bitmap filtering smooths pages drawn at a scale other than the one they were rendered at;
     * the night-mode colour filter is also set on this paint.
     */
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linkPaint = new Paint();
    /**
     * Fills the rectangle of a page whose bitmap is not rendered yet.
     */
    private final Paint whitePaint = new Paint();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    /**
     * Kept between 0 and getViewCount() - 1 by setDisplayedViewIndex and resetPages, and 0 when
     * there are no views.
     */
    private int viewIndex;
    private boolean zoomDisabled;
    private boolean fillWidthInSinglePage;
    private boolean docInitialised;
    /**
     * When true, the next clampPosition recentres the spread before clamping.
     */
    private boolean positionReset = true;
    /**
     * Multiplies the base scale; translationX and translationY are the pixel position of the
     * current spread's top-left corner.
     */
    private float zoom = 1f;
    private float translationX;
    private float translationY;
    /**
     * Horizontal offset of a page-turn drag, added to translationX when drawing; it is 0 at rest.
     */
    private float dragX;
    /**
     * translationY at ACTION_DOWN, used to report how far the gesture has moved vertically.
     */
    private float gestureStartY;
    /**
     * Set once a scroll or pinch claims the gesture; from then on the children get no more events.
     */
    private boolean gestureTaken;
    private boolean childrenCancelled;
    /**
     * Whether a child consumed the last ACTION_DOWN; a confirmed tap is then left to that child.
     */
    private boolean downHandledByChild;
    /**
     * Set when a fling has already started a page turn, so the gesture end does not start another.
     */
    private boolean flung;
    private ValueAnimator turnAnimator;
    /**
     * Renderings started before a reset are dropped when they end.
     */
    private int renderExecutorGeneration;

    public DocumentReaderView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; the pages are drawn there.
        setWillNotDraw(false);
        whitePaint.setColor(Color.WHITE);
        for (int i = 0; i < 2; i++) {
            enrichmentLayouts[i] = new EnrichmentLayout(context);
            // With the pivot at the top-left corner, scaling by zoom keeps the corner where the
            // translation puts it, matching how pages are drawn.
            enrichmentLayouts[i].setPivotX(0);
            enrichmentLayouts[i].setPivotY(0);
            // Children draw after onDraw, so the enrichments appear above the page bitmaps.
            addView(enrichmentLayouts[i]);
        }
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public void setCore(PDFCore core, PageMapper pageMapper) {
        this.core = core;
        this.pageMapper = pageMapper;
        // A new core or mapper makes every cached spread stale.
        resetPages();
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback callback) {
        this.callback = callback;
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
    }

    public void setZoomDisabled(boolean zoomDisabled) {
        this.zoomDisabled = zoomDisabled;
    }

    /**
     * A single page in a landscape view then fills the width and pans vertically.
     */
    public void setFillWidthInSinglePage(boolean fillWidthInSinglePage) {
        this.fillWidthInSinglePage = fillWidthInSinglePage;
        positionReset = true;
        invalidate();
    }

    public void setLinksColor(int linksColor) {
        // A fully opaque colour is given alpha 0x40 (64 of 255) so links tint the page instead of
        // hiding it; for example 0xFF0000FF becomes 0x400000FF. Colours that are already
        // translucent are kept as given.
        linkPaint.setColor(Color.alpha(linksColor) == 255 ? (linksColor & 0x00FFFFFF) | 0x40000000 : linksColor);
    }

    public void setNightModeState(boolean activated) {
        // The matrix turns each RGB channel into 255 minus its value and keeps alpha, so white
        // pages become black. Only pagePaint uses it, so the white placeholder rectangles, link
        // overlays and enrichments are not inverted.
        pagePaint.setColorFilter(activated ? new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})) : null);
        invalidate();
    }

    public int getViewCount() {
        // 0 until setCore has been called.
        return core == null ? 0 : core.getViewCount();
    }

    public int getDisplayedViewIndex() {
        return viewIndex;
    }

    /**
     * View showing a page in document order (mirrored for right to left): in spreads 0 is alone,
     * 1 and 2 make view 1, 3 and 4 view 2.
     */
    public int getViewIndexOfPage(int pageIndex) {
        // Examples in two-page mode: page 2 gives 1 + 0 = 1, page 3 gives 1 + 1 = 2, page 4 gives
        // 2 + 0 = 2, and page 1 is left at 1. In single-page mode the index is returned as is.
        return core != null && core.getDisplayedPagesCount() == 2 && pageIndex > 1 ? pageIndex / 2 + pageIndex % 2 : pageIndex;
    }

    /**
     * Page in document order of a view, the left one of a spread.
     */
    public int getPageIndexOfView(int index) {
        // Examples: view 1 gives 1, view 2 gives 3, view 0 gives 0.
        return core != null && core.getDisplayedPagesCount() == 2 && index > 0 ? index * 2 - 1 : index;
    }

    /**
     * Shows the view, calling back the view left then the view reached. Returns false when it is
     * already shown or does not exist.
     */
    public boolean setDisplayedViewIndex(int index) {
        // Because the current index returns false, callers that need the callbacks for the view
        // already shown must fire them themselves.
        if (index == viewIndex || index < 0 || index >= getViewCount()) return false;
        int previousIndex = viewIndex;
        viewIndex = index;
        // Each new view starts unzoomed and recentred.
        zoom = 1f;
        dragX = 0;
        positionReset = true;
        if (callback != null) {
            // Both callbacks receive view indexes, not document page indexes.
            callback.onMovedOffPageAtIndex(previousIndex);
            callback.onMoveToPageAtIndex(index);
        }
        // Drops spreads more than one view away and starts rendering the new neighbours.
        updateRenderedViews();
        requestLayout();
        invalidate();
        return true;
    }

    /**
     * Forgets every rendered view, after a change of the pages shown by a view.
     */
    public void resetPages() {
        // Bumping the generation first makes renders already queued or running for the old layout
        // discard their results.
        renderExecutorGeneration++;
        for (int i = 0; i < spreads.size(); i++) spreads.valueAt(i).recycle();
        spreads.clear();
        positionReset = true;
        // Clamps the index after the view count shrinks; for example view 19 becomes 10 when only
        // 11 views remain.
        if (viewIndex >= getViewCount()) viewIndex = Math.max(0, getViewCount() - 1);
        updateRenderedViews();
        requestLayout();
        invalidate();
    }

    /**
     * Layout over a shown page, by its rank in the view's page list (reading order).
     */
    public EnrichmentLayout getEnrichmentLayout(int rank) {
        // Needs setCore to have supplied both the mapper and the core; the side comes from the
        // page count of the view now shown.
        return enrichmentLayouts[sideOfRank(rank, pageMapper.getPageIndexes(viewIndex).size())];
    }

    public EnrichmentLayout[] getEnrichmentLayouts() {
        return enrichmentLayouts;
    }

    private int sideOfRank(int rank, int pageCount) {
        // One page always uses side 0. With two pages and inverted reading, rank 0 goes to the
        // right side (1).
        return pageCount == 1 ? 0 : core.isReadingInverted() ? 1 - rank : rank;
    }

    public void releaseBitmaps() {
        // Also makes later renders discard their results, but unlike resetPages it neither moves
        // viewIndex nor requests a layout.
        renderExecutorGeneration++;
        for (int i = 0; i < spreads.size(); i++) spreads.valueAt(i).recycle();
        spreads.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Views and their rendering
    // ---------------------------------------------------------------------------------------------


    /**
     * Pages of a view from left to right, their sizes in points, and once rendered their bitmaps.
     */
    private static class Spread {
        /**
         * Page indexes from left to right, -1 for an empty side; sizes are in points, width is
         * their sum and height the tallest.
         */
        final List<Integer> pages = new ArrayList<>();
        final List<PointF> sizes = new ArrayList<>();
        final List<List<PDFCore.PageLink>> links = new ArrayList<>();
        Bitmap[] bitmaps;
        Bitmap placeholder;
        float renderScale;
        float width;
        float height;

        void recycle() {
            // Only drops the references; the bitmaps themselves are not recycled here.
            bitmaps = null;
            placeholder = null;
        }
    }

    private Spread currentSpread() {
        // Null until getSpread has built the spread for the current index.
        return spreads.get(viewIndex);
    }

    private Spread getSpread(int index) {
        Spread spread = spreads.get(index);
        // Null for an index outside the views or without a core; otherwise the cached spread is
        // reused.
        if (spread != null || core == null || index < 0 || index >= getViewCount()) return spread;
        spread = new Spread();
        List<Integer> readingOrder = pageMapper.getPageIndexes(index);
        for (int rank = 0; rank < readingOrder.size(); rank++)
            spread.pages.add(readingOrder.get(sideOfRank(rank, readingOrder.size())));
        for (int page : spread.pages) {
            // An empty side borrows the size of the page on the other side so the spread stays
            // balanced; for [-1, 0] the empty side takes page 0's size. When no valid size is
            // found, a fixed fallback size is used.
            int sizePage = page >= 0 ? page : spread.pages.get(spread.pages.size() - 1 - spread.pages.indexOf(page));
            PointF size = sizePage >= 0 && sizePage < core.getPageCount() ? core.getPageSize(sizePage) : new PointF(595, 842);
            spread.sizes.add(size);
            spread.width += size.x;
            spread.height = Math.max(spread.height, size.y);
        }
        spreads.put(index, spread);
        return spread;
    }

    /**
     * Scale from points to pixels of a view at zoom 1.
     */
    private float baseScale(Spread spread) {
        // Before the first layout the width is 0, and 1 stands in so that callers never divide by
        // zero.
        if (getWidth() == 0) return 1f;
        // Fill-width applies only to a single page in a view wider than tall; clampPosition then
        // lets the taller content pan vertically.
        if (fillWidthInSinglePage && spread.pages.size() == 1 && getWidth() > getHeight())
            return getWidth() / spread.width;
        // Fits the whole spread: for 1190 by 842 points in a 2000 by 1000 view, min(1.68, 1.19)
        // gives 1.19.
        return Math.min(getWidth() / spread.width, getHeight() / spread.height);
    }

    /**
     * Keeps the current view, its neighbours and their renderings, and renders what is missing.
     */
    private void updateRenderedViews() {
        // Walks backwards because removeAt shifts the entries after the removed one.
        for (int i = spreads.size() - 1; i >= 0; i--) {
            if (Math.abs(spreads.keyAt(i) - viewIndex) > 1) {
                spreads.valueAt(i).recycle();
                spreads.removeAt(i);
            }
        }
        // Nothing is built or rendered before the first size; onSizeChanged calls back through
        // resetPages.
        if (getWidth() == 0 || core == null) return;
        Spread current = getSpread(viewIndex);
        // A thumbnail is asked for only while the view shows nothing at all.
        if (current != null && current.bitmaps == null && current.placeholder == null && cachedThumbnailFetcher != null) {
            // The fetcher is given the position flipped for inverted reading; with 10 views, view
            // 2 becomes 7.
            int position = core.isReadingInverted() ? getViewCount() - 1 - viewIndex : viewIndex;
            // The width requested is one page's share of the view width.
            cachedThumbnailFetcher.loadBitmapForPageAtIndex(position, getWidth() / current.pages.size(), bitmap -> {
                current.placeholder = bitmap;
                invalidate();
            });
        }
        // The current view is submitted first, so on the single thread it is rendered before its
        // neighbours.
        render(viewIndex, 1f);
        render(viewIndex + 1, 1f);
        render(viewIndex - 1, 1f);
    }

    private void render(int index, float quality) {
        Spread spread = getSpread(index);
        // Out-of-range neighbours give a null spread; after detach the executor is shut down and
        // nothing is submitted.
        if (spread == null || renderExecutor.isShutdown()) return;
        float scale = baseScale(spread) * quality;
        // An existing render at the same or a higher scale is kept, so a zoomed render is never
        // replaced by a lower one.
        if (spread.bitmaps != null && spread.renderScale >= scale) return;
        // The generation is captured at submission and compared when the result comes back.
        int generation = renderExecutorGeneration;
        renderExecutor.execute(() -> {
            Bitmap[] bitmaps = new Bitmap[spread.pages.size()];
            List<List<PDFCore.PageLink>> links = new ArrayList<>();
            for (int i = 0; i < bitmaps.length; i++) {
                int page = spread.pages.get(i);
                // Empty sides keep a null bitmap and an empty link list, so both arrays stay
                // aligned with the spread's sides.
                bitmaps[i] = page >= 0 ? core.renderPage(page, scale) : null;
                links.add(page >= 0 ? core.getPageLinks(page) : new ArrayList<>());
            }
            // Results are applied on the UI thread, the only thread that reads or writes the
            // spreads.
            post(() -> {
                // Dropped when a reset came in between, or when the spread was removed or rebuilt
                // for this index.
                if (generation != renderExecutorGeneration || spreads.get(index) != spread) return;
                spread.bitmaps = bitmaps;
                spread.renderScale = scale;
                spread.links.clear();
                spread.links.addAll(links);
                invalidate();
            });
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Position, layout and drawing
    // ---------------------------------------------------------------------------------------------

    private void clampPosition(Spread spread) {
        float scale = baseScale(spread) * zoom;
        float contentWidth = spread.width * scale;
        float contentHeight = spread.height * scale;
        if (positionReset) {
            translationX = (getWidth() - contentWidth) / 2;
            // Content taller than the view starts at its top edge; shorter content starts centred.
            translationY = contentHeight > getHeight() ? 0 : (getHeight() - contentHeight) / 2;
            positionReset = false;
        }
        // Content narrower than the view is centred; wider content is kept between its two edges.
        // For 3000 px of content in a 2000 px view, translationX stays between -1000 and 0.
        translationX = contentWidth <= getWidth() ? (getWidth() - contentWidth) / 2
                : Math.max(getWidth() - contentWidth, Math.min(0, translationX));
        translationY = contentHeight <= getHeight() ? (getHeight() - contentHeight) / 2
                : Math.max(getHeight() - contentHeight, Math.min(0, translationY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        positionReset = true;
        // A new size changes the base scale, so every rendered spread is discarded and rebuilt.
        resetPages();
        // The initialised callback fires once, posted after the first non-zero size with a
        // document that has pages.
        if (!docInitialised && core != null && core.getPageCount() > 0 && w > 0) {
            docInitialised = true;
            post(() -> {
                if (callback != null) callback.onDocInitialised();
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Spread spread = getSpread(viewIndex);
        // The right-side layout is hidden unless the view shows two pages.
        enrichmentLayouts[1].setVisibility(spread != null && spread.pages.size() == 2 ? VISIBLE : GONE);
        if (spread == null) return;
        // The layouts are sized at zoom 1; zoom is applied afterwards through their scale, so
        // zooming never triggers a new layout inside them.
        float scale = baseScale(spread);
        for (int side = 0; side < spread.pages.size(); side++) {
            PointF size = spread.sizes.get(side);
            int width = Math.round(size.x * scale);
            int height = Math.round(size.y * scale);
            enrichmentLayouts[side].measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // Laid out at the origin; placeEnrichmentLayouts moves them into place through their
            // translation.
            enrichmentLayouts[side].layout(0, 0, width, height);
        }
        placeEnrichmentLayouts();
    }

    private void placeEnrichmentLayouts() {
        Spread spread = currentSpread();
        if (spread == null || getWidth() == 0) return;
        clampPosition(spread);
        float scale = baseScale(spread) * zoom;
        // Starting from the drag offset makes the enrichments follow the page during a page-turn
        // drag.
        float x = translationX + dragX;
        for (int side = 0; side < spread.pages.size(); side++) {
            PointF size = spread.sizes.get(side);
            enrichmentLayouts[side].setScaleX(zoom);
            enrichmentLayouts[side].setScaleY(zoom);
            enrichmentLayouts[side].setTranslationX(x);
            // A shorter page is centred vertically within the spread height, the same way
            // drawSpread places it.
            enrichmentLayouts[side].setTranslationY(translationY + (spread.height - size.y) / 2 * scale);
            x += size.x * scale;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Spread spread = currentSpread();
        if (spread == null) {
            // Builds the spread on demand when none is cached, for example right after a reset.
            updateRenderedViews();
            spread = currentSpread();
            if (spread == null) return;
        }
        clampPosition(spread);
        drawSpread(canvas, spread, translationX + dragX, translationY, baseScale(spread) * zoom);
        // Dragging left (dragX < 0) shows the next view coming in from the right; dragging right
        // shows the previous one.
        Spread neighbour = dragX < 0 ? getSpread(viewIndex + 1) : dragX > 0 ? getSpread(viewIndex - 1) : null;
        if (neighbour != null) {
            float scale = baseScale(neighbour);
            // Centred, then shifted by the drag and a full width; with a width of 1000 and dragX
            // of -300, the neighbour starts 700 px right of its centred place.
            float left = (getWidth() - neighbour.width * scale) / 2 + dragX + (dragX < 0 ? getWidth() : -getWidth());
            // Centred vertically, but never placed above the top edge.
            float top = Math.max(0, (getHeight() - neighbour.height * scale) / 2);
            drawSpread(canvas, neighbour, left, top, scale);
        }
    }

    private void drawSpread(Canvas canvas, Spread spread, float left, float top, float scale) {
        // Until the page bitmaps arrive, the thumbnail is stretched over the whole spread.
        if (spread.bitmaps == null && spread.placeholder != null) {
            canvas.drawBitmap(spread.placeholder, null, new RectF(left, top,
                    left + spread.width * scale, top + spread.height * scale), pagePaint);
            return;
        }
        float x = left;
        for (int side = 0; side < spread.pages.size(); side++) {
            PointF size = spread.sizes.get(side);
            RectF pageRect = new RectF(x, top + (spread.height - size.y) / 2 * scale, x + size.x * scale,
                    top + (spread.height + size.y) / 2 * scale);
            x += size.x * scale;
            // An empty side draws nothing, not even the white background.
            if (spread.pages.get(side) < 0) continue;
            if (spread.bitmaps == null || spread.bitmaps[side] == null) {
                canvas.drawRect(pageRect, whitePaint);
                continue;
            }
            canvas.drawBitmap(spread.bitmaps[side], null, pageRect, pagePaint);
            for (PDFCore.PageLink link : spread.links.get(side))
                canvas.drawRect(linkRect(pageRect, link), linkPaint);
        }
    }

    private static RectF linkRect(RectF pageRect, PDFCore.PageLink link) {
        // Link bounds are fractions of the page; a left of 0.5 on a 400 px page starting at x 100
        // lands at 300.
        return new RectF(pageRect.left + link.bounds.left * pageRect.width(), pageRect.top + link.bounds.top * pageRect.height(),
                pageRect.left + link.bounds.right * pageRect.width(), pageRect.top + link.bounds.bottom * pageRect.height());
    }

    // ---------------------------------------------------------------------------------------------
    // Touch: taps, links, pans, page turns and zoom
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gestureTaken = false;
            childrenCancelled = false;
            flung = false;
            gestureStartY = translationY;
            // end() jumps the running turn to its final value and runs onAnimationEnd, so the turn
            // is finished before the new gesture starts.
            if (turnAnimator != null) turnAnimator.end();
        }
        // With zoom disabled, the scale detector never sees the events, so pinches do nothing.
        if (!zoomDisabled) scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (gestureTaken) {
            // Children get exactly one ACTION_CANCEL per claimed gesture, so they drop any pressed
            // state; after that they receive nothing more.
            if (!childrenCancelled) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                childrenCancelled = true;
            }
        } else {
            boolean handled = super.dispatchTouchEvent(event);
            // Remembered so onSingleTapConfirmed leaves a tap to the child that took its down
            // event.
            if (action == MotionEvent.ACTION_DOWN) downHandledByChild = handled;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) onGestureEnd();
        // Always true, so this view receives the whole gesture even when no child took it.
        return true;
    }

    private void onGestureEnd() {
        // Without a fling, the page turns when the drag exceeds a quarter of the width; with a
        // width of 1000, dragX -300 moves to the next view and -200 slides back.
        if (!flung && dragX != 0)
            turnPage(Math.abs(dragX) > getWidth() / 4f ? (dragX < 0 ? 1 : -1) : 0);
        // After zooming past 1.2, the current view is re-rendered sharper, at no more than twice
        // the base scale.
        if (zoom > 1.2f) render(viewIndex, Math.min(zoom, MAX_RENDER_ZOOM));
    }

    /**
     * Slides to the next (1) or previous (-1) view, or back into place (0).
     */
    private void turnPage(int direction) {
        int target = viewIndex + direction;
        // At either end of the document there is no view to go to, so the page slides back into
        // place.
        if (target < 0 || target >= getViewCount()) direction = 0;
        // Direction 1 ends one width to the left, -1 one width to the right, and 0 at rest.
        float end = -direction * getWidth();
        final int finalDirection = direction;
        turnAnimator = ValueAnimator.ofFloat(dragX, end).setDuration(200);
        turnAnimator.addUpdateListener(animator -> {
            dragX = (float) animator.getAnimatedValue();
            placeEnrichmentLayouts();
            invalidate();
        });
        turnAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                turnAnimator = null;
                // The drag is cleared before the view changes, so the new view appears in place
                // and not offset.
                dragX = 0;
                if (finalDirection != 0) setDisplayedViewIndex(viewIndex + finalDirection);
                placeEnrichmentLayouts();
                invalidate();
            }
        });
        turnAnimator.start();
    }

    private void reportMotion() {
        Spread spread = currentSpread();
        if (spread == null || callback == null) return;
        float scale = baseScale(spread) * zoom;
        float contentWidth = spread.width * scale;
        float contentHeight = spread.height * scale;
        // Visible part as fractions of the content, clamped to 0..1; with 2000 px of content,
        // translationX of -500 and a 1000 px view, it spans 0.25 to 0.75.
        RectF visible = new RectF(Math.max(0, -translationX / contentWidth), Math.max(0, -translationY / contentHeight),
                Math.min(1, (getWidth() - translationX) / contentWidth), Math.min(1, (getHeight() - translationY) / contentHeight));
        callback.onDocMotion();
        // Reports the absolute vertical distance moved since ACTION_DOWN.
        callback.onVisibleRectangleMotion(visible, Math.abs(translationY - gestureStartY), zoom);
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true keeps the detector tracking the gesture, so scrolls, flings and taps
            // are reported.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Spread spread = currentSpread();
            // While a pinch is in progress, scrolling is left to the scale detector.
            if (spread == null || scaleGestureDetector.isInProgress()) return false;
            gestureTaken = true;
            float scale = baseScale(spread) * zoom;
            // When the content is wider than the view (with 1 px of slack), horizontal moves pan
            // the page; otherwise they build the page-turn drag. Vertical moves always change
            // translationY, and clampPosition recentres it when the content fits.
            if (spread.width * scale > getWidth() + 1)
                translationX -= distanceX;
            else
                dragX -= distanceX;
            translationY -= distanceY;
            placeEnrichmentLayouts();
            invalidate();
            reportMotion();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only a fling that is mostly horizontal during a page-turn drag turns the page.
            if (dragX == 0 || Math.abs(velocityX) < Math.abs(velocityY)) return false;
            flung = true;
            turnPage(velocityX < 0 ? 1 : -1);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Spread spread = currentSpread();
            if (zoomDisabled || spread == null) return false;
            // Toggles the zoom: from any zoom above 1 the factor brings it back to 1, and from 1
            // it zooms to 2.5.
            zoomAt(zoom > 1f ? 1f / zoom : 2.5f / zoom, e.getX(), e.getY());
            // Renders sharper at once, capped at twice the base scale.
            render(viewIndex, Math.min(zoom, MAX_RENDER_ZOOM));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (downHandledByChild) return false;
            Spread spread = currentSpread();
            // Links are only tested once the view is rendered, since the link lists are filled
            // together with the bitmaps.
            if (spread != null && spread.bitmaps != null) {
                float scale = baseScale(spread) * zoom;
                float x = translationX;
                for (int side = 0; side < spread.pages.size(); side++) {
                    PointF size = spread.sizes.get(side);
                    RectF pageRect = new RectF(x, translationY + (spread.height - size.y) / 2 * scale, x + size.x * scale,
                            translationY + (spread.height + size.y) / 2 * scale);
                    x += size.x * scale;
                    if (spread.links.size() <= side) continue;
                    for (PDFCore.PageLink link : spread.links.get(side)) {
                        if (!linkRect(pageRect, link).contains(e.getX(), e.getY())) continue;
                        if (link.uri != null)
                            ReaderUtils.openWebPageInBrowser(getContext(), link.uri);
                        else {
                            // For inverted reading, the link target is mirrored into document
                            // order; with 20 pages, target 3 becomes 16.
                            int page = core.isReadingInverted() ? core.getPageCount() - 1 - link.targetPage : link.targetPage;
                            setDisplayedViewIndex(getViewIndexOfPage(page));
                        }
                        return true;
                    }
                }
            }
            // Any tap that hits no link is reported as a tap on the document.
            if (callback != null) callback.onTapMainDocArea();
            return true;
        }
    };

    private void zoomAt(float factor, float focusX, float focusY) {
        // The zoom is clamped to 1..4 and the factor recomputed to match; from 3.5 with a factor
        // of 2, the zoom stops at 4 and the factor becomes 4 / 3.5.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        // Keeps the point under the fingers fixed on screen; with focusX 500, translationX 0 and a
        // factor of 2, translationX becomes -500.
        translationX = focusX - (focusX - translationX) * factor;
        translationY = focusY - (focusY - translationY) * factor;
        zoom = newZoom;
        placeEnrichmentLayouts();
        invalidate();
        reportMotion();
    }

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            gestureTaken = true;
            // Starting a pinch drops any page-turn drag.
            dragX = 0;
            // False without a spread, so the detector ignores that pinch.
            return currentSpread() != null;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        if (turnAnimator != null) turnAnimator.cancel();
        // After shutdownNow, isShutdown is true, so render() returns at once from then on.
        renderExecutor.shutdownNow();
        super.onDetachedFromWindow();
    }

    /**
     * Real page indexes shown by a view in reading order, -1 for an empty side.
     */
    public interface PageMapper {
        /**
         * Real page indexes in reading order, -1 for an empty side; getSpread and
         * getEnrichmentLayout both rely on this order.
         */
        List<Integer> getPageIndexes(int viewIndex);
    }

    /**
     * Calls arrive on the UI thread. onMoveToPageAtIndex and onMovedOffPageAtIndex receive view
     * indexes. onVisibleRectangleMotion receives fractions of the content, the vertical distance
     * moved and the zoom.
     */
    public interface DocumentReaderViewCallback {
        void onDocInitialised();

        void onTapMainDocArea();

        void onMoveToPageAtIndex(int pageIndex);

        void onMovedOffPageAtIndex(int pageIndex);

        void onVisibleRectangleMotion(RectF visibleRectangle, float translationY, float currentScaleFactor);

        void onDocMotion();
    }
}
