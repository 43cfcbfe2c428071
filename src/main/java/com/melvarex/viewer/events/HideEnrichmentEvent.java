package com.melvarex.viewer.events;

/**
 * Posted on a tap on the page: enrichments shown on activation hide again.
 */
public class HideEnrichmentEvent {
}
