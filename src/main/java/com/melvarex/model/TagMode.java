package com.melvarex.model;

public enum TagMode {
    NONE, SINGLE, MULTIPLE;

    /** The server's name of a constant, in any case; NONE when unknown. */
    public static TagMode fromString(String name) {
        for (TagMode value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return NONE;
    }
}
