// Stand-in for the store's billing library, written from the app's calls: one entry of the product list.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Built from an entry {"productId", "type", "price", "priceMicros", ...}. A one-time product has one price;
 * a subscription has its base plan (no offer id, billed every "periodicity") and, when the entry names a
 * "freeTrialPeriod", a second offer that starts with that free period.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(JSONObject entry) throws JSONException {
        productId = entry.getString("productId");
        productType = entry.getString("type");
        PricingPhase price = new PricingPhase(entry.getString("price"), entry.getLong("priceMicros"),
                entry.optString("periodicity"));
        if (!BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(price.getFormattedPrice());
            return;
        }
        subscriptionOfferDetails = new ArrayList<>();
        // The base plan gets a null offer id and a token made from the product id, where the
        // library hands the store's opaque token; the stub also has no base plan id or offer tags.
        subscriptionOfferDetails.add(new SubscriptionOfferDetails(null, "offer-" + productId, price));
        if (entry.has("freeTrialPeriod")) {
            PricingPhase trial = new PricingPhase("Free", 0, entry.getString("freeTrialPeriod"));
            subscriptionOfferDetails.add(new SubscriptionOfferDetails("free-trial",
                    "offer-" + productId + "-free-trial", trial, price));
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerId, String offerToken, PricingPhase... phases) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Arrays.asList(phases));
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String billingPeriod;

        /**
         * Unlike the library's phase, this one has no currency code, recurrence mode or billing
         * cycle count.
         */
        PricingPhase(String formattedPrice, long priceAmountMicros, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
