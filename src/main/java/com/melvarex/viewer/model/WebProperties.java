package com.melvarex.viewer.model;

public class WebProperties {

    public String source;
    public SourceType sourceType;

    /**
     * EMBED: a media page (YouTube links included); WEB: a web page; LOCAL: an HTML file relative to
     * the enrichment folder.
     */
    public enum SourceType {
        EMBED,
        WEB,
        LOCAL
    }
}
