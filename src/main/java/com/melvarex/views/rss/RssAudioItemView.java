/*
 * Fills a podcast row from a data holder on each call. It looks up every child view by id, sets
 * the texts and the picture, shows or hides the lock, picks the play or pause icon from the
 * holder's playing flag, and rebinds the play button's listener. Nothing is cached between calls,
 * so a reused row shows only what the latest holder says. The time line shows the time alone when
 * there is no duration; otherwise it joins time and duration with a middle dot, so "3 h" and
 * "24:10" give "3 h · 24:10".
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

/**
 * A podcast's row of a news feed: picture, tag, title, subtitle, duration and a play button (a pause
 * button while it plays), with a lock when the reader may not play it.
 */
public class RssAudioItemView extends LinearLayout {

    public interface RssAudioItemViewCallback {
        void onPlayButtonClicked(String rssItemId);
    }

    public static class RssAudioItemViewAdapter extends RssFeedItemViewAdapter {
        public String rssItemId;
        public String subTitle;
        public String duration;
        public boolean isLockVisible;
        public boolean isPlaying;
        public RssAudioItemViewCallback rssAudioItemViewCallback;
    }

    public RssAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fillViewWithData(RssAudioItemViewAdapter adapter) {
        Glide.with(this).load(adapter.imageUrl).placeholder(R.drawable.bookmark_thumb_placeholder).into((ImageView) findViewById(R.id.rss_image_view));
        ((TextView) findViewById(R.id.rss_tag_text_view)).setText(adapter.tag);
        ((TextView) findViewById(R.id.rss_title_text_view)).setText(adapter.title);
        ((TextView) findViewById(R.id.rss_description_text_view)).setText(adapter.subTitle);
        ((TextView) findViewById(R.id.rss_author_text_view)).setText(adapter.author);
        ((TextView) findViewById(R.id.rss_time_text_view)).setText(Utils.isEmptyString(adapter.duration) ? adapter.time : adapter.time + " · " + adapter.duration);
        findViewById(R.id.rss_lock_view).setVisibility(adapter.isLockVisible ? VISIBLE : GONE);
        ImageButton playButton = findViewById(R.id.rss_play_button);
        playButton.setImageResource(adapter.isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The listener captures this holder and reads its callback at tap time. A tap therefore
        // reports this item's id, and does nothing while the callback is null.
        playButton.setOnClickListener(v -> {
            if (adapter.rssAudioItemViewCallback != null) adapter.rssAudioItemViewCallback.onPlayButtonClicked(adapter.rssItemId);
        });
    }
}
