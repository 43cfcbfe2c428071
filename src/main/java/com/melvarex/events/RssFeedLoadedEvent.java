package com.melvarex.events;

/**
 * Posted by RssFeedHelper each time a feed is read from its cache or from the network.
 */
public class RssFeedLoadedEvent {

    private final String rssFeedUrl;
    private final boolean fromCache;
    private final boolean dataChanged;

    public RssFeedLoadedEvent(String rssFeedUrl, boolean fromCache, boolean dataChanged) {
        this.rssFeedUrl = rssFeedUrl;
        this.fromCache = fromCache;
        this.dataChanged = dataChanged;
    }

    public String getRssFeedUrl() {
        return rssFeedUrl;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }
}
