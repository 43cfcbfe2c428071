package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A module showing the first issues of a rubric or category, with the container's look.
 */
public class PreviewEntry extends OverviewEntry {

    public int issueCount;
    public int color;
    public int backgroundColor;
    public String titleFontName;
    public String iconUrl;
    private final List<String> displayedContentIds = new ArrayList<>();

    public void clearDisplayedContentIds() {
        displayedContentIds.clear();
    }

    public void addDisplayedContentIds(List<String> contentIds) {
        displayedContentIds.addAll(contentIds);
    }

    public List<String> getDisplayedContentIds() {
        return displayedContentIds;
    }
}
