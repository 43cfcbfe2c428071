package com.melvarex.views.overview;

import android.app.Activity;

/**
 * The preview module of a category.
 */
public class CategoryPreviewView extends PreviewView {

    public CategoryPreviewView(Activity activity) {
        super(activity);
    }
}
