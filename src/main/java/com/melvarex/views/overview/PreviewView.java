/*
 * Inflates a fixed layout into a vertical module holding an icon, a title, a see-more label and a
 * horizontal RecyclerView whose adapter the caller supplies. Taps on the see-more label and on row
 * items become calls on one callback. Each listener reads the callback field when the tap happens,
 * so the callback can be set or replaced at any time. Taps on cover views report their index, and
 * taps on any other item report see-more. onMeasure sizes the row from the module's width on every
 * measure pass.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.adapters.CategoryPreviewRecyclerAdapter;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;

/**
 * A home or catalog module showing a row of covers of one rubric or category under its title; the
 * title's "see more" and the tile after the covers lead to the whole list.
 */
public class PreviewView extends LinearLayout {

    public interface PreviewViewCallback {
        void onCoverClickedAtIndex(int index);

        void onSeeMoreClicked();
    }

    private final ImageView iconImageView;
    private final TextView titleTextView;
    private final TextView seeMoreTextView;
    private final RecyclerView recyclerView;
    private PreviewViewCallback previewViewCallback;

    public PreviewView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.overview_preview_layout, this, true);
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        seeMoreTextView = findViewById(R.id.see_more_text_view);
        seeMoreTextView.setOnClickListener(view -> {
            if (previewViewCallback != null) {
                previewViewCallback.onSeeMoreClicked();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Without a callback, taps are ignored. A NO_POSITION item has no index to report,
                // so that tap is dropped.
                if (previewViewCallback == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The item's view type decides the meaning: a cover reports its position, and
                // every other item, such as the tile after the covers, counts as see more.
                if (view instanceof IssueCoverView) {
                    previewViewCallback.onCoverClickedAtIndex(position);
                } else {
                    previewViewCallback.onSeeMoreClicked();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    public void setPreviewViewCallback(PreviewViewCallback previewViewCallback) {
        this.previewViewCallback = previewViewCallback;
    }

    /**
     * The colour is shared by the title and the see-more label. An empty or null font name keeps
     * the title's current typeface; otherwise a bold face of that family is created.
     */
    public void setTitle(String title, int color, String fontName) {
        titleTextView.setText(title);
        titleTextView.setTextColor(color);
        seeMoreTextView.setTextColor(color);
        if (!Utils.isEmptyString(fontName)) {
            titleTextView.setTypeface(Typeface.create(fontName, Typeface.BOLD));
        }
    }

    public void setIconUrl(String iconUrl) {
        // Visibility is set on every call, so an empty URL hides an icon left from an earlier
        // call.
        iconImageView.setVisibility(Utils.isEmptyString(iconUrl) ? GONE : VISIBLE);
        if (!Utils.isEmptyString(iconUrl)) {
            Glide.with(getContext().getApplicationContext()).load(iconUrl).into(iconImageView);
        }
    }

    public void setAdapter(CategoryPreviewRecyclerAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /** The cover on screen at this index, or null. */
    public IssueCoverView getIssueCoverViewAtIndex(int index) {
        View view = recyclerView.getLayoutManager().findViewByPosition(index);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row of covers is as high as 60% of the width (35% on a tablet); the items take their
        // size from it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is written into the layout params before super.onMeasure, so this same pass
        // measures the row with it. A 1080 px wide module gets a 648 px row on a phone and a 378
        // px row on a tablet.
        recyclerView.getLayoutParams().height = (int) (width * (getResources().getBoolean(R.bool.deviceIsATablet) ? 0.35 : 0.6));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
