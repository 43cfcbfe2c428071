package com.melvarex.utils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticTag;

/**
 * The older statistics (Flurry, Xiti) of the about and applications screens. No such service is part
 * of the app: the tags are logged, when the user allows analytics.
 */
public class StatisticManager {

    private static final StatisticManager instance = new StatisticManager();

    public static StatisticManager getStatisticManagerSingleton() {
        return instance;
    }

    public void sendTag(StatisticTag statisticTag) {
        if (AppParameters.ANALYTICS_GATHERING_ACTIVATED) Log.i("StatisticManager", "tag " + statisticTag);
    }
}
