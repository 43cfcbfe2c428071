/*
 * Snapshot of an InterstitialView's countdown seconds, progress step and close-button visibility,
 * kept in InterstitialManager so it survives the dialog's recreation.
 */
package com.melvarex.reader.ad;

public class InterstitialState {

    public long countdown;
    public int progress;
    public boolean isCloseButtonVisible;

    public InterstitialState(long countdown, int progress, boolean isCloseButtonVisible) {
        this.countdown = countdown;
        this.progress = progress;
        this.isCloseButtonVisible = isCloseButtonVisible;
    }
}
