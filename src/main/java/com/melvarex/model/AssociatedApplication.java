package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class AssociatedApplication {

    public String label;
    public String description;
    public String iconURL;
    public UIAction action;
    /** Read by the older applications screen only. */
    public String packageName;
    public String linkInStore;
}
