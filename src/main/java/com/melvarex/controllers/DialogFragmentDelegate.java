package com.melvarex.controllers;

/**
 * Told when a full-screen dialog fragment is shown and dismissed.
 */
public interface DialogFragmentDelegate {

    void onShowDialog();

    void onDismissDialog();
}
