package com.melvarex.billing;

import java.util.List;

public interface BillingInventoryCallback {
    void onQueryInventoryForManagedItemsFinished(List<String> productIds);

    void onQueryInventoryForSubscriptionsFinished(List<String> productIds);
}
