/*
 * Caches its child views once inflation finishes, then fills them from a web-article holder on
 * each fillViewWithData call. Every text goes through setText, which hides its view when the text
 * is null or empty, so a missing field takes no space in either cell size. Each call also decides
 * whether the comments label is tappable, and sets the lock and the content description from the
 * holder.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * A web article's row, as a big cell (picture above) or a small one (picture beside), by its layout.
 */
public class RssWebItemView extends LinearLayout {

    private ImageView imageView;
    private TextView tagTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView authorTextView;
    private TextView timeTextView;
    private TextView commentsTextView;
    private View lockView;

    public RssWebItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = findViewById(R.id.rss_image_view);
        tagTextView = findViewById(R.id.rss_tag_text_view);
        titleTextView = findViewById(R.id.rss_title_text_view);
        descriptionTextView = findViewById(R.id.rss_description_text_view);
        authorTextView = findViewById(R.id.rss_author_text_view);
        timeTextView = findViewById(R.id.rss_time_text_view);
        commentsTextView = findViewById(R.id.rss_comments_text_view);
        lockView = findViewById(R.id.rss_lock_view);
    }

    /** onCommentsClicked runs on a tap on the comments, when they are clickable. */
    public void fillViewWithData(RssWebItemViewAdapter adapter, View.OnClickListener onCommentsClicked) {
        Glide.with(this).load(adapter.imageUrl).placeholder(R.drawable.bookmark_thumb_placeholder).into(imageView);
        setText(tagTextView, adapter.tag);
        setText(titleTextView, adapter.title);
        // The summary holds HTML. It is passed through Utils.textFromHtml, turned into a string
        // and trimmed; a null summary stays null and so hides the field.
        setText(descriptionTextView, adapter.description == null ? null : Utils.textFromHtml(adapter.description).toString().trim());
        setText(authorTextView, adapter.author);
        setText(timeTextView, adapter.time);
        setText(commentsTextView, adapter.comments);
        commentsTextView.setOnClickListener(adapter.areCommentsClickable ? onCommentsClicked : null);
        // Setting a non-null click listener makes a view clickable, so clickability is set after
        // it to match the flag either way, including undoing an earlier true.
        commentsTextView.setClickable(adapter.areCommentsClickable);
        lockView.setVisibility(adapter.isLockVisible ? VISIBLE : GONE);
        setContentDescription(adapter.accessibilityDescription);
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(Utils.isEmptyString(text) ? GONE : VISIBLE);
    }
}
