package com.melvarex.model;

/**
 * A home-page banner module given by a numeric format id and a page id.
 */
public class SASBannerEntry extends OverviewEntry {

    public int formatId;
    public String pageId;
}
