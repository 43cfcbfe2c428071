package com.melvarex.billing;

/**
 * The outcome of a purchase flow. Failure codes: 1 default, 7 already owned, 11 network
 * (GenericConst.BILLING_*).
 */
public interface BillingPurchaseCallback {

    void onVerificationStarted();

    void onPurchaseFailure(int errorCode);

    /** A consumable was verified and consumed. */
    void onConsumptionFinished(String itemId);

    /** A managed product was verified and acknowledged. */
    void onItemPurchaseSuccess(String itemId, String productId);

    void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer);
}
