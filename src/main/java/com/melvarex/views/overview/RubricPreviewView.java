package com.melvarex.views.overview;

import android.app.Activity;

/**
 * The preview module of a rubric.
 */
public class RubricPreviewView extends PreviewView {

    public RubricPreviewView(Activity activity) {
        super(activity);
    }
}
