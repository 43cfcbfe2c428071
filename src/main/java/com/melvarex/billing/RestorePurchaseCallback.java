package com.melvarex.billing;

import java.util.List;

public interface RestorePurchaseCallback {
    void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers, List<String> productIds);

    void onRestorePurchasesFailed(int code);
}
