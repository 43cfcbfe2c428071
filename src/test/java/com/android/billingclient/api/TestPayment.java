package com.android.billingclient.api;

import java.util.Collections;

/**
 * Tests only: makes the store stand-in sell, as a paying user would. Tokens are "token-<productId>-<n>".
 */
public final class TestPayment {

    private static int purchaseCount;

    /** With true, purchase flows pay; with false, they end cancelled. The store forgets its purchases either way. */
    public static void set(boolean pay) {
        BillingClient.setCheckout(pay ? productDetails -> {
            purchaseCount++;
            return new Purchase(productDetails.getProductType(), Collections.singletonList(productDetails.getProductId()),
                    "order-" + purchaseCount, "token-" + productDetails.getProductId() + "-" + purchaseCount, false);
        } : null);
    }
}
