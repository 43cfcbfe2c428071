package com.melvarex.model;

public enum CoverBandPlacement {
    NONE, TOP, BOTTOM;

    /** The server's name of a constant, in any case; NONE when unknown. */
    public static CoverBandPlacement fromString(String name) {
        for (CoverBandPlacement value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return NONE;
    }
}
