package com.melvarex.events;

/**
 * The store answered a price query; with new data, the prices in SecureDataHandler are the
 * store's latest (a product it didn't list has none).
 */
public class QueryPriceResultEvent {

    private final boolean newDataAvailable;

    public QueryPriceResultEvent(boolean newDataAvailable) {
        this.newDataAvailable = newDataAvailable;
    }

    public boolean areNewDataAvailable() {
        return newDataAvailable;
    }
}
