/*
 * Lists each visible offer of the rubric's store subscriptions with a price row and a subscribe
 * button. onStart asks the billing manager for details of every offer's product id; when prices or
 * rights change, the base class clears the rows and calls fillRows again, which reads prices and
 * purchases from SecureDataHandler. For each subscription it first finds a still valid purchased
 * offer, then marks that offer as owned and sends a tap on any other offer to an update from the
 * held product instead of a new purchase.
 */
package com.melvarex.controllers;

import android.widget.Button;

import com.melvarex.billing.BillingManager;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The visible offers of the store subscriptions covering a rubric, with their store prices, each
 * with a button to subscribe; a user who holds another offer of the same subscription moves to
 * the new one (a store update).
 */
public class StoreSubscriptionAvailableFragment extends StoreSubscriptionFragment {

    public static StoreSubscriptionAvailableFragment newInstance(String rubricId) {
        StoreSubscriptionAvailableFragment fragment = new StoreSubscriptionAvailableFragment();
        fragment.setArguments(rubricArguments(rubricId));
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ids of all offers, hidden ones included, are queried; with no offers nothing is queried.
        List<String> productIds = new ArrayList<>();
        for (StoreSubscription storeSubscription : getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                productIds.add(offer.productId);
            }
        }
        if (!productIds.isEmpty()) {
            WorkerFragment.getWorkerFragment().getBillingManager().querySubscriptionsDetails(productIds);
        }
    }

    @Override
    protected void fillRows() {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        for (StoreSubscription storeSubscription : getStoreSubscriptions()) {
            // nil means no offer is held; if several offers are still valid, the last one in list
            // order is kept.
            PurchasedSubscriptionOffer heldOffer = PurchasedSubscriptionOffer.nil();
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                PurchasedSubscriptionOffer purchasedOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                if (purchasedOffer.isSubscriptionStillValid()) heldOffer = purchasedOffer;
            }
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                if (!offer.visible) continue;
                // An empty price means details have not arrived: the row shows "..." and the
                // button stays disabled until a price event rebuilds the rows.
                String price = secureDataHandler.getPriceForProductId(offer.productId);
                addTextRow(getString(R.string.store_subscription_offer, offer.title, Utils.isEmptyString(price) ? "..." : price));
                Button button = new Button(requireContext());
                // With a monthly offer held, its button reads owned and is disabled, while a
                // yearly button with a price is enabled and updates from monthly.
                boolean held = offer.productId.equals(heldOffer.getProductId());
                button.setText(held ? R.string.store_subscription_owned : R.string.subscribe);
                button.setEnabled(!held && !Utils.isEmptyString(price));
                // Copied into a final local because heldOffer is reassigned and so cannot be
                // captured by the listener.
                PurchasedSubscriptionOffer formerOffer = heldOffer;
                button.setOnClickListener(v -> {
                    BillingManager billingManager = WorkerFragment.getWorkerFragment().getBillingManager();
                    // No held offer starts a fresh purchase; otherwise the update passes the old
                    // product id and its purchase token.
                    if (formerOffer.isNil()) {
                        billingManager.purchaseSubscription(offer.productId);
                    } else {
                        billingManager.updateSubscription(offer.productId, formerOffer.getProductId(), formerOffer.getPurchaseToken());
                    }
                });
                rowsLayout.addView(button);
            }
        }
    }
}
