/*
 * A home-page module with a button title, title colour, icon, background image or colour, and a
 * UIAction.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class HighlightEntry extends OverviewEntry {

    public String buttonTitle;
    public String titleColor;
    public String iconUrl;
    public String backgroundURL;
    public String backgroundColor;
    public UIAction action;
}
