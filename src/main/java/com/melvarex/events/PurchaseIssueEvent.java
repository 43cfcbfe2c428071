package com.melvarex.events;

/**
 * Posted by the reader's buy button: the issue to buy.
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
