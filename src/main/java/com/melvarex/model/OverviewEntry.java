package com.melvarex.model;

/**
 * One module of the home page, in the order of AppParameters.OVERVIEW_ENTRIES.
 */
public class OverviewEntry {

    public enum EntryType {
        NONE, A_LA_UNE, RUBRIC_SHORTCUT, SUBSCRIPTION_HIGHLIGHT, HIGHLIGHT, BANNER, ASSOCIATED_APPLICATIONS, SAS_BANNER,
        RSS_FEED, WEB_LINKS, INFO, CATALOG, RUBRIC_PREVIEW, CATEGORY_PREVIEW
    }

    public EntryType entryType = EntryType.NONE;
    public String identifier;
    public String title;
}
