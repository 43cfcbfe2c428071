package com.melvarex.events;

/**
 * Asks for the purchase of an issue, by its content id (posted by the reader's buy popup).
 */
public class PurchaseIssueEvent {

    private final String contentId;

    public PurchaseIssueEvent(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
