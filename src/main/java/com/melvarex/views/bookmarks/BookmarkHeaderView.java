/*
 * Shows an issue's header row in the bookmarks grid: a thumbnail loaded through
 * BookmarkItemView.loadThumb and the adapter's label. Its holder reuses BookmarkItemView's holder
 * type, whose getBookmarkHeaderView casts the item view back to this class.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melvarex.cerveaupsycho.R;

/**
 * The header of an issue's bookmarks: its first page and its name.
 */
public class BookmarkHeaderView extends LinearLayout {

    public static class BookmarkHeaderHolder extends BookmarkItemView.BookmarkItemViewHolder {
        public BookmarkHeaderHolder(@NonNull BookmarkHeaderView itemView) {
            super(itemView);
        }
    }

    private ImageView thumbImageView;
    private TextView labelTextView;

    public BookmarkHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbImageView = findViewById(R.id.thumb_image_view);
        labelTextView = findViewById(R.id.label_text_view);
    }

    /**
     * Reads only thumbFilePath and label; isHeader and pageNumber are ignored here. The child
     * views must already have been found by onFinishInflate.
     */
    public void fillViewWithData(BookmarkItemView.BookmarkItemViewAdapter adapter) {
        BookmarkItemView.loadThumb(thumbImageView, adapter.thumbFilePath);
        labelTextView.setText(adapter.label);
    }
}
