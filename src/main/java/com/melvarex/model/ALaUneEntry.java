package com.melvarex.model;

public class ALaUneEntry extends OverviewEntry {

    public String contentId;
    /** Hex colour of the module, null or empty for none. */
    public String color;
}
