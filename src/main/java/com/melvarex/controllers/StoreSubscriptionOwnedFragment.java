/*
 * Adds a row for each offer of the rubric's store subscriptions that the user holds with a still
 * valid purchase; the base class rebuilds the rows on each price or unlock event.
 */
package com.melvarex.controllers;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.StoreSubscription;

/**
 * The store subscription offers the user holds for a rubric: each with its end date and whether
 * it renews.
 */
public class StoreSubscriptionOwnedFragment extends StoreSubscriptionFragment {

    public static StoreSubscriptionOwnedFragment newInstance(String rubricId) {
        StoreSubscriptionOwnedFragment fragment = new StoreSubscriptionOwnedFragment();
        fragment.setArguments(rubricArguments(rubricId));
        return fragment;
    }

    @Override
    protected void fillRows() {
        for (StoreSubscription storeSubscription : getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                PurchasedSubscriptionOffer purchasedOffer = SecureDataHandler.getSecureDataHandler().getPurchasedSubscriptionOfferByProductId(offer.productId);
                // Offers with no valid purchase add no row, so a user holding none sees an empty
                // list.
                if (purchasedOffer.isSubscriptionStillValid()) {
                    // An auto-renewing purchase uses the renewal text, others the end text; both
                    // get the offer title and the end date.
                    addTextRow(getString(purchasedOffer.isAutoRenewing() ? R.string.store_subscription_renewed_on : R.string.store_subscription_ends_on,
                            offer.title, purchasedOffer.getEndDate()));
                }
            }
        }
    }
}
