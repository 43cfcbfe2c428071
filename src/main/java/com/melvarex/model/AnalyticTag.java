/*
 * Pairs an event name, fixed when newInstance creates it, with string parameters added one by one
 * and printed together by toString.
 */
package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An analytics event: its name and parameters.
 */
public class AnalyticTag {

    private final String name;
    /**
     * LinkedHashMap keeps parameters in the order added, and re-adding a key replaces its value in
     * place, so toString prints for example "open {page=3, tab=home}".
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    private AnalyticTag(String name) {
        this.name = name;
    }

    public static AnalyticTag newInstance(String name) {
        return new AnalyticTag(name);
    }

    public void addParameter(String key, String value) {
        parameters.put(key, value);
    }

    @Override
    public String toString() {
        return name + " " + parameters;
    }
}
