package com.melvarex.events;

/**
 * A step of a purchase or a restore, for the screen to show: the server's verification started,
 * a purchase failed (with its code: 1 default, 7 already owned, 11 network), or a restore
 * started, finished or failed.
 */
public class BillingEvent {

    public enum BillingEventType {
        VERIFICATION_STARTED, PURCHASE_FAILED, RESTORE_STARTED, RESTORE_FINISHED, RESTORE_FAILED
    }

    private final BillingEventType billingEventType;
    private final int errorCode;

    public BillingEvent(BillingEventType billingEventType) {
        this(billingEventType, 0);
    }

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
