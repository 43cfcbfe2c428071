/*
 * Serves page thumbnails by file path from one process-wide instance. They come from a memory
 * LruCache that is filled on a miss from the delegate, so nothing is produced until a delegate is
 * set. Asynchronous loads run one at a time on a single worker thread and post their result back
 * to the main thread. There the image view's tag decides whether the bitmap still applies.
 */
package com.melvarex.readerpdfproto.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The older reader's page thumbnails: a memory cache by file path over a delegate that reads a
 * thumbnail file (the current reader gets them through CachedThumbnailFetcher instead).
 */
public class ThumbnailManager {

    private static ThumbnailManager thumbnailManager;

    /**
     * The budget is in bytes because sizeOf returns each bitmap's byte count; for example, a 512
     * MB heap limit gives a 64 MB cache.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ThumbnailManagerDelegate thumbnailManagerDelegate;

    public static synchronized ThumbnailManager getInstance() {
        if (thumbnailManager == null) thumbnailManager = new ThumbnailManager();
        return thumbnailManager;
    }

    public void setThumbnailManagerDelegate(ThumbnailManagerDelegate thumbnailManagerDelegate) {
        this.thumbnailManagerDelegate = thumbnailManagerDelegate;
    }

    public boolean isThumbCached(String path) {
        return memoryCache.get(path) != null;
    }

    public void addBitmapToMemoryCache(String path, Bitmap bitmap) {
        // A null bitmap from the delegate is not cached, so the next load asks the delegate again.
        if (path != null && bitmap != null) memoryCache.put(path, bitmap);
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    /**
     * The cached thumbnail, else the delegate's, cached then. Reads files: off the main thread.
     */
    public Bitmap loadThumbBitmap(String path) {
        Bitmap bitmap = memoryCache.get(path);
        if (bitmap == null && thumbnailManagerDelegate != null) {
            bitmap = thumbnailManagerDelegate.getThumbnailBitmap(path);
            addBitmapToMemoryCache(path, bitmap);
        }
        return bitmap;
    }

    public void loadThumbToImageViewAsynchronously(String path, ImageView imageView) {
        // The tag records the latest path asked for this view. If the view is reused for another
        // path before this load ends, the posted step drops the stale bitmap.
        imageView.setTag(path);
        executorService.execute(() -> {
            Bitmap bitmap = loadThumbBitmap(path);
            mainHandler.post(() -> {
                if (bitmap != null && path.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
            });
        });
    }

    public interface ThumbnailManagerDelegate {
        Bitmap getThumbnailBitmap(String path);
    }
}
