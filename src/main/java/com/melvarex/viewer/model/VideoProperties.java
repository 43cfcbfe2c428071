package com.melvarex.viewer.model;

public class VideoProperties {

    /**
     * A stream URL, or a file path relative to the enrichment folder.
     */
    public String source;
    public boolean loop;
}
