/*
 * Public fields shared by the feed row data holders; the audio and web row holders extend it with
 * their own fields.
 */
package com.melvarex.views.rss;

import com.melvarex.model.RssFeedItem;

/**
 * What every news-feed row shows.
 */
public class RssFeedItemViewAdapter {
    public RssFeedItem.FeedItemType feedItemType;
    public String imageUrl;
    public String tag;
    public String title;
    public String author;
    public String authorDescription;
    public String time;
    public String comments;
    public boolean areCommentsClickable;
}
