/*
 * A plain holder for a labelled link with an icon and an action.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class WebLink {

    public String label;
    public String iconURL;
    public UIAction action;
    public ProtectionAlgoType protectionAlgoType;
}
