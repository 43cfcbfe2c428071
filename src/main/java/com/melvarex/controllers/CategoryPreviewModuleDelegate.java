package com.melvarex.controllers;

import android.content.Context;

import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.views.overview.CategoryPreviewView;

/**
 * Fills a category's preview module (see PreviewModuleDelegate); its issues open with the category.
 */
public class CategoryPreviewModuleDelegate extends PreviewModuleDelegate {

    private String categoryId;

    public CategoryPreviewModuleDelegate(Context base) {
        super(base);
    }

    @Override
    String getCategoryId() {
        return categoryId;
    }

    /** showShortcutCover: whether a "see more" tile follows the covers when the category has more issues. */
    public void configureCategoryPreviewView(CategoryPreviewEntry categoryPreviewEntry, CategoryPreviewView categoryPreviewView, boolean showShortcutCover) {
        categoryId = categoryPreviewEntry.identifier;
        configurePreviewView(categoryPreviewEntry, categoryPreviewView, showShortcutCover);
    }
}
