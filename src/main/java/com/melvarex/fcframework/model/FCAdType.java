/*
 * Lone ad kind; FCAdManager compares its name with each ad's "type" field.
 */
package com.melvarex.fcframework.model;

public enum FCAdType {
    INTERSTITIAL
}
