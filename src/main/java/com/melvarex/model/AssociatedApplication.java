package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class AssociatedApplication {

    public String label;
    public String description;
    public String iconURL;
    public UIAction action;
}
