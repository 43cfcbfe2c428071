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
 * A store subscription bought by the user, with the period the server confirmed (dates in
 * GenericConst.SOURCE_DATE_FORMAT). Nil without a product id.
 */
public class PurchasedSubscriptionOffer implements NullObject {

    private final String productId;
    private final String formerProductId;
    private final String purchaseToken;
    private final String startDate;
    private final String endDate;
    private final boolean autoRenewing;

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
        private String formerProductId = "";
        private String purchaseToken = "";
        private String startDate = "";
        private String endDate = "";
        private boolean autoRenewing;

        public Builder(String productId) {
            this.productId = productId;
        }

        public Builder withFormerProductId(String formerProductId) {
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

    public static PurchasedSubscriptionOffer fromJSON(JSONObject object) {
        return new Builder(object.optString(GenericConst.PRODUCT_ID))
                .withFormerProductId(object.optString(GenericConst.FORMER_PRODUCT_ID))
                .withPurchaseToken(object.optString(GenericConst.PURCHASE_TOKEN))
                .withStartDate(object.optString(GenericConst.START_DATE))
                .withEndDate(object.optString(GenericConst.END_DATE))
                .isAutoRenewing(object.optBoolean("autoRenewing"))
                .build();
    }

    public JSONObject parseToJSON() throws JSONException {
        return new JSONObject().put(GenericConst.PRODUCT_ID, productId).put(GenericConst.FORMER_PRODUCT_ID, formerProductId)
                .put(GenericConst.PURCHASE_TOKEN, purchaseToken).put(GenericConst.START_DATE, startDate)
                .put(GenericConst.END_DATE, endDate).put("autoRenewing", autoRenewing);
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

    public String getEndDate() {
        return endDate;
    }

    /** Valid through its end date; dates compare as text, as the server writes them. */
    public boolean isSubscriptionStillValid() {
        String today = new SimpleDateFormat(GenericConst.SOURCE_DATE_FORMAT, Locale.US).format(new Date());
        return !isNil() && !Utils.isEmptyString(endDate) && endDate.compareTo(today) >= 0;
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }
}
