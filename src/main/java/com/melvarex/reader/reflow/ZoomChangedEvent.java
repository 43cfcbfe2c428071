package com.melvarex.reader.reflow;

/**
 * The text zoom chosen in the article mode, for the articles shown.
 */
public class ZoomChangedEvent {

    private final float zoomFactor;

    public ZoomChangedEvent(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }
}
