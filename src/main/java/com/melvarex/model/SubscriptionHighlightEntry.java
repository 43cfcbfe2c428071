/*
 * An overview entry subtype with no members of its own.
 */
package com.melvarex.model;

public class SubscriptionHighlightEntry extends OverviewEntry {
}
