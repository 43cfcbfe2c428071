package com.melvarex.viewer.model;

/**
 * An interactive element of a page: its zone on the page, how it shows and what it holds
 * (ButtonProperties, SlideshowProperties, VideoProperties or WebProperties).
 */
public class Enrichment {

    public String id;
    public String name;
    public EnrichmentType enrichmentType;
    public DisplayType displayType;
    public PlacementZone placementZone;
    public Object specificProperties;

    public enum EnrichmentType {
        BUTTON,
        SLIDESHOW,
        VIDEO,
        WEB
    }

    /**
     * PERMANENT shows on the page at once; ON_ACTIVATION waits for a button and hides again on a
     * tap on the page; FULLSCREEN_ONLY has no view on the page and opens full screen.
     */
    public enum DisplayType {
        PERMANENT,
        ON_ACTIVATION,
        FULLSCREEN_ONLY
    }

    /**
     * Zone in fractions (0 to 1) of the page width and height, from its top left corner.
     */
    public static class PlacementZone {
        public float x;
        public float y;
        public float width;
        public float height;
        public int color;
    }
}
