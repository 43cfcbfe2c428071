/*
 * Builds its four children in code and shows at most one state over a cover. While a download is
 * waiting, running or stopped, it shows a dimmed background, a progress bar and a centred action
 * button. Otherwise it shows a lock icon for a locked issue, or else a downloaded mark.
 * fillViewWithData keeps the adapter so that the button's click handler can read isDownloadStopped
 * at click time and choose restart or stop. setCoverSize only replaces the children's layout
 * params, sized from the enum's dp value.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * The layer drawn over a cover: the lock of an issue not owned, the mark of an issue on the device,
 * and while it downloads a dimmed cover with its progress and a stop button (a restart button once
 * stopped).
 */
public class CoverLayerView extends FrameLayout {

    public interface CoverLayerViewCallback {
        void onStopDownloadButtonClicked();

        void onRestartDownloadButtonClicked();
    }

    /**
     * A fresh instance has every flag false, progress 0 and no callback, which shows nothing; the
     * constructor binds exactly such an instance.
     */
    public static class CoverLayerViewAdapter {
        public CoverLayerViewCallback coverLayerViewCallback;
        public boolean isLocked;
        public boolean isDownloaded;
        public boolean isWaitingForDownload;
        public boolean isDownloading;
        public boolean isDownloadStopped;
        /** 0 to 100 */
        public int downloadProgress;
    }

    private final ProgressBar progressBar;
    private final ImageView actionButton;
    private final ImageView lockImageView;
    private final ImageView downloadedImageView;
    private CoverLayerViewAdapter coverLayerViewAdapter;

    public CoverLayerView(Context context) {
        this(context, null);
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Horizontal style with a maximum of 100, so downloadProgress maps straight to a
        // percentage.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        actionButton = new ImageView(context);
        actionButton.setOnClickListener(view -> {
            // Reads whichever adapter is bound at click time; with no adapter or no callback, a
            // tap does nothing.
            CoverLayerViewCallback callback = coverLayerViewAdapter == null ? null : coverLayerViewAdapter.coverLayerViewCallback;
            if (callback == null) {
                return;
            }
            if (coverLayerViewAdapter.isDownloadStopped) {
                callback.onRestartDownloadButtonClicked();
            } else {
                callback.onStopDownloadButtonClicked();
            }
        });
        lockImageView = new ImageView(context);
        lockImageView.setImageResource(R.drawable.ic_cover_lock);
        downloadedImageView = new ImageView(context);
        downloadedImageView.setImageResource(R.drawable.ic_cover_downloaded);
        addView(progressBar);
        addView(actionButton);
        addView(lockImageView);
        addView(downloadedImageView);
        // Sets default sizes and a blank state so the view is consistent before any caller binds
        // data.
        setCoverSize(CoverSize.SMALL);
        fillViewWithData(new CoverLayerViewAdapter());
    }

    public void setCoverSize(CoverSize coverSize) {
        int iconSize = Utils.convertDpToPx(getContext(), coverSize.iconSizeDp);
        int margin = Utils.convertDpToPx(getContext(), 8);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        progressParams.setMargins(margin, 0, margin, margin);
        progressBar.setLayoutParams(progressParams);
        // The action button is 1.5 times the icon size in pixels, truncated; for example, a 24 px
        // icon gives a 36 px button.
        actionButton.setLayoutParams(new LayoutParams(iconSize * 3 / 2, iconSize * 3 / 2, Gravity.CENTER));
        LayoutParams cornerParams = new LayoutParams(iconSize, iconSize, Gravity.BOTTOM | Gravity.START);
        cornerParams.setMargins(margin, 0, 0, margin);
        lockImageView.setLayoutParams(cornerParams);
        // The downloaded mark gets its own copy of the corner params, in the same bottom-start
        // corner as the lock. The visibility rules below never show both at once.
        downloadedImageView.setLayoutParams(new LayoutParams(cornerParams));
    }

    public CoverLayerViewAdapter getCoverLayerViewAdapter() {
        return coverLayerViewAdapter;
    }

    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter) {
        this.coverLayerViewAdapter = coverLayerViewAdapter;
        // A stopped download still counts as in progress, so the cover stays dimmed with a restart
        // button. Example: waiting alone gives an indeterminate bar, while downloading at 40 gives
        // a determinate bar at 40.
        boolean inProgress = coverLayerViewAdapter.isDownloading || coverLayerViewAdapter.isWaitingForDownload || coverLayerViewAdapter.isDownloadStopped;
        // Alpha 128 of 255 is black at about 50% opacity.
        setBackgroundColor(inProgress ? Color.argb(128, 0, 0, 0) : Color.TRANSPARENT);
        progressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        progressBar.setIndeterminate(coverLayerViewAdapter.isWaitingForDownload);
        progressBar.setProgress(coverLayerViewAdapter.downloadProgress);
        actionButton.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        actionButton.setImageResource(coverLayerViewAdapter.isDownloadStopped ? R.drawable.ic_cover_restart : R.drawable.ic_cover_stop);
        // The lock takes precedence: a locked issue that is also downloaded shows only the lock.
        lockImageView.setVisibility(!inProgress && coverLayerViewAdapter.isLocked ? View.VISIBLE : View.GONE);
        downloadedImageView.setVisibility(!inProgress && !coverLayerViewAdapter.isLocked && coverLayerViewAdapter.isDownloaded ? View.VISIBLE : View.GONE);
    }
}
