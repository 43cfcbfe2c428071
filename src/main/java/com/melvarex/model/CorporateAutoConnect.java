package com.melvarex.model;

public enum CorporateAutoConnect {
    NONE, LAST_SIGNED_IN;

    /** The server's name of a constant, in any case; NONE when unknown. */
    public static CorporateAutoConnect fromString(String name) {
        for (CorporateAutoConnect value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return NONE;
    }
}
