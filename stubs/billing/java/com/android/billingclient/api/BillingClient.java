// Stand-in for the store's billing library, written from the app's calls: the client, with the store it talks to.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store sells nothing: a purchase flow ends USER_CANCELED and no purchase is owned. Product details come from
 * the product list (system property melvarex.products, else stubs/server/data/products.json). Only a test can
 * make flows pay, by setting a Checkout of its own; the purchases so made are all this store knows of, for this process.
 * Every answer to a listener comes later on the main looper, as from a store.
 */
public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    /** What a paying store does: sells the product of the flow. Only tests set one; none means unpaid. */
    interface Checkout {
        Purchase sell(ProductDetails productDetails);
    }

    private static Checkout checkout;
    private static final List<Purchase> sold = new ArrayList<>();
    /** Tokens no longer owned: consumed, or replaced by a subscription update. They stay in the history. */
    private static final Set<String> gone = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Sets how flows pay (null: they end cancelled) and forgets the purchases made so far. */
    static void setCheckout(Checkout newCheckout) {
        checkout = newCheckout;
        sold.clear();
        gone.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /** This store has no pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(true);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        boolean read = true;
        try {
            String path = System.getProperty("melvarex.products", "stubs/server/data/products.json");
            JSONArray entries = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; ready && i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                for (QueryProductDetailsParams.Product product : params.productList) {
                    if (product.productId.equals(entry.getString("productId"))
                            && product.productType.equals(entry.getString("type"))) {
                        found.add(new ProductDetails(entry));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            read = false;
            found.clear();
        }
        BillingResult billingResult = result(read);
        mainHandler.post(() -> listener.onProductDetailsResponse(billingResult, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : sold) {
            if (ready && purchase.productType.equals(params.productType) && !gone.contains(purchase.getPurchaseToken())) {
                owned.add(purchase);
            }
        }
        BillingResult billingResult = result(true);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(billingResult, owned));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : sold) {
            if (ready && purchase.productType.equals(params.productType)) {
                records.add(new PurchaseHistoryRecord(purchase.getProducts(), purchase.getPurchaseToken()));
            }
        }
        BillingResult billingResult = result(true);
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(billingResult, records));
    }

    /**
     * Sells the first product of the flow, if a test made flows pay and the product is not owned already.
     * The outcome goes to the client's PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(true);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        String productId = details.getProductId();
        int responseCode = BillingResponseCode.USER_CANCELED;
        List<Purchase> purchases = null;
        for (Purchase purchase : sold) {
            if (purchase.getProducts().contains(productId) && !gone.contains(purchase.getPurchaseToken())) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        if (checkout != null && responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase purchase = checkout.sell(details);
            sold.add(purchase);
            if (params.subscriptionUpdateParams != null) {
                gone.add(params.subscriptionUpdateParams.oldPurchaseToken);
            }
            responseCode = BillingResponseCode.OK;
            purchases = Collections.singletonList(purchase);
        }
        BillingResult billingResult = new BillingResult(responseCode);
        List<Purchase> updated = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, updated));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int index = indexOfOwned(params.purchaseToken);
        if (index >= 0) {
            sold.set(index, sold.get(index).acknowledged());
        }
        BillingResult billingResult = result(index >= 0);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int index = indexOfOwned(params.purchaseToken);
        if (index >= 0) {
            gone.add(params.purchaseToken);
        }
        BillingResult billingResult = result(index >= 0);
        mainHandler.post(() -> listener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    private int indexOfOwned(String purchaseToken) {
        for (int i = 0; ready && i < sold.size(); i++) {
            if (sold.get(i).getPurchaseToken().equals(purchaseToken) && !gone.contains(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    /** SERVICE_UNAVAILABLE while not connected, else OK when done, ERROR when not. */
    private BillingResult result(boolean done) {
        return new BillingResult(!ready ? BillingResponseCode.SERVICE_UNAVAILABLE
                : done ? BillingResponseCode.OK : BillingResponseCode.ERROR);
    }
}
