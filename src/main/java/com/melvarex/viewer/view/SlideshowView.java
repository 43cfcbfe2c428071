/*
 * Builds the slide strings for a SlidesView from the enrichment's slideshow children and places
 * the SlidesView over the whole frame, starting at slide 0. A click on the slides, which
 * SlidesView raises only for a confirmed single tap, hands the enrichment id and the current slide
 * index to the listener, so a full-screen viewer can open at the same slide.
 */
package com.melvarex.viewer.view;

import android.content.Context;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow on the page; a tap opens it full screen at the slide shown.
 */
public class SlideshowView extends BaseEnrichmentView {

    private OnSlideshowViewEventListener onSlideshowViewEventListener;

    public SlideshowView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context, enrichment, enrichmentPath);
        SlideshowProperties properties = (SlideshowProperties) enrichment.specificProperties;
        List<String> slides = new ArrayList<>();
        // Each string joins the resource under enrichmentPath, the scale type and the legend with
        // '#', the format SlidesView splits. A null legend becomes empty, so a child without a
        // legend gives a string ending in "#FIT_CENTER#".
        for (SlideshowProperties.SlideshowChild child : properties.slideshowChildrenList)
            slides.add(enrichmentPath + child.resource + "#" + child.scaleType + "#" + (child.legend == null ? "" : child.legend));
        SlidesView slidesView = new SlidesView(context, slides, properties.loop, properties.slideMarksShown,
                properties.durationBeforeAutomaticSlide, 0);
        slidesView.setOnClickListener(v -> {
            if (onSlideshowViewEventListener != null)
                onSlideshowViewEventListener.onSlideshowClicked(enrichment.id, slidesView.getPosition());
        });
        addView(slidesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnSlideshowViewEventListener(OnSlideshowViewEventListener onSlideshowViewEventListener) {
        this.onSlideshowViewEventListener = onSlideshowViewEventListener;
    }

    public interface OnSlideshowViewEventListener {
        void onSlideshowClicked(String enrichmentId, int slidePosition);
    }
}
