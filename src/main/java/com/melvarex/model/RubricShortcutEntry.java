/*
 * Collects shortcut ids with a display name for each, in insertion order. Each name is looked up
 * in the shared data holder: a rubric match is used first, and the category lookup runs only when
 * no rubric has that id.
 */
package com.melvarex.model;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;

import java.util.LinkedHashMap;
import java.util.Map;

public class RubricShortcutEntry extends OverviewEntry {

    private final Map<String, String> shortcutsMap = new LinkedHashMap<>();

    public void addShortcut(String id) {
        String categoryName = "";
        IssueRubric rubricById = GenericMagDataHolder.getSharedInstance().getRubricById(id);
        if (!rubricById.isNil()) {
            categoryName = rubricById.getRubricName();
        }
        else {
            IssueCategory categoryById = GenericMagDataHolder.getSharedInstance().getCategoryById(id);
            if (!categoryById.isNil()) {
                categoryName = categoryById.getCategoryName();
            }
        }
        // An id that matches neither lookup is still stored, with an empty name. Adding the same
        // id again replaces its name but keeps its original position in the LinkedHashMap.
        shortcutsMap.put(id, categoryName);
    }

    public Map<String, String> getAllShortcuts() {
        // Returns the live map rather than a copy, so changes made by a caller also change this
        // entry.
        return shortcutsMap;
    }
}
