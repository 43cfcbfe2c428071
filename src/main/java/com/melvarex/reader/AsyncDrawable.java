package com.melvarex.reader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * A placeholder image that remembers the task loading the thumbnail meant to replace it.
 */
class AsyncDrawable extends BitmapDrawable {

    private final WeakReference<PDFPreviewPagerAdapter.ThumbWorkerTask> thumbWorkerTaskReference;

    AsyncDrawable(Resources resources, Bitmap bitmap, PDFPreviewPagerAdapter.ThumbWorkerTask thumbWorkerTask) {
        super(resources, bitmap);
        thumbWorkerTaskReference = new WeakReference<>(thumbWorkerTask);
    }

    PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
        return thumbWorkerTaskReference.get();
    }
}
