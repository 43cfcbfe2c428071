/*
 * A PreviewEntry with no members of its own; only its type differs.
 */
package com.melvarex.model;

public class CategoryPreviewEntry extends PreviewEntry {
}
