package com.melvarex.viewer.model;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class SlideshowProperties {

    public final List<SlideshowChild> slideshowChildrenList = new ArrayList<>();
    public boolean loop;
    public boolean slideMarksShown;
    /**
     * Seconds before the next slide shows by itself; 0 for none.
     */
    public int durationBeforeAutomaticSlide;

    public static class SlideshowChild {
        /**
         * Image path relative to the enrichment folder.
         */
        public String resource;
        public ImageView.ScaleType scaleType;
        public String legend;
    }
}
