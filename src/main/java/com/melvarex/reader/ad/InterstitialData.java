/*
 * Holds one interstitial's settings, read from a JSON object, and passes them between components
 * as a Parcelable. It can also load its image before it is shown. preloadImage fills cachedImage
 * in one of two ways: from the remote image, which Glide fetches on a separate thread, or, when
 * there is no usable http URL, from a thumbnail of a document page obtained through
 * ReaderDataHolder. Either result arrives later, so getCachedImage may still return null. The
 * parcel carries every setting except the cached bitmap.
 */
package com.melvarex.reader.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.melvarex.viewer.controller.ReaderDataHolder;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class InterstitialData implements Parcelable {

    private String identifier;
    private String name;
    /**
     * From the JSON constructor this is an empty string, not null, when the key is missing,
     * because optString falls back to an empty string; isValidImageURL rejects both.
     */
    private String imageURL;
    private String url;
    /**
     * 0 means no page thumbnail is used as the image; preloadImage shows how other values map to a
     * page index.
     */
    private int targetPage;
    private long interstitialDuration; //0 or less means no automatic close
    private long start; //0 or undefined means don't wait to display
    private long skip; //0 or less means the close button is shown at once

    /**
     * Written later from the preload thread or a thumbnail callback, and never parcelled, so it
     * may be null at display time.
     */
    private Bitmap cachedImage;


    /**
     * Missing keys take defaults that turn each feature off: duration -1 (no automatic close),
     * skip -1 (close button at once), start 0 (no delay), targetPage 0 (no thumbnail).
     */
    public InterstitialData(JSONObject object){
        this.identifier = object.optString("id");
        this.name = object.optString("name");
        this.imageURL = object.optString("imageUrl");
        this.url = object.optString("url");
        this.targetPage = object.optInt("targetPage", 0);
        this.interstitialDuration = object.optLong("duration", -1);
        this.skip = object.optLong("skip", -1);
        this.start = object.optLong("start", 0);
    }

    public InterstitialData() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later value.
     */
    protected InterstitialData(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        imageURL = in.readString();
        url = in.readString();
        targetPage = in.readInt();
        interstitialDuration = in.readLong();
        skip = in.readLong();
        start = in.readLong();
    }

    public static final Creator<InterstitialData> CREATOR = new Creator<InterstitialData>() {
        @Override
        public InterstitialData createFromParcel(Parcel in) {
            return new InterstitialData(in);
        }

        @Override
        public InterstitialData[] newArray(int size) {
            return new InterstitialData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(imageURL);
        dest.writeString(url);
        dest.writeInt(targetPage);
        dest.writeLong(interstitialDuration);
        dest.writeLong(skip);
        dest.writeLong(start);
    }


    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getUrl() {
        return url;
    }

    public int getTargetPage() {
        return targetPage;
    }

    public long getInterstitialDuration() {
        return interstitialDuration;
    }

    public long getSkip() {
        return skip;
    }

    public long getStart() {
        return start;
    }

    public Bitmap getCachedImage() {
        return cachedImage;
    }

    public void preloadImage(Context context) {
        if (isValidImageURL()) {
            // submit().get() blocks until the bitmap is ready, so the load runs on its own thread
            // instead of the caller's.
            new Thread(() -> {
                try {
                    FutureTarget<Bitmap> futureBitmap =  Glide.with(context)
                            .asBitmap()
                            .load(imageURL)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(false)
                            .submit();
                    // A copy, because clearing the target hands Glide's bitmap back to its pool.
                    Bitmap bitmap = futureBitmap.get();
                    cachedImage = bitmap.copy(bitmap.getConfig(), false);
                    Glide.with(context).clear(futureBitmap);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        } else if (getTargetPage() != 0) {
            ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            int documentPagesCount = readerDataHolder.getDocumentPagesCount();

            // positive pages are 1-based, negative pages count from the end
            int targetPage = getTargetPage();
            // With 10 pages, 3 becomes index 2 and -1 becomes 9, the last page; -11 becomes -1,
            // which the range check rejects, so no thumbnail is requested.
            targetPage = targetPage > 0 ? targetPage - 1 : targetPage + documentPagesCount;
            if (targetPage >= 0 && targetPage < documentPagesCount) {
                // The thumbnail is requested at the screen width in pixels and stored as the
                // cached image whenever extraction completes.
                readerDataHolder.extractThumbnailForPage(targetPage, context.getResources().getDisplayMetrics().widthPixels, new ReaderDataHolder.ThumbnailCallback() {
                    @Override
                    public void onExtractionCompleted(Bitmap bitmap) {
                        cachedImage = bitmap;
                    }
                });
            }
        }
    }

    public boolean isValidImageURL() {
        // Any string starting with http passes, which covers https too.
        return imageURL != null && !imageURL.isEmpty() && imageURL.startsWith("http");
    }
}
