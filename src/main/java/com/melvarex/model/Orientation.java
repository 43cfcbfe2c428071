package com.melvarex.model;

public enum Orientation {
    HORIZONTAL, VERTICAL;

    /** VERTICAL unless the name is "horizontal", in any case. */
    public static Orientation parseName(String name) {
        return HORIZONTAL.name().equalsIgnoreCase(name) ? HORIZONTAL : VERTICAL;
    }
}
