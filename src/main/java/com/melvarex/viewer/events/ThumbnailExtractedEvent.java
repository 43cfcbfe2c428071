package com.melvarex.viewer.events;

import android.graphics.Bitmap;

/**
 * Posted for each page thumbnail rendered by the bulk extraction, with its real page index.
 */
public class ThumbnailExtractedEvent {

    private final Bitmap thumbBitmap;
    private final int thumbnailIndex;

    public ThumbnailExtractedEvent(Bitmap thumbBitmap, int thumbnailIndex) {
        this.thumbBitmap = thumbBitmap;
        this.thumbnailIndex = thumbnailIndex;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    public int getThumbnailIndex() {
        return thumbnailIndex;
    }
}
