/*
 * Receives the bitmap a CachedThumbnailFetcher loads for a view position.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;

public interface CachedThumbnailCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
