package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports errors to the publisher's monitoring service. The call has no callback, so a failing
 * report is dropped and never reports itself.
 */
public class MonitoringManager {

    public enum MonitoringActionType {
        DATA_PARSING_ERROR, BILLING_ERROR
    }

    public static void sendMonitoringMessage(Context context, MonitoringActionType type, String message) {
        if (Utils.isEmptyString(AppParameters.MONITORING_URL)) return;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("type", type.name());
        parameters.put("message", message == null ? "" : message);
        new WebserviceProxy.WebserviceProxyBuilder(context, AppParameters.MONITORING_URL)
                .withParameters(parameters)
                .build()
                .callWebservice();
    }
}
