package com.melvarex.model;

/**
 * A page kept by the user: the issue, its 0-based page, a label.
 */
public class Bookmark {
    public String contentId;
    public int pageNumber;
    public String label;
}
