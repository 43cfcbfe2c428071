package com.melvarex.reader.reflow;

/**
 * A control of the spoken article (play, pause, stop), for the article read aloud.
 */
public class TTSNotificationEvent {

    public enum TTSState {
        STARTED, PAUSED, STOPPED
    }

    private final TTSState ttsState;

    public TTSNotificationEvent(TTSState ttsState) {
        this.ttsState = ttsState;
    }

    public TTSState getTTSState() {
        return ttsState;
    }
}
