/*
 * Describes the podcast that is playing. Builder sets it up once, and the getters read it
 * afterwards. The playback speed is the only value that can change after build: it starts at
 * NORMAL, and setAudioSpeed replaces it, for example with the value from AudioSpeed.next.
 */
package com.melvarex.model;

/**
 * The podcast being played: its id, texts, audio and image URLs, and the chosen speed.
 */
public class PodcastParams {

    /**
     * Playback speeds in the order the pace button cycles through them.
     */
    public enum AudioSpeed {
        NORMAL,
        MEDIUM,
        FAST;

        public AudioSpeed next() {
            // Wraps around at the end: FAST has ordinal 2, (2 + 1) % 3 = 0, so the speed after
            // FAST is NORMAL.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    private String id;
    private String title;
    private String subtitle;
    private String audioURL;
    private String imageUrl;
    private AudioSpeed audioSpeed = AudioSpeed.NORMAL;

    private PodcastParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public AudioSpeed getAudioSpeed() {
        return audioSpeed;
    }

    public void setAudioSpeed(AudioSpeed audioSpeed) {
        this.audioSpeed = audioSpeed;
    }

    public static class Builder {
        /**
         * The builder fills one instance from the start, so each setter only writes a field, and
         * any field never set stays null.
         */
        private final PodcastParams podcastParams = new PodcastParams();

        public Builder setId(String id) {
            podcastParams.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            podcastParams.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            podcastParams.subtitle = subtitle;
            return this;
        }

        public Builder setAudioURL(String audioURL) {
            podcastParams.audioURL = audioURL;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            podcastParams.imageUrl = imageUrl;
            return this;
        }

        /**
         * Returns that same instance on each call, not a copy. Building twice gives one object,
         * and setter calls made after build still change it.
         */
        public PodcastParams build() {
            return podcastParams;
        }
    }
}
