package com.melvarex.model;

public enum SubscriptionType {
    STORE, EDITOR;

    /** The server's name of a constant, in any case; EDITOR when unknown. */
    public static SubscriptionType fromString(String name) {
        for (SubscriptionType value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return EDITOR;
    }
}
