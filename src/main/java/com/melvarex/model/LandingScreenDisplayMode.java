package com.melvarex.model;

/**
 * When the landing screen shows: at each launch, or once ever.
 */
public enum LandingScreenDisplayMode {
    ALWAYS, ONCE;

    /** The server's name of a constant, in any case; ALWAYS when unknown. */
    public static LandingScreenDisplayMode fromString(String name) {
        return ONCE.name().equalsIgnoreCase(name) ? ONCE : ALWAYS;
    }
}
