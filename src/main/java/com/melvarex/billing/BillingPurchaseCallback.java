package com.melvarex.billing;

/**
 * The outcome of a purchase flow. Failure codes: 1 refused or failed, 7 already owned, 11 network.
 */
public interface BillingPurchaseCallback {
    void onVerificationStarted();

    void onPurchaseFailure(int code);

    void onConsumptionFinished(String itemId);

    void onItemPurchaseSuccess(String itemId, String productId);

    void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer);
}
