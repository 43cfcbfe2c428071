/*
 * Displays one bookmarked page in the grid. The thumbnail is read from an encrypted file and
 * handed to Glide as bytes, the page number is formatted through a string resource, and the label
 * hides when empty. The nested adapter class is the plain data record for both page and header
 * rows, and the holder wraps either kind of row view. Both fillViewWithData and
 * setUpDeleteBookmarkButton need the child views that onFinishInflate finds.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.GenericFileUtils;

import java.io.File;

/**
 * A saved page: its thumbnail (the reader's encrypted thumbnail file), page number and label, and a
 * delete button.
 */
public class BookmarkItemView extends LinearLayout {

    /** One row of the bookmarks grid: an issue header or a page. pageNumber is 1-based. */
    public static class BookmarkItemViewAdapter {
        public boolean isHeader;
        public String thumbFilePath;
        public String label;
        public int pageNumber;
    }

    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {
        public BookmarkItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Casts without a check, so it is only valid for holders whose item view is a
         * BookmarkHeaderView; a page row throws ClassCastException.
         */
        public BookmarkHeaderView getBookmarkHeaderView() {
            return (BookmarkHeaderView) itemView;
        }
    }

    private ImageView thumbImageView;
    private TextView pageTextView;
    private TextView labelTextView;
    private View deleteButton;

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        thumbImageView = findViewById(R.id.thumb_image_view);
        pageTextView = findViewById(R.id.page_text_view);
        labelTextView = findViewById(R.id.label_text_view);
        deleteButton = findViewById(R.id.delete_button);
    }

    public void fillViewWithData(BookmarkItemViewAdapter adapter) {
        loadThumb(thumbImageView, adapter.thumbFilePath);
        pageTextView.setText(getResources().getString(R.string.page_label, adapter.pageNumber));
        labelTextView.setText(adapter.label);
        // A null or empty label sets the label view to GONE, so it takes no space instead of
        // leaving a blank line.
        labelTextView.setVisibility(adapter.label == null || adapter.label.isEmpty() ? GONE : VISIBLE);
    }

    /** The button carries its row's position as its tag, for the listener to read. */
    public void setUpDeleteBookmarkButton(int position, View.OnClickListener onClickListener) {
        // The position is boxed into an Integer tag at bind time. The click listener must read it
        // back from the clicked view, since one listener can serve every row.
        deleteButton.setTag(position);
        deleteButton.setOnClickListener(onClickListener);
    }

    /**
     * Package-private so that BookmarkHeaderView can share it. The file is read and decrypted on
     * the calling thread before Glide receives the bytes. The placeholder shows until Glide has
     * decoded them. A null path throws from the File constructor.
     */
    static void loadThumb(ImageView imageView, String thumbFilePath) {
        Glide.with(imageView).load(GenericFileUtils.readEncryptedBytesFromFile(new File(thumbFilePath)))
                .placeholder(R.drawable.bookmark_thumb_placeholder).into(imageView);
    }
}
