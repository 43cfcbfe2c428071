/*
 * A mutable description of one purchase, built by chaining setters from create() and reusable
 * through reset(). It can be written to JSON and read back, apart from the store Purchase.
 * Equality and hashing use only the item and product ids, so the store's purchase, the type and
 * the replacement data never make two items differ.
 */
package com.melvarex.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melvarex.model.GenericConst;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a purchase is for: the bought item (issue contentId or article id), its store product and
 * type, the store's purchase once known, and for a subscription update the product and token it
 * replaces. Two items are the same when item and product ids match. The purchase is not saved.
 */
public class BillingItem implements NullObject {

    private String itemId;
    private String productId;
    private PurchaseItemType purchaseItemType;
    private Purchase purchase;
    private String formerProductId;
    private String formerPurchaseToken;

    /**
     * Instances come only from create().
     */
    private BillingItem() {
    }

    public static BillingItem create() {
        return new BillingItem();
    }

    /**
     * Clears every field and returns the same object, so one instance can be reused by chaining
     * new setters.
     */
    public BillingItem reset() {
        itemId = null;
        productId = null;
        purchaseItemType = null;
        purchase = null;
        formerProductId = null;
        formerPurchaseToken = null;
        return this;
    }

    public BillingItem setItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public BillingItem setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public BillingItem setPurchaseItemType(PurchaseItemType purchaseItemType) {
        this.purchaseItemType = purchaseItemType;
        return this;
    }

    public BillingItem setPurchase(Purchase purchase) {
        this.purchase = purchase;
        return this;
    }

    /**
     * Returns nothing, unlike the other setters, so it cannot sit inside a setter chain.
     */
    public void setFormerProductData(String formerProductId, String formerPurchaseToken) {
        this.formerProductId = formerProductId;
        this.formerPurchaseToken = formerPurchaseToken;
    }

    public String getItemId() {
        return itemId;
    }

    public String getProductId() {
        return productId;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public String getFormerProductId() {
        return formerProductId;
    }

    public String getFormerPurchaseToken() {
        return formerPurchaseToken;
    }

    /** Missing keys leave the fields null. */
    public void fillObjectFromJSON(JSONObject json) {
        // Keys saved as absent read back as null here, not as "", which keeps nil checks
        // consistent after a round trip.
        itemId = json.optString(GenericConst.CONTENT_ID, null);
        productId = json.optString(GenericConst.PRODUCT_ID, null);
        String type = json.optString("purchaseItemType", null);
        // valueOf throws IllegalArgumentException for a name that is not a PurchaseItemType
        // constant.
        purchaseItemType = type == null ? null : PurchaseItemType.valueOf(type);
        formerProductId = json.optString(GenericConst.FORMER_PRODUCT_ID, null);
        formerPurchaseToken = json.optString(GenericConst.FORMER_PURCHASE_TOKEN, null);
    }

    public JSONObject parseToJSON() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so null fields are left out and read back
            // as null by fillObjectFromJSON.
            json.put(GenericConst.CONTENT_ID, itemId).put(GenericConst.PRODUCT_ID, productId)
                    .put("purchaseItemType", purchaseItemType == null ? null : purchaseItemType.name())
                    .put(GenericConst.FORMER_PRODUCT_ID, formerProductId).put(GenericConst.FORMER_PURCHASE_TOKEN, formerPurchaseToken);
        } catch (JSONException e) {
            // On a JSONException the object built so far is still returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean isNil() {
        // Nil depends only on the product id, whatever the item id holds.
        return Utils.isEmptyString(productId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BillingItem)) {
            return false;
        }
        BillingItem other = (BillingItem) o;
        // TextUtils.equals treats two nulls as equal, so two fresh items are equal.
        return TextUtils.equals(itemId, other.itemId) && TextUtils.equals(productId, other.productId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal items land in the same hash bucket.
        return Objects.hash(itemId, productId);
    }
}
