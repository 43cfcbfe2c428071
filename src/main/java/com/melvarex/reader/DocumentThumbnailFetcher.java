/*
 * Supplies thumbnails for positions in a thumbnail list. ReaderDataHolder maps each view position
 * to one or two page indices. A task on the shared executor decodes each page's encrypted
 * thumbnail file through Glide at a fixed aspect ratio, joins two pages side by side, and posts
 * the result to the callback on the main thread. Glide's memory and disk caches are bypassed, so
 * every request decodes the file again.
 */
package com.melvarex.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.CachedThumbnailCallback;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DocumentThumbnailFetcher implements CachedThumbnailFetcher {

    private final GenericMagDataHolder genericMagDataHolder;

    public DocumentThumbnailFetcher() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    @Override
    public void loadBitmapForPageAtIndex(int position, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback) {
        List<Integer> pageIndexList = ReaderDataHolder.getReaderDataHolder()
                .convertViewIndexToPageIndex(position);
        // Skips queueing when the position maps to no pages. run repeats the lookup on the worker
        // thread, so the task uses the mapping as it is when it actually runs.
        if (pageIndexList.isEmpty())
            return;

        LoadPageThumbTask cachedThumbnailRunnable = new LoadPageThumbTask(position, thumbWidth, cachedThumbnailCallback);
        genericMagDataHolder.getExecutor().execute(cachedThumbnailRunnable);
    }

    /**
     * A static nested class, so a queued task does not hold the outer fetcher. Its pageIndex field
     * holds the view position passed in, which run converts to page indices.
     */
    private static class LoadPageThumbTask implements Runnable {

        private final int pageIndex;
        private final int thumbWidth;
        private final CachedThumbnailCallback cachedThumbnailCallback;
        private final GenericMagDataHolder genericMagDataHolder;

        private LoadPageThumbTask(int pageIndex, int thumbWidth, CachedThumbnailCallback cachedThumbnailCallback) {
            this.pageIndex = pageIndex;
            this.thumbWidth = thumbWidth;
            this.cachedThumbnailCallback = cachedThumbnailCallback;
            this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        }

        @Override
        public void run() {
            final ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            final List<Integer> pageIndexList = readerDataHolder.convertViewIndexToPageIndex(pageIndex);
            if (pageIndexList.isEmpty())
                return;

            final Bitmap theBitmap;
            // One index gives a single thumbnail. Otherwise the first two indices are joined, and
            // any further indices are ignored.
            if (pageIndexList.size() == 1)
                theBitmap = getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0)));
            else
                theBitmap = combineTwoImagesIntoOne(getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(0))),
                        getBitmapForPath(readerDataHolder.getThumbnailPathAtIndex(pageIndexList.get(1))));

            // Posts to the main looper. A null bitmap produces no callback at all, so a failed
            // load is never reported to the caller.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                if (theBitmap != null && cachedThumbnailCallback != null)
                    cachedThumbnailCallback.onBitmapLoaded(theBitmap);
            });
        }

        @Nullable
        private Bitmap getBitmapForPath(String fullPath) {
            Bitmap theBitmap = null;
            // Derives the height as thumbWidth times 220/170. For example, a thumbWidth of 170
            // gives 219.99999…, which the int cast truncates to 219.
            int imageHeight = (int) (thumbWidth * 1.294117647); //height from a 170/220 (W/H) thumbnail ratio
            try {
                // submit().get() blocks until decoding finishes, so this has to stay on the worker
                // thread and must not run on the main thread.
                theBitmap = Glide.with(genericMagDataHolder)
                        .asBitmap()
                        .load(GenericFileUtils.readEncryptedBytesFromFile(new File(fullPath)))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(new RequestOptions().override(thumbWidth, imageHeight))
                        .submit()
                        .get();
            } catch (ExecutionException executionException) {
                // Decoding errors and interruptions are reported to analytics, and the method then
                // returns null.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(executionException);
            } catch (InterruptedException interruptedException) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(interruptedException);
            }
            return theBitmap;
        }

        @Nullable
        private Bitmap combineTwoImagesIntoOne(Bitmap firstImage, Bitmap secondImage) {
            // When one side is missing, a white RGB_565 copy of the other side takes its place, so
            // a spread keeps both halves at the same size. When both are missing, the result is
            // null.
            if (firstImage == null && secondImage != null) {
                firstImage = secondImage.copy(Bitmap.Config.RGB_565, true);
                firstImage.eraseColor(Color.WHITE);
            } else if (firstImage != null && secondImage == null) {
                secondImage = firstImage.copy(Bitmap.Config.RGB_565, true);
                secondImage.eraseColor(Color.WHITE);
            } else if (firstImage == null && secondImage == null) {
                return null;
            }

            float firstImageHeightRatio = firstImage.getHeight() / (float) firstImage.getWidth();
            float secondImageHeightRatio = secondImage.getHeight() / (float) secondImage.getWidth();

            // Uses the height of the image with the larger height-to-width ratio. For example,
            // 100×130 and 100×150 have ratios 1.3 and 1.5, so the result is 200×150.
            int bitmapHeightToUse = firstImageHeightRatio > secondImageHeightRatio
                    ? firstImage.getHeight() : secondImage.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(
                    firstImage.getWidth() + secondImage.getWidth(),
                    bitmapHeightToUse,
                    Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(firstImage, 0f, 0f, null);
            // The second image starts at x = first width. Any area not covered by an image stays
            // white from drawColor.
            canvas.drawBitmap(secondImage, firstImage.getWidth(), 0f, null);

            firstImage.recycle();
            secondImage.recycle();

            return bitmap;
        }
    }
}
