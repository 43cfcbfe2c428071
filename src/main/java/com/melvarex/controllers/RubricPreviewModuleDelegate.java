package com.melvarex.controllers;

import android.content.Context;

import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.views.overview.RubricPreviewView;

/**
 * Fills a rubric's preview module (see PreviewModuleDelegate).
 */
public class RubricPreviewModuleDelegate extends PreviewModuleDelegate {

    public RubricPreviewModuleDelegate(Context base) {
        super(base);
    }

    /** showShortcutCover: whether a "see more" tile follows the covers when the rubric has more issues. */
    public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry, RubricPreviewView rubricPreviewView, boolean showShortcutCover) {
        configurePreviewView(rubricPreviewEntry, rubricPreviewView, showShortcutCover);
    }
}
