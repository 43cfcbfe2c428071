package com.melvarex.billing;

import java.util.List;

/**
 * The store's details of the products asked for; the list may be empty.
 */
public interface QueryDetailsCallback {

    void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableForPurchaseItems);
}
