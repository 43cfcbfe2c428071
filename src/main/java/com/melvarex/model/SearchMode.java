package com.melvarex.model;

public enum SearchMode {
    NONE, READER, GLOBAL;

    /** The server's name of a constant, in any case; NONE when unknown. */
    public static SearchMode fromString(String name) {
        for (SearchMode value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return NONE;
    }
}
