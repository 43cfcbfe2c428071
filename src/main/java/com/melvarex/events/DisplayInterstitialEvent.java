package com.melvarex.events;

import com.melvarex.fcframework.model.FCAdType;

/**
 * Posted by FCAdManager when an in-house ad is ready to be shown.
 */
public class DisplayInterstitialEvent {

    private final FCAdType fcAdType;
    private final String adName;

    public DisplayInterstitialEvent(FCAdType fcAdType, String adName) {
        this.fcAdType = fcAdType;
        this.adName = adName;
    }

    public FCAdType getFcAdType() {
        return fcAdType;
    }

    public String getAdName() {
        return adName;
    }
}
