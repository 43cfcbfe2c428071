// Stand-in for the store's billing library, written from the app's calls: a purchase as the store reports it (a snapshot; acknowledging gives a new one).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productType;
    private final List<String> products;
    private final String orderId;
    private final String purchaseToken;
    private final boolean acknowledged;

    Purchase(String productType, List<String> products, String orderId, String purchaseToken, boolean acknowledged) {
        this.productType = productType;
        this.products = products;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledged() {
        return new Purchase(productType, products, orderId, purchaseToken, true);
    }

    public List<String> getProducts() {
        return products;
    }

    /** This store has no pending purchases: whatever it reports is paid. */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
