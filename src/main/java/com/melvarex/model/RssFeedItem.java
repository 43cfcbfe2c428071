/*
 * Holds one news-feed item read from its XML, with two enums that turn the feed's type and access
 * strings into constants. The id is fixed at construction. The tag list is final and is filled
 * through getTagsList, and every other field is public and set directly. equals and hashCode use
 * the same eighteen fields, so equal items always hash alike.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * An item of a news feed, as read from its XML. Two items are equal when every field is.
 */
public class RssFeedItem {

    public enum FeedItemType {
        WEB, AUDIO;

        /** "audio" in any case is AUDIO; anything else is a web article. */
        public static FeedItemType fromString(String type) {
            // The value is trimmed first, so " Audio " gives AUDIO. A null type is read as an
            // empty string and gives WEB.
            return "audio".equalsIgnoreCase(type == null ? "" : type.trim()) ? AUDIO : WEB;
        }
    }

    public enum AccessPermission {
        FREE, EDITOR_SUBSCRIBERS, STORE_SUBSCRIBERS, ALL_SUBSCRIBERS;

        /**
         * Matches the constant's name in any case, with or without its underscores ("free",
         * "storeSubscribers", "all_subscribers"). No value is FREE; an unknown one is null, which is refused.
         */
        public static AccessPermission fromString(String access) {
            // Underscores are removed from both the input and the constant names, so
            // "storeSubscribers" and "STORE_SUBSCRIBERS" both become STORESUBSCRIBERS. Locale.ROOT
            // keeps the upper-casing independent of the device language.
            String name = access == null ? "" : access.trim().replace("_", "").toUpperCase(Locale.ROOT);
            if (name.isEmpty()) return FREE;
            for (AccessPermission permission : values()) {
                if (permission.name().replace("_", "").equals(name)) return permission;
            }
            return null;
        }
    }

    private final String rssItemId;
    private final List<String> tagsList = new ArrayList<>();
    public FeedItemType rssFeedItemType;
    public String title;
    public String subtitle;
    public String author;
    public String authorDescription;
    public String description;
    public String commentsURL;
    public String imageLink;
    public String articleLink;
    public String articleFreeLink;
    public String articlePaidLink;
    public String mediaUrl;
    public int commentsCount;
    public long publishedOn;
    public long duration;
    public AccessPermission accessPermission;

    public RssFeedItem(String rssItemId) {
        this.rssItemId = rssItemId;
    }

    public String getRssItemId() {
        return rssItemId;
    }

    /**
     * Returns the live list, which is the only way to add the item's tags. Its contents count in
     * equals and hashCode.
     */
    public List<String> getTagsList() {
        return tagsList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RssFeedItem)) return false;
        RssFeedItem item = (RssFeedItem) o;
        // Objects.equals treats two null string fields as equal. The tag lists must hold the same
        // tags in the same order.
        return commentsCount == item.commentsCount && publishedOn == item.publishedOn && duration == item.duration
                && Objects.equals(rssItemId, item.rssItemId) && tagsList.equals(item.tagsList)
                && rssFeedItemType == item.rssFeedItemType && Objects.equals(title, item.title)
                && Objects.equals(subtitle, item.subtitle) && Objects.equals(author, item.author)
                && Objects.equals(authorDescription, item.authorDescription) && Objects.equals(description, item.description)
                && Objects.equals(commentsURL, item.commentsURL) && Objects.equals(imageLink, item.imageLink)
                && Objects.equals(articleLink, item.articleLink) && Objects.equals(articleFreeLink, item.articleFreeLink)
                && Objects.equals(articlePaidLink, item.articlePaidLink) && Objects.equals(mediaUrl, item.mediaUrl)
                && accessPermission == item.accessPermission;
    }

    @Override
    public int hashCode() {
        // Changing any of these fields, tags included, while the item sits in a HashSet or serves
        // as a HashMap key changes its hash, and the collection can no longer find it.
        return Objects.hash(rssItemId, tagsList, rssFeedItemType, title, subtitle, author, authorDescription, description,
                commentsURL, imageLink, articleLink, articleFreeLink, articlePaidLink, mediaUrl, commentsCount, publishedOn,
                duration, accessPermission);
    }
}
