package com.melvarex.events;

/**
 * A step of a purchase or a restore that the screen shows: verification in progress, success, or
 * failure with the store's or server's code (1 refused, 7 already owned, 11 network).
 */
public class BillingEvent {

    public enum BillingEventType {
        VERIFICATION_STARTED, PURCHASE_SUCCEEDED, PURCHASE_FAILED, RESTORE_SUCCEEDED, RESTORE_FAILED
    }

    private final BillingEventType billingEventType;
    private final int errorCode;

    public BillingEvent(BillingEventType billingEventType, int errorCode) {
        this.billingEventType = billingEventType;
        this.errorCode = errorCode;
    }

    public BillingEventType getBillingEventType() {
        return billingEventType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
