package com.melvarex.views.cover;

/**
 * Size of the cover a CoverLayerView lies on: it sets the size of the layer's buttons and icons.
 */
public enum CoverSize {
    SMALL(24), LARGE(40);

    final int iconSizeDp;

    CoverSize(int iconSizeDp) {
        this.iconSizeDp = iconSizeDp;
    }
}
