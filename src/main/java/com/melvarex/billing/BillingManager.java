/*
 * Wraps the Google Play Billing client for one activity: it connects on demand, turns product
 * detail queries into price items for a listener, reports owned purchases, and runs purchase flows
 * for in-app items and subscriptions. A flow starts by resetting activeBillingItem and launching
 * the Play purchase screen. It resumes in onPurchasesUpdated, which sends the matching purchase to
 * a verification web service and then consumes or acknowledges it before notifying the purchase
 * callback. Bought but unacknowledged purchases are collected in fallbackItemsInventory, while
 * non-subscription purchases in progress are also kept in storedBillingItemList, which is written
 * encrypted to a private file and reloaded after each successful connection. Most operations are
 * queued through startServiceConnectionIfNeeded so they run only once the client is connected, and
 * the inventory, price and purchase listeners are held through weak references.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the activity passed to the constructor, so getBaseContext() is that activity and can be
 * cast back to Activity when launching a billing flow; as the client's PurchasesUpdatedListener it
 * receives the outcome of every flow started here.
 */
public class BillingManager extends ContextWrapper implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Client API for communication with the Google Play Billing API
     */
    private BillingClient billingClient;
    /**
     * Created once per manager; it keeps the restore callback and builds the purchase history
     * query that queryPurchaseHistory runs after connecting.
     */
    private final PurchaseRestoreHelper purchaseRestoreHelper;
    /**
     * Held weakly, so the caller must keep its own strong reference to the listener; once the
     * referent is collected each notify site sees get() return null and the event is dropped.
     */
    private WeakReference<BillingInventoryCallback> billingInventoryCallbackWeakReference;
    private WeakReference<QueryDetailsCallback> queryPricesCallbackWeakReference;
    private WeakReference<BillingPurchaseCallback> billingCallbackWeakReference;

    /**
     * The single item describing the purchase flow in progress; purchaseItem, purchaseSubscription
     * and updateSubscription reset and refill it, and onPurchasesUpdated matches incoming
     * purchases against its product id, so starting a second flow before the first finishes
     * replaces the first one's data.
     */
    private final BillingItem activeBillingItem;
    /**
     * Non-subscription items whose purchase has completed but is not yet consumed or acknowledged;
     * it is saved to PURCHASES_DUMP_FILE_NAME on each change and reloaded on connection, so a
     * later inventory query can recover the item id and type of an unfinished purchase.
     */
    private final List<BillingItem> storedBillingItemList;
    /**
     * Name of the encrypted file in private storage that holds storedBillingItemList as a JSON
     * array.
     */
    private final static String PURCHASES_DUMP_FILE_NAME = "purchases_data_dump";
    /**
     * This list is used for fallback only. In case that the purchases have been updated while we
     * were outside the app's scope we need a way to get the item id in order to verify if the
     * purchase is valid.
     */
    private final List<BillingItem> fallbackItemsInventory;
    /** The verification callbacks, kept here because WebserviceProxy holds them only weakly. */
    private final List<WebserviceProxy.WebserviceProxyCallback> verificationCallbacks = new ArrayList<>();

    /**
     * Builds the billing client but does not connect; the first call to startBillingSetup or any
     * query, purchase or history method starts the connection.
     */
    public BillingManager(Activity activity) {
        super(activity);
        // Pending purchases are enabled, but every handler below skips a purchase whose state is
        // not PURCHASED, so pending ones produce no callback.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        purchaseRestoreHelper = new PurchaseRestoreHelper(activity);
        // Weak references with a null referent let every notify site call get() without a null
        // check on the field itself.
        billingInventoryCallbackWeakReference = new WeakReference<>(null);
        queryPricesCallbackWeakReference = new WeakReference<>(null);
        billingCallbackWeakReference = new WeakReference<>(null);
        activeBillingItem = BillingItem.create();
        storedBillingItemList = new ArrayList<>();
        fallbackItemsInventory = new ArrayList<>();
    }

    /**
     * Replaces the previous listener; only the newest one is notified.
     */
    public void setBillingInventoryCallback(BillingInventoryCallback callback) {
        billingInventoryCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setQueryPricesCallback(QueryDetailsCallback callback) {
        queryPricesCallbackWeakReference = new WeakReference<>(callback);
    }

    public void setBillingCallback(BillingPurchaseCallback callback) {
        billingCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * The restore listener is passed straight to the helper, which reports results of
     * queryPurchaseHistory.
     */
    public void setRestorePurchaseCallback(RestorePurchaseCallback callback) {
        purchaseRestoreHelper.setRestorePurchaseCallback(callback);
    }

    /**
     * Connects with no follow-up action; a successful setup still reloads storedBillingItemList
     * from the file.
     */
    public void startBillingSetup() {
        startServiceConnectionIfNeeded(null);
    }

    /**
     * Check to see if the BillingManager is disconnected or currently connecting.
     *
     * @return Whether or not the {@link BillingClient#isReady} is ready for operations.
     */
    public boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }


    /**
     * Runs executeOnSuccess immediately on the calling thread when the client is already ready,
     * otherwise only after setup reports OK. On a setup error or a disconnect the action is
     * dropped and nothing retries it; the next call that finds the client not ready starts a new
     * connection. The stored list file read begun on success completes on its own schedule,
     * independent of executeOnSuccess.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getBaseContext()).enablePendingPurchases().setListener(this).build();
        }
        if (!billingClient.isReady()) {
            // Each call while not ready starts its own connection attempt with its own listener,
            // so each attempt that succeeds runs its own action.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        loadStoredBillingItemList();
                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        Log.d(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected()");
                }
            });
        } else if (executeOnSuccess != null) {
            executeOnSuccess.run();
        }
    }

    /**
     * Get details for a number of available In-App items
     */
    public void queryInAppItemsDetails(List<String> skuList) {
        // The literals "inapp" and "subs" are the library's product type values; the mapping in
        // queryProductDetailsAsync compares against ProductType.SUBS, so only "subs" takes the
        // subscription branch.
        queryProductDetailsAsync("inapp", skuList);
    }

    /**
     * Get details for a number of available Subscription offers
     */
    public void querySubscriptionsDetails(List<String> skuList) {
        queryProductDetailsAsync("subs", skuList);
    }

    /**
     * @param itemType The type of product to check.
     */
    private void queryProductDetailsAsync(final String itemType, final List<String> productIdList) {
        startServiceConnectionIfNeeded(() -> {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : productIdList) {
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(itemType)
                        .build();
                productList.add(product);
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            ProductDetailsResponseListener productDetailsResponseListener = (billingResult, productDetailsList) -> {
                List<AvailableForPurchaseItem> availableForPurchaseItemList = new ArrayList<>();
                for (ProductDetails productDetails : productDetailsList) {
                    AvailableForPurchaseItem item;
                    if (itemType.equals(BillingClient.ProductType.SUBS)) {
                        String offerPrice = "";
                        // offerPrice comes from the base plan, the offer with a null offer id,
                        // using its first pricing phase. trialPeriod comes from any offer phase
                        // priced at zero micros, and if several offers have one the last seen
                        // wins. Example: base plan [$4.99 P1M] and an offer [free P1W, $4.99 P1M]
                        // give offerPrice "$4.99" and trialPeriod "P1W". Both stay "" when no such
                        // phase exists.
                        String trialPeriod = "";
                        // Base plan price and free trial period of the offers
                        for (ProductDetails.SubscriptionOfferDetails details : productDetails.getSubscriptionOfferDetails()) {
                            if (details.getOfferId() == null) {
                                // Base plan
                                offerPrice = details.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            } else {
                                // Offer id
                                for (ProductDetails.PricingPhase pricingPhase
                                        : details.getPricingPhases().getPricingPhaseList()) {
                                    if (pricingPhase.getPriceAmountMicros() == 0) {
                                        trialPeriod = pricingPhase.getBillingPeriod();
                                    }
                                }
                            }
                        }
                        item = new AvailableForPurchaseItem(productDetails.getProductId(), offerPrice, productDetails.getProductType(), trialPeriod);
                    } else {
                        // requireNonNull throws a NullPointerException if an in-app product has no
                        // one-time offer details, which aborts the whole mapping for this
                        // response.
                        item = new AvailableForPurchaseItem(productDetails.getProductId(),
                                Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).getFormattedPrice(),
                                productDetails.getProductType());
                    }
                    availableForPurchaseItemList.add(item);
                }
                // The listener receives the list even when it is empty.
                if (queryPricesCallbackWeakReference.get() != null) {
                    queryPricesCallbackWeakReference.get().onQueryProductIdDetailsResponse(availableForPurchaseItemList);
                }
            };
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
        });
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the UI.
     */
    public void queryManagedPurchasesFromCache() {
        if (!fallbackItemsInventory.isEmpty()) {
            fallbackItemsInventory.clear();
        }

        final QueryPurchasesParams inFoodAppParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        startServiceConnectionIfNeeded(() -> {
            billingClient.queryPurchasesAsync(inFoodAppParams, (billingResult, list) -> onQueryManagedPurchasesFinished(list));
        });

    }

    /**
     * Only PURCHASED purchases count and only their first product id is used. Acknowledged ones go
     * into the list reported to the inventory listener. Unacknowledged ones go to
     * fallbackItemsInventory, reusing any stored item with the same product id so its saved item
     * id and type survive, or else a bare item with just the product id and purchase, whose type
     * stays null until continueBillingIfPossible fills it. Example: A acknowledged and B
     * unacknowledged with a stored entry give callback ["A"] and fallback [stored B with
     * purchase].
     */
    private void onQueryManagedPurchasesFinished(List<Purchase> purchaseList) {
        final List<String> productIdList = new ArrayList<>();
        for (final Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            final List<String> purchaseProducts = purchase.getProducts();
            if (!purchase.isAcknowledged()) {
                boolean needsToBeAdded = true;
                // The loop does not stop at the first match, so every stored item with this
                // product id is given the purchase and added.
                for (BillingItem purchasedItem : storedBillingItemList) {
                    if (TextUtils.equals(purchasedItem.getProductId(), purchaseProducts.get(0))) {
                        purchasedItem.setPurchase(purchase);
                        fallbackItemsInventory.add(purchasedItem);
                        needsToBeAdded = false;
                    }
                }
                if (needsToBeAdded) {
                    // Since we can not know the itemId we should create the object without itemId.
                    // We should call verify and then consume or acknowledge for this purchase.
                    final BillingItem billingItem = BillingItem.create()
                            .setProductId(purchaseProducts.get(0))
                            .setPurchase(purchase);
                    fallbackItemsInventory.add(billingItem);
                }
            } else {
                productIdList.add(purchase.getProducts().get(0));
            }
        }
        // Only acknowledged product ids are reported; unfinished purchases stay in
        // fallbackItemsInventory until a purchase flow for the same item resumes them.
        if (billingInventoryCallbackWeakReference.get() != null) {
            billingInventoryCallbackWeakReference.get().onQueryInventoryForManagedItemsFinished(productIdList);
        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the UI.
     */
    public void querySubPurchasesFromCache() {
        startServiceConnectionIfNeeded(() -> {
            if (!areSubscriptionsSupported()) {
                return;
            }

            final QueryPurchasesParams SubFoodAppParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();

            billingClient.queryPurchasesAsync(SubFoodAppParams, (billingResult, list) -> onQuerySubsPurchasesFinished(list));

        });
    }

    /**
     * Same filtering as the in-app handler, but each unacknowledged subscription becomes a new
     * SUBSCRIPTION item with no stored-list lookup, and fallbackItemsInventory is not cleared
     * first.
     */
    private void onQuerySubsPurchasesFinished(List<Purchase> purchaseList) {
        //Get remote inventory
        final List<String> productIdList = new ArrayList<>();
        for (final Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            final List<String> purchaseProducts = purchase.getProducts();
            if (!purchase.isAcknowledged()) {
                final BillingItem billingItem = BillingItem.create()
                        .setProductId(purchaseProducts.get(0))
                        .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION)
                        .setPurchase(purchase);
                fallbackItemsInventory.add(billingItem);
            } else {
                productIdList.add(purchase.getProducts().get(0));
            }
        }
        if (billingInventoryCallbackWeakReference.get() != null) {
            billingInventoryCallbackWeakReference.get().onQueryInventoryForSubscriptionsFinished(productIdList);
        }
    }


    /**
     * Start a purchase flow
     */
    public void purchaseItem(String contentId, String productId, PurchaseItemType itemType) {

        activeBillingItem.reset()
                .setItemId(contentId)
                .setProductId(productId)
                .setPurchaseItemType(itemType);

        initiatePurchaseFlowFor(BillingClient.ProductType.INAPP);
    }

    /**
     * Checks if subscriptions are supported for current client
     *
     * @return false if subscriptions are not supported.
     */
    private boolean areSubscriptionsSupported() {
        com.android.billingclient.api.BillingResult billingResult = billingClient
                .isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Start a purchase flow
     */
    public void purchaseSubscription(String productId) {

        final boolean areSubscriptionSupported = areSubscriptionsSupported();
        if (!areSubscriptionSupported) {
            return;
        }

        activeBillingItem.reset()
                .setProductId(productId)
                .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);
        initiatePurchaseFlowFor(BillingClient.ProductType.SUBS);
    }

    /**
     * Start a subscription update purchase flow
     */
    public void updateSubscription(String newProductId,
                                   String formerProductId,
                                   String formerPurchaseToken) {

        final boolean areSubscriptionSupported = areSubscriptionsSupported();
        if (!areSubscriptionSupported) {
            return;
        }

        activeBillingItem.reset()
                .setProductId(newProductId)
                .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);

        if (!Utils.isEmptyString(formerProductId) && !Utils.isEmptyString(formerPurchaseToken)) {
            activeBillingItem.setFormerProductData(formerProductId, formerPurchaseToken);
        }
        initiatePurchaseFlowFor(BillingClient.ProductType.SUBS);
    }

    /**
     * @param billingType in-app or subscription.
     */
    private void initiatePurchaseFlowFor(final String billingType) {
        startServiceConnectionIfNeeded(() -> {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(activeBillingItem.getProductId())
                            .setProductType(billingType)
                            .build()
            );

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();


            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                if (productDetailsList.isEmpty()) {
                    return;
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                ProductDetails details = productDetailsList.get(0);

                // Only the first returned ProductDetails is used, since the query names a single
                // product id.
                final BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details);

                if (billingType == BillingClient.ProductType.SUBS) {
                    // The first offer is always the one purchased
                    String selectedOfferToken = details.getSubscriptionOfferDetails().get(0)
                            .getOfferToken();
                    builder.setOfferToken(selectedOfferToken);
                }

                productDetailsParamsList.add(builder.build());

                final BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);

                // No replacement mode is set here; only the old purchase token is passed.
                if (!Utils.isEmptyString(activeBillingItem.getFormerPurchaseToken())) {
                    BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(activeBillingItem.getFormerPurchaseToken())
                                    .build();
                    billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                }

                // The cast holds because the constructor passes its Activity to super; the outcome
                // of the flow arrives later in onPurchasesUpdated.
                final BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

                // Launch the billing flow
                billingClient.launchBillingFlow((Activity) getBaseContext(), billingFlowParams);
            });
        });
    }

    /**
     * On OK, the first purchase whose first product id equals the active one is handled. If not
     * yet PURCHASED it returns with no callback; otherwise it is stored and sent for verification,
     * and purchases for other products are ignored. On ITEM_ALREADY_OWNED it tries to resume an
     * unfinished purchase from fallbackItemsInventory. Consumables stop there, others report the
     * failure only when nothing was resumed. Other response codes produce no callback here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {

                final List<String> purchaseProducts = purchase.getProducts();
                if (TextUtils.equals(activeBillingItem.getProductId(), purchaseProducts.get(0))) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        return;
                    }

                    activeBillingItem.setPurchase(purchase);
                    addPurchaseToList();
                    requestTransactionVerification(activeBillingItem);
                    return;
                }
            }
        } else if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // shouldAbort is true when a matching unfinished purchase was found and its
            // verification restarted, in which case no failure is reported.
            final boolean shouldAbort = continueBillingIfPossible();
            if (activeBillingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE) {
                return;
            }

            if (!shouldAbort && billingCallbackWeakReference.get() != null) {
                billingCallbackWeakReference.get().onPurchaseFailure(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
        }
    }

    /**
     * Copies the active item through its JSON form so that later resets of activeBillingItem leave
     * the copy unchanged, then sets the purchase on the copy separately. Every copy goes to
     * fallbackItemsInventory, but only non-subscriptions go to storedBillingItemList and the file;
     * both contains checks rely on BillingItem equality.
     */
    private void addPurchaseToList() {
        final BillingItem billingItem = BillingItem.create();
        billingItem.fillObjectFromJSON(activeBillingItem.parseToJSON());
        billingItem.setPurchase(activeBillingItem.getPurchase());

        if (!fallbackItemsInventory.contains(billingItem)) {
            fallbackItemsInventory.add(billingItem);
        }

        if (activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
            return;
        }

        if (!storedBillingItemList.contains(billingItem)) {
            storedBillingItemList.add(billingItem);
            savePurchasedItemsToLocalStorage();
        }
    }

    /**
     * Walks fallbackItemsInventory and returns true after starting verification for the first
     * match, or false if none matches. Bare entries with a null type and the active product id
     * first take the active item's type and item id. Subscriptions match on product id, other
     * types on item id. Example: active MANAGED item "c7"/"p1" and a bare entry for "p1" becomes
     * MANAGED "c7", matches, and is verified.
     */
    private boolean continueBillingIfPossible() {
        boolean restoreInProgress = false;
        for (BillingItem billingItem : fallbackItemsInventory) {
            if (billingItem.getPurchaseItemType() == null &&
                    TextUtils.equals(billingItem.getProductId(), activeBillingItem.getProductId())) {
                billingItem.setPurchaseItemType(activeBillingItem.getPurchaseItemType())
                        .setItemId(activeBillingItem.getItemId());
            }

            boolean match = activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION &&
                    TextUtils.equals(activeBillingItem.getProductId(), billingItem.getProductId());

            if (activeBillingItem.getPurchaseItemType() != PurchaseItemType.SUBSCRIPTION) {
                match = TextUtils.equals(activeBillingItem.getItemId(), billingItem.getItemId());
            }

            if (!match) {
                continue;
            }

            requestTransactionVerification(billingItem);
            restoreInProgress = true;
            break;
        }
        return restoreInProgress;
    }

    /**
     * Notifies the purchase listener that verification started, then routes by type: subscriptions
     * go to the date request and everything else, including a null type, to purchase verification,
     * whose success handler only acts on CONSUMABLE or MANAGED.
     */
    private void requestTransactionVerification(final BillingItem billingItem) {
        if (billingCallbackWeakReference.get() != null) {
            billingCallbackWeakReference.get().onVerificationStarted();
        }

        if (billingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION) {
            requestDatesForSubscription(billingItem);
        } else {
            requestPurchaseVerification(billingItem);
        }
    }

    /**
     * Requires billingItem to hold a purchase, since its order id, token and first product id are
     * read without a null check; the item id goes out as contentId.
     */
    private void requestPurchaseVerification(BillingItem billingItem) {
        Map<String, String> parametersSet = new HashMap<>();
        parametersSet.put("orderId", billingItem.getPurchase().getOrderId());
        parametersSet.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        parametersSet.put("productId", billingItem.getPurchase().getProducts().get(0));
        parametersSet.put("productType", String.valueOf(1)); // inapp
        parametersSet.put("contentId", billingItem.getItemId());

        // The result passed in is not read; reaching onJSONObjectReturned is what moves the item
        // on to consume or acknowledge.
        WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
                if (billingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE) {
                    consumeAsync(billingItem, () -> {
                        if (billingCallbackWeakReference.get() != null) {
                            billingCallbackWeakReference.get().onConsumptionFinished(billingItem.getItemId());
                        }
                    });
                } else if (billingItem.getPurchaseItemType() == PurchaseItemType.MANAGED) {
                    acknowledgePurchase(billingItem, () -> {
                        if (billingCallbackWeakReference.get() != null && !TextUtils.isEmpty(billingItem.getProductId())) {
                            billingCallbackWeakReference.get().onItemPurchaseSuccess(billingItem.getItemId(), billingItem.getProductId());
                        }
                    });
                }
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult result) {
                // A service error removes the item from both lists and saves the file, so it will
                // not be resumed from local data; a network error keeps it, so a later
                // ITEM_ALREADY_OWNED or inventory query can retry it. The codes 1 and 11 are the
                // same ones reportRequestFailed chooses, 11 when the network is unreachable.
                removeBillingItemFromList(billingItem);

                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult result) {
                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }

            // A blocked request sends no callback and leaves the item in both lists.
            @Override
            public void onRequestBlocked() {
            }

            /**
             * Consume the last purchase.
             */
            void consumeAsync(BillingItem billingItem, Runnable onSuccessRunnable) {
                final Runnable runnable = () -> {
                    // Nothing to consume without a purchase
                    if (billingItem.getPurchase() == null) {
                        return;
                    }

                    final String purchaseToken = billingItem.getPurchase().getPurchaseToken();
                    final ConsumeParams.Builder params = ConsumeParams.newBuilder();
                    params.setPurchaseToken(purchaseToken);
                    billingClient.consumeAsync(params.build(), (billingResult, purchaseToken1) -> {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            removeBillingItemFromList(billingItem);
                            onSuccessRunnable.run();
                        } else {
                            reportRequestFailed();
                        }
                    });
                };

                startServiceConnectionIfNeeded(runnable);
            }
        };

        WebserviceProxy.WebserviceProxyBuilder webserviceProxyBuilder = new WebserviceProxy.
                WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL);
        webserviceProxyBuilder.withParameters(parametersSet);
        webserviceProxyBuilder.responseCallback(webserviceProxyCallback);
        verificationCallbacks.add(webserviceProxyCallback);
        WebserviceProxy webserviceProxy = webserviceProxyBuilder.build();
        webserviceProxy.callWebservice();
    }

    /**
     * Removes the first equal entry from each list, matched through indexOf and BillingItem
     * equality, then saves storedBillingItemList even when nothing was removed.
     */
    private void removeBillingItemFromList(BillingItem billingItem) {
        int index = fallbackItemsInventory.indexOf(billingItem);
        if (index >= 0) {
            fallbackItemsInventory.remove(index);
        }

        index = storedBillingItemList.indexOf(billingItem);
        if (index >= 0) {
            storedBillingItemList.remove(index);
        }

        savePurchasedItemsToLocalStorage();
    }

    /**
     * Like requestPurchaseVerification but sends productType "2" and no contentId, and it also
     * requires the item to hold a purchase. On success it acknowledges first and only then builds
     * the PurchasedSubscriptionOffer from the response fields, where optString gives "" and
     * optBoolean gives false for a missing key.
     */
    public void requestDatesForSubscription(BillingItem billingItem) {
        Map<String, String> parametersSet = new HashMap<>();
        parametersSet.put("orderId", billingItem.getPurchase().getOrderId());
        parametersSet.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        parametersSet.put("productId", billingItem.getPurchase().getProducts().get(0));
        parametersSet.put("productType", String.valueOf(2)); // subs

        WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
                acknowledgePurchase(billingItem, () -> {
                    // The product id comes from the purchase itself, not from billingItem, and the
                    // former product id is added only for an item that carries one.
                    final PurchasedSubscriptionOffer.Builder builder = new PurchasedSubscriptionOffer.Builder(billingItem.getPurchase().getProducts().get(0));
                    if (!Utils.isEmptyString(billingItem.getFormerProductId())) {
                        builder.withFormerProductId(billingItem.getFormerProductId());
                    }
                    builder.withPurchaseToken(result.responseJsonObject.optString("purchaseToken"));
                    builder.withStartDate(result.responseJsonObject.optString("startDate"));
                    builder.withEndDate(result.responseJsonObject.optString("endDate"));
                    builder.isAutoRenewing(result.responseJsonObject.optBoolean("autoRenewing"));
                    PurchasedSubscriptionOffer purchasedSubscription = builder.build();

                    if (billingCallbackWeakReference.get() != null) {
                        billingCallbackWeakReference.get().onSubscribedForAPeriod(purchasedSubscription);
                    }
                });
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult result) {
                removeBillingItemFromList(billingItem);

                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult result) {
                if (billingCallbackWeakReference.get() != null) {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }

            @Override
            public void onRequestBlocked() {
            }
        };

        WebserviceProxy.WebserviceProxyBuilder webserviceProxyBuilder = new WebserviceProxy.
                WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL);
        webserviceProxyBuilder.withParameters(parametersSet);
        webserviceProxyBuilder.responseCallback(webserviceProxyCallback);
        verificationCallbacks.add(webserviceProxyCallback);
        final WebserviceProxy webserviceProxy = webserviceProxyBuilder.build();
        webserviceProxy.callWebservice();
    }

    /**
     * Acknowledge a verified purchase, then remove it from the local lists and run the success action.
     * Already acknowledged purchases skip the acknowledge request.
     */
    private void acknowledgePurchase(BillingItem billingItem, Runnable onSuccessRunnable) {
        final Purchase purchase = billingItem.getPurchase();
        // Without a purchase it returns without running the success action or reporting a failure.
        if (purchase == null) {
            return;
        }

        // An already acknowledged purchase is cleaned up and reported as a success without another
        // request.
        if (purchase.isAcknowledged()) {
            removeBillingItemFromList(billingItem);
            onSuccessRunnable.run();
            return;
        }

        final AcknowledgePurchaseParams.Builder acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
        acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
        final AcknowledgePurchaseParams acknowledgePurchaseParams1 = acknowledgePurchaseParams.build();
        // A non-OK acknowledge reports a failure and leaves the item in both lists so it can be
        // resumed later.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams1, billingResult -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                removeBillingItemFromList(billingItem);
                onSuccessRunnable.run();
            } else {
                reportRequestFailed();
            }
        });
    }

    /**
     * Maps a failed consume or acknowledge to 11 when the network is unreachable and 1 otherwise,
     * the same codes the web service error callbacks send.
     */
    private void reportRequestFailed() {
        int errorCode;
        if (!Utils.isNetworkReachable(getBaseContext())) {
            errorCode = 11;
        } else {
            errorCode = 1;
        }

        if (billingCallbackWeakReference.get() != null) {
            billingCallbackWeakReference.get().onPurchaseFailure(errorCode);
        }
    }

    /**
     * Query Purchase History through the restore helper once the billing service is connected.
     */

    public void queryPurchaseHistory() {
        final Runnable queryToExecute = purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient);
        startServiceConnectionIfNeeded(queryToExecute);
    }

    /**
     * Saves the stored billing items, encrypted, in a private file
     */

    private void savePurchasedItemsToLocalStorage() {
        final String billingItemListToJSON = convertStoredBillingItemListToJSON().toString();

        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(),
                PURCHASES_DUMP_FILE_NAME,
                billingItemListToJSON,
                null);
    }

    /**
     * Items that report isNil() are left out of the saved array.
     */
    private JSONArray convertStoredBillingItemListToJSON() {
        JSONArray jsonArray = new JSONArray();

        for (BillingItem item : storedBillingItemList) {
            if (!item.isNil()) {
                jsonArray.put(item.parseToJSON());
            }
        }

        return jsonArray;
    }

    /**
     * The list is cleared inside the read callback before parsing, so empty output leaves it empty
     * and a JSON error leaves it empty with the exception reported to analytics.
     */
    private void loadStoredBillingItemList() {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(),
                PURCHASES_DUMP_FILE_NAME,
                output -> {
                    if (!storedBillingItemList.isEmpty()) {
                        storedBillingItemList.clear();
                    }

                    if (Utils.isEmptyString(output)) {
                        return;
                    }

                    try {
                        final JSONArray billingItemsJSONArray = new JSONArray(output);
                        final List<BillingItem> billingItemList = fillStoredBillingItemListFromJSON(billingItemsJSONArray);

                        storedBillingItemList.addAll(billingItemList);
                    } catch (JSONException e) {
                        AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                    }
                }
        );
    }

    /**
     * Stops at the first element that is not a JSON object and returns the items parsed before it.
     * Example: a three-element array whose second element is a string yields a list holding only
     * the first item.
     */
    private List<BillingItem> fillStoredBillingItemListFromJSON(JSONArray billingItemsJSONArray) {
        List<BillingItem> billingItemList = new ArrayList<>();
        try {
            for (int i = 0; i < billingItemsJSONArray.length(); ++i) {
                final JSONObject jsonObject = billingItemsJSONArray.getJSONObject(i);
                final BillingItem billingItem = BillingItem.create();
                billingItem.fillObjectFromJSON(jsonObject);

                billingItemList.add(billingItem);
            }
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        return billingItemList;
    }

    /**
     * Clean resources. Call when this object is no longer needed.
     */
    public void destroy() {
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

}
