package com.melvarex.views.rss;

/**
 * A web article's row: its summary, and a lock when the reader may not open it.
 */
public class RssWebItemViewAdapter extends RssFeedItemViewAdapter {
    public String description;
    public boolean isLockVisible;
    public String accessibilityDescription;
}
