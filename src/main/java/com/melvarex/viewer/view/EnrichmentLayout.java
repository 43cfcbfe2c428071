/*
 * Lays a page's enrichment views over that page. Every child must be a BaseEnrichmentView, because
 * each child is sized and placed from its placement zone, read as fractions of this layout's size.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.ViewGroup;

import com.melvarex.viewer.model.Enrichment;

/**
 * Lies over one page and holds its enrichment views, each laid out in its zone of the page.
 */
public class EnrichmentLayout extends ViewGroup {

    public EnrichmentLayout(Context context) {
        super(context);
    }

    /**
     * Passes the pause on to every child, so leaving the page stops their video and web content.
     */
    public void pauseMedia() {
        for (int i = 0; i < getChildCount(); i++)
            ((BaseEnrichmentView) getChildAt(i)).pauseMedia();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            Enrichment.PlacementZone zone = ((BaseEnrichmentView) getChildAt(i)).getEnrichment().placementZone;
            // Zone sizes are fractions of the given size, so a zone 0.5 wide in a layout 1000 px
            // wide is measured at exactly 500 px. The mode of the incoming spec is ignored.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(zone.width * width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(zone.height * height), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            Enrichment.PlacementZone zone = ((BaseEnrichmentView) getChildAt(i)).getEnrichment().placementZone;
            // Placement uses the laid-out size, so a zone at x 0.25 in a layout 800 px wide starts
            // at 200 px. The right and bottom edges come from the size measured in onMeasure.
            int left = Math.round(zone.x * (r - l));
            int top = Math.round(zone.y * (b - t));
            getChildAt(i).layout(left, top, left + getChildAt(i).getMeasuredWidth(), top + getChildAt(i).getMeasuredHeight());
        }
    }
}
