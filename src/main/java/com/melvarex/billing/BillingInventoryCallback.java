package com.melvarex.billing;

import java.util.List;

/**
 * The products the store says the user owns (acknowledged purchases only).
 */
public interface BillingInventoryCallback {

    void onQueryInventoryForManagedItemsFinished(List<String> productIds);

    void onQueryInventoryForSubscriptionsFinished(List<String> productIds);
}
