/*
 * Immutable pair of a toolbar title and a URL resolver, built through the Builder.
 */
package com.melvarex.controllers;

import com.melvarex.helpers.ProtectedURLHelper;

/**
 * What a WebFragment shows: its title, and the resolver that builds the page's protected URL when the
 * page loads.
 */
public class WebFragmentParams {

    private final String title;
    private final ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

    private WebFragmentParams(Builder builder) {
        title = builder.title;
        protectedURLResolver = builder.protectedURLResolver;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Asks the resolver on every call; WebFragment calls it once, on a first load. A build without
     * a resolver makes this throw a NullPointerException.
     */
    public String resolveUrl() {
        return protectedURLResolver.resolveProtectedUrl();
    }

    public static class Builder {
        private String title;
        private ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withProtectedURLResolver(ProtectedURLHelper.ProtectedURLResolver protectedURLResolver) {
            this.protectedURLResolver = protectedURLResolver;
            return this;
        }

        /**
         * Nothing is checked here, and an unset title stays null.
         */
        public WebFragmentParams build() {
            return new WebFragmentParams(this);
        }
    }
}
