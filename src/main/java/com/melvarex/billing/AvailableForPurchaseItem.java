package com.melvarex.billing;

/**
 * A product the store offers: its id, formatted price, store type ("inapp" or "subs") and, for a
 * subscription, its free trial period (such as "P1W"; "" when none).
 */
public class AvailableForPurchaseItem {

    private final String productId;
    private final String formattedPrice;
    private final String productType;
    private final String trialPeriod;

    public AvailableForPurchaseItem(String productId, String formattedPrice, String productType) {
        this(productId, formattedPrice, productType, "");
    }

    public AvailableForPurchaseItem(String productId, String formattedPrice, String productType, String trialPeriod) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
        this.productType = productType;
        this.trialPeriod = trialPeriod;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getProductType() {
        return productType;
    }

    public String getTrialPeriod() {
        return trialPeriod;
    }
}
