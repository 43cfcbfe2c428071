package com.melvarex.billing;

import java.util.List;

/**
 * The rights the server restored from the store's purchase history. Failure codes: 1 default,
 * 11 network.
 */
public interface RestorePurchaseCallback {

    void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers, List<String> productIds);

    void onRestorePurchasesFailed(int errorCode);
}
