package com.melvarex.model;

/**
 * An entry of the older menu: its label and the action name it runs ("openCredits", "openAssociatedApps").
 */
public class MenuEntry {
    public String entryName;
    public String action;
}
