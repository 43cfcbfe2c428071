package com.melvarex.events;

/**
 * Posted by PodcastManager each time the podcast player changes state.
 */
public class PodcastEvent {

    public enum PodcastState {
        LOADING,
        STARTED,
        RUNNING,
        PAUSED,
        RESUMED,
        STOPPED
    }

    private final PodcastState podcastState;

    public PodcastEvent(PodcastState podcastState) {
        this.podcastState = podcastState;
    }

    public PodcastState getPodcastState() {
        return podcastState;
    }
}
