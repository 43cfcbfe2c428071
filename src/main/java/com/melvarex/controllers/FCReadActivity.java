package com.melvarex.controllers;

/**
 * The actions the older reader (MuPDFActivity) returns when it closes. Its launcher screen is not
 * part of this app: only these names remain.
 */
public class FCReadActivity {

    public enum ReaderCloseAction {
        DEFAULT, PURCHASE
    }
}
