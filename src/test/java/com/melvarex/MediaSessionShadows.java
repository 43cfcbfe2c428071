/*
 * Two Robolectric shadows share one static map from a session token to metadata. SessionShadow
 * stores each setMetadata call under its session's token. ControllerShadow's getMetadata looks up
 * its controller's token, so a controller returns what its session last set.
 */
package com.melvarex;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for every run (robolectric.properties): Android hands a session's metadata to its controllers;
 * Robolectric's shadows keep them apart, these join them.
 */
public final class MediaSessionShadows {

    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        /**
         * The map is static and shared by all sessions for the whole run. A later setMetadata on
         * the same session overwrites the earlier one, and a token with no metadata gives null.
         */
        static final Map<MediaSession.Token, MediaMetadata> METADATA = new HashMap<>();
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            METADATA.put(session.getSessionToken(), metadata);
        }
    }

    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return SessionShadow.METADATA.get(controller.getSessionToken());
        }
    }
}
