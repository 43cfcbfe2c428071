package com.melvarex.billing;

/**
 * How a store product is bought: consumed after each purchase, owned once, or subscribed to.
 */
public enum PurchaseItemType {
    CONSUMABLE, MANAGED, SUBSCRIPTION
}
