package com.melvarex.model;

public class ALaUneEntry extends OverviewEntry {

    public String contentId;
}
