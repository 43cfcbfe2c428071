/*
 * Immutable pair of an enrichment's name and type, set once in the constructor and read back
 * through the two getters.
 */
package com.melvarex.viewer.events;

/**
 * Posted when an enrichment is shown, for the reader's analytics.
 */
public class EnrichmentTagEvent {

    private final String enrichmentName;
    private final String enrichmentType;

    public EnrichmentTagEvent(String enrichmentName, String enrichmentType) {
        this.enrichmentName = enrichmentName;
        this.enrichmentType = enrichmentType;
    }

    public String getEnrichmentName() {
        return enrichmentName;
    }

    public String getEnrichmentType() {
        return enrichmentType;
    }
}
