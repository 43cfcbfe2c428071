package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the document with the enrichments placed on it.
 */
public class DocumentPage {

    private final List<Enrichment> enrichmentList = new ArrayList<>();

    public List<Enrichment> getEnrichmentList() {
        return enrichmentList;
    }
}
