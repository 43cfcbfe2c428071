/*
 * An overview entry that gathers web links in insertion order. getWebLinks returns the live list.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class WebLinksEntry extends OverviewEntry {

    private final List<WebLink> webLinks = new ArrayList<>();

    public void addWebLink(WebLink webLink) {
        webLinks.add(webLink);
    }

    public List<WebLink> getWebLinks() {
        return webLinks;
    }
}
