/*
 * Keeps one store subscription as a list of offers that are parsed from JSON and written back to
 * it. Each offer fills itself field by field from a JSON object and rebuilds an equivalent object,
 * writing visible as 1 or 0. Rubric checks read only the first offer's rubrics. Visibility looks
 * across every offer.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store subscription: the offers (one per periodicity) that give access to the same rubrics.
 * An offer with no rubrics covers every rubric.
 */
public class StoreSubscription {

    public static class StoreSubscriptionOffer implements JSONParcelable {
        public String productId;
        public String title;
        /** GenericConst.PERIODICITY_* code; null drops the offer. */
        public String periodicity;
        public boolean visible;
        public List<String> rubrics = new ArrayList<>();

        @Override
        public void fillObjectFromJSON(JSONObject object) throws JSONException {
            productId = object.optString(GenericConst.PRODUCT_ID);
            title = object.optString("title");
            periodicity = object.optString(GenericConst.PERIODICITY, null);
            // A missing visible key counts as 1, so an offer is visible unless the server sends
            // another number.
            visible = object.optInt("visible", 1) == 1;
            JSONArray rubricsArray = object.optJSONArray(GenericConst.RUBRICS);
            // A missing rubrics array leaves the list empty, which means the offer covers every
            // rubric. Rubrics are appended, so filling the same offer twice repeats them.
            for (int i = 0; i < (rubricsArray == null ? 0 : rubricsArray.length()); i++) {
                rubrics.add(rubricsArray.getString(i));
            }
        }

        @Override
        public JSONObject parseToJSON() throws JSONException {
            return new JSONObject().put(GenericConst.PRODUCT_ID, productId).put("title", title)
                    .put(GenericConst.PERIODICITY, periodicity).put("visible", visible ? 1 : 0)
                    .put(GenericConst.RUBRICS, new JSONArray(rubrics));
        }
    }

    private final List<StoreSubscriptionOffer> storeSubscriptionOfferList = new ArrayList<>();

    public List<StoreSubscriptionOffer> getStoreSubscriptionOfferList() {
        return storeSubscriptionOfferList;
    }

    public List<String> getRubrics() {
        // Takes the first offer's list because the offers of one subscription share their rubrics.
        // It returns the offer's own list, so changes to it reach the offer.
        return storeSubscriptionOfferList.get(0).rubrics;
    }

    public boolean subscriptionIncludesRubric(String rubricId) {
        // An empty list matches any rubric id, including null.
        return getRubrics().isEmpty() || getRubrics().contains(rubricId);
    }

    public boolean isSubscriptionVisible() {
        for (StoreSubscriptionOffer offer : storeSubscriptionOfferList) {
            if (offer.visible) return true;
        }
        return false;
    }
}
