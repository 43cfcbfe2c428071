/*
 * Declares a single no-argument callback for a share button press.
 */
package com.melvarex.views;

public interface ShareButtonCallback {
    void onShareButtonPressed();
}
