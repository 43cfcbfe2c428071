/*
 * A lazily created singleton keeps every right in memory, reads them once from an encrypted JSON
 * file on first request, and rewrites the whole file after each mutating call. isIssueOwned
 * combines these rights with the issues, rubrics and store subscriptions held by
 * GenericMagDataHolder, so its answer changes when either side changes. The billing callbacks add
 * rights and prices through the setters; cover binders ask for ownership.
 */
package com.melvarex.helpers;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's access rights: purchased products and items, store subscriptions, the publisher
 * (editor) subscription and the corporate accounts, with the store's prices. Saved encrypted in a
 * private file after every change and read back on first use.
 */
public class SecureDataHandler {

    /**
     * Name of the private file that load reads and save overwrites.
     */
    private static final String SECURE_DATA_FILE_NAME = "secure_data_dump";

    /**
     * Created, and filled from the file, on the first getSecureDataHandler call.
     */
    private static SecureDataHandler secureDataHandler;

    /**
     * Linked sets keep insertion order in the saved JSON arrays and hold a product bought twice
     * only once.
     */
    private final Set<String> purchasedProductIds = new LinkedHashSet<>();
    /** Item ids (issue contentIds, article ids) of consumed purchases. */
    private final Set<String> purchasedItemIds = new LinkedHashSet<>();
    /**
     * Product id to the store's formatted price; a later price for the same id replaces the
     * earlier one.
     */
    private final Map<String, String> prices = new HashMap<>();
    /**
     * Holds at most one offer per product id, as addPurchasedSubscriptionOffer removes the older
     * one before adding.
     */
    private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers = new ArrayList<>();
    private final EditorSubscription editorSubscription = new EditorSubscription();
    private final CorporateData corporateData = new CorporateData();
    /** The contents the signed-in corporate account opens. */
    private final Set<String> corporateContentIds = new LinkedHashSet<>();

    /**
     * Synchronized so that two threads asking at once can't create and load two instances; load
     * finishes before the instance is returned.
     */
    public static synchronized SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
            secureDataHandler.load();
        }
        return secureDataHandler;
    }

    /**
     * A free app or device opens every issue. Otherwise an issue is owned when it is free,
     * liberated or offered by a rubric, when one of its product ids (or its own id, for a consumed
     * purchase) was bought, when a valid store subscription covers one of its rubrics, when the
     * connected publisher subscription delivers it or covers its date in one of its rubrics, or
     * when the signed-in corporate account opens it. A supplement follows its parent.
     */
    public boolean isIssueOwned(Issue issue) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // A supplement whose parent is held gets exactly its parent's answer, even if the
        // supplement is itself free; only when the parent lookup is nil do the supplement's own
        // checks run.
        if (issue.isSupplement) {
            Issue parent = holder.getIssueByContentId(issue.parentContentId);
            if (!parent.isNil()) {
                return isIssueOwned(parent);
            }
        }
        if (issue.isFree || issue.isLiberated || purchasedItemIds.contains(issue.contentId)) {
            return true;
        }
        // Empty product ids are skipped, so an issue with an empty id can't match an empty id
        // stored among purchases.
        for (String productId : issue.getAllProductIds()) {
            if (!Utils.isEmptyString(productId) && purchasedProductIds.contains(productId)) {
                return true;
            }
        }
        if (editorSubscription.isConnectedToEditor() && editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId)) {
            return true;
        }
        // Corporate content ids count only while an account is signed in.
        if (!corporateData.getSignedInCorporateAccount().isNil() && corporateContentIds.contains(issue.contentId)) {
            return true;
        }
        // Offered ids are checked on every rubric, even one that doesn't list the issue; the
        // subscription and date checks apply only to rubrics that list it.
        for (IssueRubric rubric : holder.getIssueRubrics()) {
            if (rubric.getOfferedContentIdsList().contains(issue.contentId)) {
                return true;
            }
            if (!rubric.getContentIds().contains(issue.contentId)) {
                continue;
            }
            if (isRubricCoveredByStoreSubscription(rubric.getRubricId())) {
                return true;
            }
            // The date check needs a publication date; an issue without one can still be opened by
            // the delivered-content check above.
            if (editorSubscription.isConnectedToEditor() && !Utils.isEmptyString(issue.publicationDate)
                    && editorSubscription.isDateWithinEditorSubscriptionPeriod(rubric.getRubricId(), issue.publicationDate)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRubricCoveredByStoreSubscription(String rubricId) {
        // A subscription covers a rubric only through one of its offers that was bought and is
        // still valid, so a subscription with no offers never covers anything.
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                if (getPurchasedSubscriptionOfferByProductId(offer.productId).isSubscriptionStillValid()
                        && storeSubscription.subscriptionIncludesRubric(rubricId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The store's formatted price, or "" while the store has given none. */
    public String getPriceForProductId(String productId) {
        // Callers get "" rather than null before the store has answered for this product.
        String price = prices.get(productId);
        return price == null ? "" : price;
    }

    public void setPriceForProductId(String productId, String price) {
        // Each change rewrites the whole file, so setting ten prices writes it ten times.
        prices.put(productId, price);
        save();
    }

    public void addPurchasedProductIds(Collection<String> productIds) {
        // Duplicates are dropped by the set, but the file is still rewritten.
        purchasedProductIds.addAll(productIds);
        save();
    }

    public void addPurchasedItemId(String itemId) {
        // For a consumed purchase the stored id is the item's, not the product's, which is what
        // isIssueOwned and isArticleOwned look up.
        purchasedItemIds.add(itemId);
        save();
    }

    /** An article bought on its own (PURCHASE_ARTICLE, consumed), by its id. */
    public boolean isArticleOwned(RssFeedItem rssFeedItem) {
        return purchasedItemIds.contains(rssFeedItem.getRssItemId());
    }

    /** Replaces the offer of the same product, and the one it upgrades from. */
    public void addPurchasedSubscriptionOffer(PurchasedSubscriptionOffer offer) {
        // Walks backwards so that removing index i doesn't shift entries not yet visited; e.g.
        // with offers [A, B, C] and a new B upgrading from A, indexes 1 and 0 go and the list ends
        // as [C, B].
        for (int i = purchasedSubscriptionOffers.size() - 1; i >= 0; i--) {
            String productId = purchasedSubscriptionOffers.get(i).getProductId();
            if (productId.equals(offer.getProductId()) || productId.equals(offer.getFormerProductId())) {
                purchasedSubscriptionOffers.remove(i);
            }
        }
        purchasedSubscriptionOffers.add(offer);
        save();
    }

    /** Never null: a nil offer when none was bought. */
    public PurchasedSubscriptionOffer getPurchasedSubscriptionOfferByProductId(String productId) {
        // First match wins; the replace rule in addPurchasedSubscriptionOffer leaves at most one
        // per product id.
        for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
            if (offer.getProductId().equals(productId)) {
                return offer;
            }
        }
        return PurchasedSubscriptionOffer.nil();
    }

    public boolean hasActiveStoreSubscription() {
        // True when any bought offer is still valid, whatever rubrics it covers.
        for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
            if (offer.isSubscriptionStillValid()) {
                return true;
            }
        }
        return false;
    }

    /** Never null; connected or not. */
    public EditorSubscription getActiveEditorSubscription() {
        return editorSubscription;
    }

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

    /** Connected for the issues of these rubrics published within the period. */
    public void setConnectedToEditorSubscription(String startDate, String endDate, List<String> rubricIds) {
        editorSubscription.setConnectedToEditor(false);
        editorSubscription.setConnectedToEditor(true);
        // One period per rubric, all with the same start and end dates.
        for (String rubricId : rubricIds) {
            editorSubscription.addSubscriptionPeriod(startDate, endDate, rubricId);
        }
        save();
    }

    /** Connected for these issues. */
    public void setConnectedToEditorSubscription(List<String> contentIds) {
        editorSubscription.setConnectedToEditor(false);
        editorSubscription.setConnectedToEditor(true);
        editorSubscription.addDeliveredContentIds(contentIds);
        save();
    }

    public void setDisconnectedFromEditorSubscription() {
        editorSubscription.setConnectedToEditor(false);
        save();
    }

    public CorporateData getCorporateData() {
        return corporateData;
    }

    /** Signs this account in, alone, with the contents it opens. */
    public void signInCorporateAccount(CorporateData.CorporateAccount account, Collection<String> contentIds) {
        // Content ids are replaced, not merged, so those of a previously signed-in account stop
        // opening anything.
        corporateData.signInCorporateAccount(account);
        corporateContentIds.clear();
        corporateContentIds.addAll(contentIds);
        save();
    }

    public void signOutCorporateAccounts() {
        corporateData.signOutAllCorporateAccounts();
        // Cleared together with the accounts, so the saved file keeps no corporate contents once
        // signed out.
        corporateContentIds.clear();
        save();
    }

    private void load() {
        String text = GenericFileUtils.readEncryptedFileFromInternalStorage(GenericMagDataHolder.getSharedInstance(), SECURE_DATA_FILE_NAME);
        // A missing or empty file leaves every right empty, as on a first install.
        if (Utils.isEmptyString(text)) {
            return;
        }
        // Sections are read in order; a JSONException stops reading there, keeps what was read
        // before it, leaves the rest empty, and is only reported.
        try {
            JSONObject json = new JSONObject(text);
            addAll(purchasedProductIds, json.optJSONArray("productIds"));
            addAll(purchasedItemIds, json.optJSONArray("itemIds"));
            addAll(corporateContentIds, json.optJSONArray("corporateContentIds"));
            JSONObject pricesJson = json.optJSONObject("prices");
            // A missing prices object gives a null iterator, which the loop condition stops on.
            for (Iterator<String> productIds = pricesJson == null ? null : pricesJson.keys(); productIds != null && productIds.hasNext(); ) {
                String productId = productIds.next();
                prices.put(productId, pricesJson.getString(productId));
            }
            JSONArray offers = json.optJSONArray("subscriptions");
            for (int i = 0; offers != null && i < offers.length(); i++) {
                purchasedSubscriptionOffers.add(PurchasedSubscriptionOffer.fromJSON(offers.getJSONObject(i)));
            }
            // Without these keys the editor subscription and corporate data keep their freshly
            // constructed state.
            if (json.has("editorSubscription")) {
                editorSubscription.fillObjectFromJSON(json.getJSONObject("editorSubscription"));
            }
            if (json.has("corporateData")) {
                corporateData.fillObjectFromJSON(json.getJSONObject("corporateData"));
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    /**
     * A null array, from an absent key, adds nothing.
     */
    private static void addAll(Set<String> set, JSONArray array) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            set.add(array.getString(i));
        }
    }

    private void save() {
        try {
            JSONArray offers = new JSONArray();
            for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
                offers.put(offer.parseToJSON());
            }
            // All fields go into one object, so the file always holds the full state, under the
            // same keys that load reads.
            JSONObject json = new JSONObject()
                    .put("productIds", new JSONArray(purchasedProductIds))
                    .put("itemIds", new JSONArray(purchasedItemIds))
                    .put("corporateContentIds", new JSONArray(corporateContentIds))
                    .put("prices", new JSONObject(prices))
                    .put("subscriptions", offers)
                    .put("editorSubscription", editorSubscription.parseToJSON())
                    .put("corporateData", corporateData.parseToJSON());
            GenericFileUtils.saveEncryptedDataInPrivateStorage(GenericMagDataHolder.getSharedInstance(), SECURE_DATA_FILE_NAME, json.toString());
        } catch (JSONException e) {
            // A failed save is only reported: the rights stay in memory and the previous file is
            // left as it was.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }
}
