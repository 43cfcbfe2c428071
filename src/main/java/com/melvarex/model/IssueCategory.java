package com.melvarex.model;

/**
 * A category of issues. The server describes it with the same keys as a rubric.
 */
public class IssueCategory extends IssueRubric {

    public IssueCategory(String categoryId) {
        super(categoryId);
    }

    public String getCategoryId() {
        return getRubricId();
    }

    public String getCategoryName() {
        return getRubricName();
    }
}
