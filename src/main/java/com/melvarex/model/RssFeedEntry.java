/*
 * A home-page news-feed module: its feed URLs, tag name, protection type, free-preview flag and
 * orientation.
 */
package com.melvarex.model;

import java.util.List;

public class RssFeedEntry extends OverviewEntry {

    public ProtectionAlgoType protectionAlgoType;
    public boolean articleFreePreviewAvailable;
    public List<String> feedUrls;
    public String tagName;
    public Orientation orientation;
}
