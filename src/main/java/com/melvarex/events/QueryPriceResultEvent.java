package com.melvarex.events;

/**
 * Posted when the store answers a price query; with no new data, the store had no price.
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
