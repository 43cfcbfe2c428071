package com.melvarex.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.melvarex.model.GenericConst;
import com.melvarex.model.NullObject;
import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item being bought: the app's item id (issue contentId or article id), the store product and
 * its type, and once bought, the store's purchase. Saved without the purchase; equal by item id,
 * product id and type.
 */
public class BillingItem implements NullObject {

    private String itemId;
    private String productId;
    private PurchaseItemType purchaseItemType;
    private Purchase purchase;
    private String formerProductId;
    private String formerPurchaseToken;

    public static BillingItem create() {
        return new BillingItem();
    }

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

    public void fillObjectFromJSON(JSONObject object) {
        itemId = object.optString(GenericConst.CONTENT_ID, null);
        productId = object.optString(GenericConst.PRODUCT_ID, null);
        String type = object.optString("purchaseItemType", null);
        purchaseItemType = type == null ? null : PurchaseItemType.valueOf(type);
        formerProductId = object.optString(GenericConst.FORMER_PRODUCT_ID, null);
        formerPurchaseToken = object.optString(GenericConst.FORMER_PURCHASE_TOKEN, null);
    }

    public JSONObject parseToJSON() {
        try {
            return new JSONObject().put(GenericConst.CONTENT_ID, itemId).put(GenericConst.PRODUCT_ID, productId)
                    .put("purchaseItemType", purchaseItemType == null ? null : purchaseItemType.name())
                    .put(GenericConst.FORMER_PRODUCT_ID, formerProductId).put(GenericConst.FORMER_PURCHASE_TOKEN, formerPurchaseToken);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(productId);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof BillingItem)) return false;
        BillingItem other = (BillingItem) object;
        return TextUtils.equals(itemId, other.itemId) && TextUtils.equals(productId, other.productId)
                && purchaseItemType == other.purchaseItemType;
    }

    @Override
    public int hashCode() {
        return productId == null ? 0 : productId.hashCode();
    }
}
