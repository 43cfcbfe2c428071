/*
 * Holds one tag of the older statistics in final fields, made only through the nested
 * StatisticTagBuilder. The builder takes the tag's kinds in its constructor and every other value
 * through chained setters, each of which returns the builder. build copies all the values into a
 * new StatisticTag. Values never set stay null, or 0 for xitiLevel2.
 */
package com.melvarex.model;

import java.util.Arrays;
import java.util.List;

/**
 * A tag of the older statistics, built with StatisticTagBuilder.
 */
public class StatisticTag {

    public final List<StatisticConstants.StatisticType> types;
    public final String flurryMessage;
    public final String xitiMessage;
    public final StatisticConstants.XitiType xitiType;
    public final int xitiLevel2;
    public final String bundleId;
    public final String appName;
    public final String contentName;

    private StatisticTag(StatisticTagBuilder builder) {
        // The list is shared, not copied: every tag built from one builder holds the same list.
        types = builder.types;
        flurryMessage = builder.flurryMessage;
        xitiMessage = builder.xitiMessage;
        xitiType = builder.xitiType;
        xitiLevel2 = builder.xitiLevel2;
        bundleId = builder.bundleId;
        appName = builder.appName;
        contentName = builder.contentName;
    }

    @Override
    public String toString() {
        // Joins every field with spaces, and unset fields print as null, for example "[FLURRY]
        // open null null null 0 null null null".
        return types + " " + flurryMessage + " " + xitiMessage + " " + xitiType + " " + xitiLevel2 + " " + bundleId + " " + appName + " " + contentName;
    }

    public static class StatisticTagBuilder {
        private final List<StatisticConstants.StatisticType> types;
        private String flurryMessage;
        private String xitiMessage;
        private StatisticConstants.XitiType xitiType;
        private int xitiLevel2;
        private String bundleId;
        private String appName;
        private String contentName;

        public StatisticTagBuilder(StatisticConstants.StatisticType... types) {
            // Arrays.asList wraps the varargs array in a fixed-size list, so add and remove throw
            // UnsupportedOperationException. Calling with no argument gives an empty list.
            this.types = Arrays.asList(types);
        }

        public StatisticTagBuilder flurryMessage(String flurryMessage) {
            this.flurryMessage = flurryMessage;
            return this;
        }

        public StatisticTagBuilder xityMessage(String xitiMessage) {
            this.xitiMessage = xitiMessage;
            return this;
        }

        public StatisticTagBuilder xitiType(StatisticConstants.XitiType xitiType) {
            this.xitiType = xitiType;
            return this;
        }

        public StatisticTagBuilder xityLevel2(int xitiLevel2) {
            this.xitiLevel2 = xitiLevel2;
            return this;
        }

        public StatisticTagBuilder bundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public StatisticTagBuilder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public StatisticTagBuilder contentName(String contentName) {
            this.contentName = contentName;
            return this;
        }

        /**
         * Each call makes a new tag from the builder's current values, so one builder can build
         * several tags, and each later tag reflects any setter calls made in between.
         */
        public StatisticTag build() {
            return new StatisticTag(this);
        }
    }
}
