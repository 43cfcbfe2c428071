package com.melvarex.model;

/**
 * How a not-owned issue may be previewed. The ordinals are the server's "previewMode" values.
 */
public enum PreviewMode {
    NONE, PREVIEW_BY_PAGE, PREVIEW_BY_PAGE_FROM_CONTENT_ONLY, PREVIEW_BY_DURATION, PREVIEW_BY_DURATION_FROM_CONTENT_ONLY;

    public static PreviewMode byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE;
    }
}
