package com.melvarex.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps a copy of an image in the app's image folder (AppParameters.IMG_FILES_PATH), e.g. a cover
 * to share. The file name comes from the URL and its timestamp, so a new version gets a new file.
 */
public class ImageFetcher {

    private static final String TAG = "ImageFetcher";

    private final Context context;
    private final String url;
    private final Bitmap.CompressFormat compressFormat;
    private final File imageFile;

    public ImageFetcher(Context context, String url, long timestamp, Bitmap.CompressFormat compressFormat) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.compressFormat = compressFormat;
        String extension = compressFormat == Bitmap.CompressFormat.JPEG ? "jpg" : compressFormat == Bitmap.CompressFormat.PNG ? "png" : "webp";
        this.imageFile = new File(AppParameters.IMG_FILES_PATH, Utils.sha1(url) + "_" + timestamp + "." + extension);
    }

    public boolean isImageDownloaded() {
        return imageFile.exists();
    }

    public String getImageFilePath() {
        return imageFile.getPath();
    }

    /** Downloads and writes the image on a worker thread; the file appears once it is complete. */
    public void loadImage() {
        if (Utils.isEmptyString(url)) {
            return;
        }
        Utils.executeTask(() -> {
            File tmpFile = new File(imageFile.getPath() + "_tmp");
            try {
                Bitmap bitmap = Glide.with(context).asBitmap().load(url).submit().get();
                imageFile.getParentFile().mkdirs();
                try (OutputStream outputStream = new FileOutputStream(tmpFile)) {
                    bitmap.compress(compressFormat, 90, outputStream);
                }
                if (!tmpFile.renameTo(imageFile)) {
                    throw new IOException("rename failed: " + imageFile);
                }
            } catch (Exception e) {
                tmpFile.delete();
                Log.w(TAG, "image not saved: " + url + " " + e);
            }
        });
    }
}
