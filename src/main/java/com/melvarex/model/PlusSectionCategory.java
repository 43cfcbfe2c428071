/*
 * Groups the menu items of one section of the "More" tab under a name that is fixed at
 * construction. addLink appends each item, and the items keep the order in which they were added.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the "More" tab and its menu items.
 */
public class PlusSectionCategory {

    public static class PlusSectionMenuItem {
        public String title;
        public String iconUrl;
        public UIAction action;
    }

    private final String categoryName;
    private final List<PlusSectionMenuItem> links = new ArrayList<>();

    public PlusSectionCategory(String categoryName) {
        this.categoryName = categoryName;
    }

    public void addLink(PlusSectionMenuItem link) {
        links.add(link);
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Returns the live list rather than a copy, so any change made through it changes the section
     * itself.
     */
    public List<PlusSectionMenuItem> getLinks() {
        return links;
    }
}
