package com.melvarex.viewer.utils;

/**
 * Gives the cached thumbnail of a view position (one page, or a spread joined side by side), on
 * the main thread.
 */
public interface CachedThumbnailFetcher {
    void loadBitmapForPageAtIndex(int position, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback);
}
