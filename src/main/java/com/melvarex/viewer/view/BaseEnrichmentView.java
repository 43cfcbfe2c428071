/*
 * Gives every enrichment view its shared life cycle. The constructor tags the view with the
 * enrichment id, colours it from the placement zone and hides any view that is not permanent.
 * Attaching registers the view on the default EventBus and activates a permanent one. activate
 * shows the view, posts an EnrichmentTagEvent and calls the onActivated hook; deactivate clears
 * the flag, calls pauseMedia and hides the view unless it is permanent. A HideEnrichmentEvent,
 * delivered on the main thread, deactivates only an active ON_ACTIVATION view, and subclasses fill
 * in onActivated and pauseMedia.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.melvarex.viewer.events.EnrichmentTagEvent;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.model.Enrichment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An enrichment's view on its page, tagged with the enrichment id. A permanent one is active once
 * placed; one shown on activation stays hidden until a button activates it and hides again on a
 * tap on the page.
 */
public class BaseEnrichmentView extends FrameLayout {

    protected final Enrichment enrichment;
    protected final String enrichmentPath;
    private boolean viewActivated;

    public BaseEnrichmentView(Context context, Enrichment enrichment, String enrichmentPath) {
        super(context);
        this.enrichment = enrichment;
        this.enrichmentPath = enrichmentPath;
        // With the enrichment id as its tag, the view can be found by the standard findViewWithTag
        // lookup.
        setTag(enrichment.id);
        setBackgroundColor(enrichment.placementZone.color);
        if (enrichment.displayType != Enrichment.DisplayType.PERMANENT)
            setVisibility(GONE);
    }

    public Enrichment getEnrichment() {
        return enrichment;
    }

    public void activate() {
        viewActivated = true;
        setVisibility(VISIBLE);
        EventBus.getDefault().post(new EnrichmentTagEvent(enrichment.name, enrichment.enrichmentType.name()));
        onActivated();
    }

    public void deactivate() {
        viewActivated = false;
        pauseMedia();
        if (enrichment.displayType != Enrichment.DisplayType.PERMANENT)
            setVisibility(GONE);
    }

    public boolean isViewActivated() {
        return viewActivated;
    }

    /**
     * Starts what the view plays once shown.
     */
    protected void onActivated() {
    }

    public void pauseMedia() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
        // The viewActivated check stops a re-attached permanent view that is already active from
        // posting a second tag event.
        if (enrichment.displayType == Enrichment.DisplayType.PERMANENT && !viewActivated)
            activate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // This pairs with the register in onAttachedToWindow. EventBus rejects a second register
        // of the same subscriber, so attach and detach must stay balanced.
        EventBus.getDefault().unregister(this);
        pauseMedia();
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideEnrichmentEvent(HideEnrichmentEvent event) {
        if (enrichment.displayType == Enrichment.DisplayType.ON_ACTIVATION && viewActivated)
            deactivate();
    }
}
