package com.melvarex.helpers;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's rights, kept encrypted in a private file: bought products and items, store
 * subscriptions, the publisher subscription and the corporate accounts; and the store's prices.
 * isIssueOwned is the one rule for reading, downloading and listening to an issue.
 */
public class SecureDataHandler {

    private static final String SECURE_DATA_FILE_NAME = "secure_data_dump";

    private static SecureDataHandler secureDataHandler;

    private final Set<String> purchasedProductIds = new LinkedHashSet<>();
    /** Items bought as consumables (issues or articles), by item id. */
    private final Set<String> purchasedItemIds = new LinkedHashSet<>();
    private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers = new ArrayList<>();
    private final Map<String, String> prices = new HashMap<>();
    private final EditorSubscription editorSubscription = new EditorSubscription();
    private final CorporateData corporateData = new CorporateData();

    public static synchronized SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
            secureDataHandler.load();
        }
        return secureDataHandler;
    }

    /**
     * Free app or device, free or liberated issue, issue offered by its rubric, bought product
     * (current or legacy id) or item, valid store subscription covering the rubric, publisher
     * subscription (delivered issue or period of the rubric), signed-in corporate account. A
     * supplement follows its parent.
     */
    public boolean isIssueOwned(Issue issue) {
        if (issue.isNil()) return false;
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        if (issue.isSupplement && !Utils.isEmptyString(issue.parentContentId)) {
            Issue parent = holder.getIssueByContentId(issue.parentContentId);
            if (!parent.isNil()) return isIssueOwned(parent);
        }
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || issue.isFree || issue.isLiberated) return true;
        IssueRubric rubric = holder.getRubricForContentId(issue.contentId);
        if (rubric.getOfferedContentIdsList().contains(issue.contentId)) return true;
        for (String productId : issue.getAllProductIds()) {
            if (!Utils.isEmptyString(productId) && purchasedProductIds.contains(productId)) return true;
        }
        if (purchasedItemIds.contains(issue.contentId)) return true;
        String rubricId = rubric.getRubricId();
        for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
            if (offer.isSubscriptionStillValid() && storeSubscriptionIncludesRubric(offer.getProductId(), rubricId)) return true;
        }
        if (editorSubscription.isConnectedToEditor() && (editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId)
                || editorSubscription.isDateWithinEditorSubscriptionPeriod(rubricId, issue.publicationDate))) return true;
        return !corporateData.getSignedInCorporateAccount().isNil();
    }

    private static boolean storeSubscriptionIncludesRubric(String productId, String rubricId) {
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                if (offer.productId.equals(productId)) return storeSubscription.subscriptionIncludesRubric(rubricId);
            }
        }
        return false;
    }

    /** "" while the store has not given it. */
    public String getPriceForProductId(String productId) {
        String price = prices.get(productId);
        return price == null ? "" : price;
    }

    public void setPriceForProductId(String productId, String price) {
        prices.put(productId, price);
    }

    public EditorSubscription getActiveEditorSubscription() {
        return editorSubscription;
    }

    public boolean hasActiveStoreSubscription() {
        for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
            if (offer.isSubscriptionStillValid()) return true;
        }
        return false;
    }

    /** Nil when not bought. */
    public PurchasedSubscriptionOffer getPurchasedSubscriptionOfferByProductId(String productId) {
        for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
            if (offer.getProductId().equals(productId)) return offer;
        }
        return new PurchasedSubscriptionOffer.Builder("").build();
    }

    public void addPurchasedProductId(String productId) {
        purchasedProductIds.add(productId);
        save();
    }

    public void addPurchasedItemId(String itemId) {
        purchasedItemIds.add(itemId);
        save();
    }

    /** An offer replaces the one of the same product, and the one it upgrades. */
    public void addPurchasedSubscriptionOffer(PurchasedSubscriptionOffer offer) {
        for (int i = purchasedSubscriptionOffers.size() - 1; i >= 0; i--) {
            String productId = purchasedSubscriptionOffers.get(i).getProductId();
            if (productId.equals(offer.getProductId()) || productId.equals(offer.getFormerProductId())) purchasedSubscriptionOffers.remove(i);
        }
        purchasedSubscriptionOffers.add(offer);
        save();
    }

    // Publisher subscription, under the names the publisher login screen uses

    public boolean isConnectedToEditorSubscription() {
        return editorSubscription.isConnectedToEditor();
    }

    public String getEditorSubscriptionLogin() {
        return editorSubscription.getEditorSubscriptionLogin();
    }

    public String getEditorSubscriptionPassword() {
        return editorSubscription.getEditorSubscriptionPassword();
    }

    public void setEditorSubscriptionCredentials(String login, String password) {
        editorSubscription.setEditorSubscriptionCredentials(login, password);
        save();
    }

    public void setConnectedToEditorSubscription(String startDate, String endDate, List<String> rubricIds) {
        editorSubscription.setConnectedToEditor(true);
        for (String rubricId : rubricIds) editorSubscription.addSubscriptionPeriod(startDate, endDate, rubricId);
        save();
    }

    public void setConnectedToEditorSubscription(List<String> contentIds) {
        editorSubscription.setConnectedToEditor(true);
        editorSubscription.addDeliveredContentIds(contentIds);
        save();
    }

    public void setDisconnectedFromEditorSubscription() {
        editorSubscription.setConnectedToEditor(false);
        save();
    }

    private void load() {
        String data = GenericFileUtils.readEncryptedFileFromInternalStorage(GenericMagDataHolder.getSharedInstance(), SECURE_DATA_FILE_NAME);
        if (Utils.isEmptyString(data)) return;
        try {
            JSONObject object = new JSONObject(data);
            addStrings(object.getJSONArray("productIds"), purchasedProductIds);
            addStrings(object.getJSONArray("itemIds"), purchasedItemIds);
            JSONArray offers = object.getJSONArray("subscriptions");
            for (int i = 0; i < offers.length(); i++) purchasedSubscriptionOffers.add(PurchasedSubscriptionOffer.fromJSON(offers.getJSONObject(i)));
            editorSubscription.fillObjectFromJSON(object.getJSONObject("editorSubscription"));
            corporateData.fillObjectFromJSON(object.getJSONObject("corporateData"));
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    private static void addStrings(JSONArray array, Set<String> strings) throws JSONException {
        for (int i = 0; i < array.length(); i++) strings.add(array.getString(i));
    }

    private void save() {
        try {
            JSONArray offers = new JSONArray();
            for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) offers.put(offer.parseToJSON());
            JSONObject object = new JSONObject().put("productIds", new JSONArray(purchasedProductIds))
                    .put("itemIds", new JSONArray(purchasedItemIds)).put("subscriptions", offers)
                    .put("editorSubscription", editorSubscription.parseToJSON()).put("corporateData", corporateData.parseToJSON());
            GenericFileUtils.saveEncryptedDataInPrivateStorage(GenericMagDataHolder.getSharedInstance(), SECURE_DATA_FILE_NAME, object.toString());
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }
}
