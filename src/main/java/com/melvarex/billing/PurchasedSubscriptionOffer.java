/*
 * An immutable subscription record made only through its Builder. fromJSON and parseToJSON move it
 * to and from the same keys. Builder defaults are "" for strings and false for auto-renewal. A
 * missing product id makes the offer nil, and a nil offer is never counted as valid.
 */
package com.melvarex.billing;

import com.melvarex.model.GenericConst;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store subscription the user bought: its product, purchase token and the period the server
 * verified (dates as yyyy-MM-dd). Nil when it has no product id.
 */
public class PurchasedSubscriptionOffer implements NullObject {

    private final String productId;
    private final String formerProductId;
    private final String purchaseToken;
    private final String startDate;
    private final String endDate;
    private final boolean autoRenewing;

    /**
     * Copies the builder's values, so later builder calls do not change a built offer.
     */
    private PurchasedSubscriptionOffer(Builder builder) {
        productId = builder.productId;
        formerProductId = builder.formerProductId;
        purchaseToken = builder.purchaseToken;
        startDate = builder.startDate;
        endDate = builder.endDate;
        autoRenewing = builder.autoRenewing;
    }

    public static class Builder {
        private final String productId;
        /**
         * Empty strings rather than null, so unset fields serialise and compare without null
         * checks.
         */
        private String formerProductId = "";
        private String purchaseToken = "";
        private String startDate = "";
        private String endDate = "";
        private boolean autoRenewing;

        public Builder(String productId) {
            // A null product id becomes "", which makes the built offer nil.
            this.productId = productId == null ? "" : productId;
        }

        public Builder withFormerProductId(String formerProductId) {
            // The with-methods store what they get, null included. Only the constructor guards its
            // argument.
            this.formerProductId = formerProductId;
            return this;
        }

        public Builder withPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public Builder withStartDate(String startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder withEndDate(String endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder isAutoRenewing(boolean autoRenewing) {
            this.autoRenewing = autoRenewing;
            return this;
        }

        public PurchasedSubscriptionOffer build() {
            return new PurchasedSubscriptionOffer(this);
        }
    }

    /** The nil offer, for look-ups that find none. */
    public static PurchasedSubscriptionOffer nil() {
        // Built like any offer, so it serialises and answers isNil() the same way.
        return new Builder("").build();
    }

    public static PurchasedSubscriptionOffer fromJSON(JSONObject json) {
        // Missing keys give "" from optString and false from optBoolean. A JSON object without a
        // product id therefore gives a nil offer.
        return new Builder(json.optString(GenericConst.PRODUCT_ID))
                .withFormerProductId(json.optString(GenericConst.FORMER_PRODUCT_ID))
                .withPurchaseToken(json.optString(GenericConst.PURCHASE_TOKEN))
                .withStartDate(json.optString(GenericConst.START_DATE))
                .withEndDate(json.optString(GenericConst.END_DATE))
                .isAutoRenewing(json.optBoolean(GenericConst.AUTO_RENEWING))
                .build();
    }

    public JSONObject parseToJSON() throws JSONException {
        // Writes the same keys fromJSON reads, so an offer survives a round trip.
        return new JSONObject().put(GenericConst.PRODUCT_ID, productId).put(GenericConst.FORMER_PRODUCT_ID, formerProductId)
                .put(GenericConst.PURCHASE_TOKEN, purchaseToken).put(GenericConst.START_DATE, startDate)
                .put(GenericConst.END_DATE, endDate).put(GenericConst.AUTO_RENEWING, autoRenewing);
    }

    public String getProductId() {
        return productId;
    }

    public String getFormerProductId() {
        return formerProductId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /** Valid through its end date, inclusive; an offer without an end date is not. */
    public boolean isSubscriptionStillValid() {
        // Zero-padded year-month-day strings sort in calendar order, so comparing today's string
        // with the end date works. An end date equal to today compares as 0 and still counts.
        // Locale.US keeps the digits ASCII, and "today" is taken in the device's time zone.
        String today = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US).format(new Date());
        return !isNil() && !Utils.isEmptyString(endDate) && today.compareTo(endDate) <= 0;
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }
}
