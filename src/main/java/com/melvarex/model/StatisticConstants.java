package com.melvarex.model;

/**
 * Kinds of the older statistics tags.
 */
public class StatisticConstants {

    public enum StatisticType {
        FLURRY, XITI
    }

    public enum XitiType {
        navigation, action
    }
}
