/*
 * Sends an authenticated, form-encoded POST through a shared Volley queue and reports the outcome
 * to a weakly held callback. A caller configures WebserviceProxyBuilder, calls build(), then
 * callWebservice(), which first checks up to two throttle gates against the time of the last
 * successful call, kept in shared preferences under a key derived from the service file name. A
 * success response updates that time and, if requested, is stored encrypted in internal storage on
 * a background task before the callback is notified on the main looper. getCachedData reads that
 * stored copy back, and cancelWebserviceCall cancels pending requests by their URL tag.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.os.HandlerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service call encapsulation
 *
 */

public class WebserviceProxy extends ContextWrapper {

    /**
     * Values for WebserviceResult.errorCode set by the error listener. Only DEFAULT_ERROR_CODE
     * goes to onServiceError with a monitoring message; NETWORK_ERROR and SYSTEM_ERROR go to
     * onNetworkError.
     */
    public static final int NETWORK_ERROR = -11;
    public static final int SYSTEM_ERROR = -1;
    public static final int DEFAULT_ERROR_CODE = 99;

    //Members
    private final String urlString;
    private final boolean minimumDelayBetweenCallsApplied;
    private final boolean fromPullToRefresh;
    /**
     * When true, a success response is written under getServiceFileName(), the same file
     * getCachedData reads.
     */
    private final boolean responseSavedInInternalStorage;
    /**
     * Never null after construction. A map given to the builder is kept by reference, so getBody's
     * additions also appear in the caller's map.
     */
    private final Map<String, String> parameters;
    /**
     * Every listener re-reads this reference and drops the result silently once it has been
     * cleared, so the caller must keep its own strong reference to the callback.
     */
    private final WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
    private final int taskCode;
    private final SharedPreferences systemPrefs;
    /**
     * Computed once from the parameters present at construction. A URL whose last path segment is
     * issues.json gives issues.json_last_call, so every proxy for that file name shares one
     * throttle timestamp.
     */
    private final String lastCallTimePrefName;

    private WebserviceProxy(WebserviceProxyBuilder builder) {
        // The builder already holds the application context, so this wrapper never keeps an
        // Activity alive.
        super(builder.context);

        this.urlString = builder.urlString;
        this.minimumDelayBetweenCallsApplied = builder.minimumDelayBetweenCallsApplied;
        this.fromPullToRefresh = builder.fromPullToRefresh;
        this.responseSavedInInternalStorage = builder.responseSavedToInternalStorage;
        if (builder.parameters == null) {
            this.parameters = new HashMap<>();
        } else {
            this.parameters = builder.parameters;
        }
        this.webserviceProxyCallbackWeakReference = builder.webserviceProxyCallbackWeakReference;
        this.taskCode = builder.taskCode;
        this.systemPrefs = getApplicationContext().getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE);
        this.lastCallTimePrefName = String.format("%s_last_call", getServiceFileName());
    }

    /**
     * Mutable result shared by all callback methods. errorCode stays 0 on the response path,
     * responseJsonObject stays null on the error path, and dataRefreshed is set only when the
     * response is saved.
     */
    public static final class WebserviceResult {

        public JSONObject responseJsonObject;

        public boolean dataRefreshed;

        public int errorCode;

        /**
         * Copied from the builder (default -1) so one callback can tell several concurrent calls
         * apart.
         */
        public int taskCode;
    }

    public static class WebserviceProxyBuilder {
        private final Context context;
        private final String urlString;
        private Map<String, String> parameters;
        private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
        private boolean minimumDelayBetweenCallsApplied;
        private boolean fromPullToRefresh;
        private boolean responseSavedToInternalStorage;
        private int taskCode = -1;

        public WebserviceProxyBuilder(Context context, String urlString) {
            this.context = context.getApplicationContext();
            this.urlString = urlString;
            // Starts as an empty reference, so get() returns null instead of failing when no
            // callback was set.
            this.webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxyCallback>(null);
        }

        public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public WebserviceProxyBuilder saveToInternalStorage() {
            this.responseSavedToInternalStorage = true;
            return this;
        }

        /**
         * Enables the gate based on AppParameters.REFRESH_DATA_FREQ_IN_SECONDS.
         */
        public WebserviceProxyBuilder applyDelayBetweenCalls(boolean minimumDelayBetweenCallsApplied) {
            this.minimumDelayBetweenCallsApplied = minimumDelayBetweenCallsApplied;
            return this;
        }

        /**
         * Enables the gate based on AppParameters.PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS, which
         * callWebservice checks first.
         */
        public WebserviceProxyBuilder fromPullToRefresh(boolean fromPullToRefresh) {
            this.fromPullToRefresh = fromPullToRefresh;
            return this;
        }

        public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
            this.webserviceProxyCallbackWeakReference = new WeakReference<>(webserviceProxyCallback);
            return this;
        }

        public WebserviceProxyBuilder withTaskCode(int taskCode) {
            this.taskCode = taskCode;
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }

    public interface WebserviceProxyCallback {

        void onJSONObjectReturned(final WebserviceResult result);

        void onServiceError(final WebserviceResult result);

        void onNetworkError(final WebserviceResult result);

        void onRequestBlocked();
    }


    /**
     * Throws JSONException when the stored content does not parse as JSON; a missing "data" member
     * yields an empty object.
     */
    public JSONObject getCachedData() throws JSONException {
        return getDataJsonObject(new JSONObject(GenericFileUtils.readEncryptedFileFromInternalStorage(this.getBaseContext(), getServiceFileName())));
    }

    public void callWebservice() {
        WebserviceProxyCallback blockedCallback = webserviceProxyCallbackWeakReference.get();
        // Both gates read the same timestamp, which is written only after a response whose status
        // is not 1. Service and network errors therefore never block an immediate retry.
        if (fromPullToRefresh && !pullToRefreshDelayElapsed()) {
            if (blockedCallback != null) {
                blockedCallback.onRequestBlocked();
            }
            return;
        }

        if (minimumDelayBetweenCallsApplied && !minimumDelayBetweenCallsElapsed()) {
            if (blockedCallback != null) {
                blockedCallback.onRequestBlocked();
            }
            return;
        }

        // The null JSON body is replaced by the form body built in the overridden getBody.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                urlString,
                null,
                object -> {
                            WebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
                            // A cleared callback means the response is neither logged nor saved,
                            // and the throttle timestamp is not updated.
                            if (callback == null) return;

                            logLongMessage("LOG_VOLLEY", String.format("%s => %s", urlString, object.toString()));

                            JSONObject jsonObject = getDataJsonObject(object);

                            // A missing status reads as 0 and is treated as success.
                            int status = object.optInt("status", 0);

                            WebserviceResult webserviceResult = new WebserviceResult();
                            webserviceResult.responseJsonObject = jsonObject;
                            webserviceResult.taskCode = taskCode;

                            // A service error sends the whole raw response to monitoring and
                            // leaves the throttle timestamp unchanged.
                            if (status == 1) {//WebService error
                                callback.onServiceError(webserviceResult);
                                sendMonitoringMessage(object.toString());
                            } else { //Ok
                                // Uses uptime rather than wall-clock time, which is why the delay
                                // checks treat a stored value later than the current uptime as
                                // coming from before a reboot.
                                systemPrefs.edit().putLong(lastCallTimePrefName, SystemClock.elapsedRealtime()).apply();
                                if (responseSavedInInternalStorage) {
                                    Utils.executeTask(() -> {
                                        // Compares hashes of the stored and new response text, so
                                        // the file is rewritten and dataRefreshed set only when
                                        // the content changed.
                                        boolean dataChanged = !TextUtils.equals(Utils.sha1(GenericFileUtils.readEncryptedFileFromInternalStorage(getBaseContext(), getServiceFileName())),
                                                Utils.sha1(object.toString()));
                                        if (dataChanged) {
                                            GenericFileUtils.saveEncryptedDataInPrivateStorage(getBaseContext(), getServiceFileName(), object.toString());
                                        }
                                        webserviceResult.dataRefreshed = dataChanged;
                                        // Switches back to the main looper so onJSONObjectReturned
                                        // runs on the same thread in both the saved and unsaved
                                        // paths.
                                        HandlerCompat.createAsync(Looper.getMainLooper())
                                                .post(() -> {
                                                    // The callback may have been collected while the file was being saved
                                                    WebserviceProxyCallback savedCallback = webserviceProxyCallbackWeakReference.get();
                                                    if (savedCallback != null) {
                                                        savedCallback.onJSONObjectReturned(webserviceResult);
                                                    }
                                                });
                                    });
                                } else {
                                    callback.onJSONObjectReturned(webserviceResult);
                                }

                            }
                        },
                (VolleyError error) -> {
                    WebserviceProxyCallback callback = webserviceProxyCallbackWeakReference.get();
                    if (callback == null) return;

                    int errorCode;

                    // For example, HTTP 500 gives SYSTEM_ERROR, HTTP 404 gives 99, and an error
                    // with no network response that is neither a timeout nor a NetworkError also
                    // gives 99.
                    if ((error instanceof TimeoutError) || (error instanceof  NetworkError)) {
                        errorCode = NETWORK_ERROR;
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        //Internal server error => Server bug
                        errorCode = SYSTEM_ERROR;
                    } else {
                        //Other terminal errors
                        errorCode = DEFAULT_ERROR_CODE;
                    }

                    WebserviceResult webserviceResult = new WebserviceResult();
                    webserviceResult.taskCode = taskCode;
                    webserviceResult.errorCode = errorCode;

                    if (errorCode == DEFAULT_ERROR_CODE) {
                        sendMonitoringMessage(error.getMessage());
                        callback.onServiceError(webserviceResult);
                    } else {
                        callback.onNetworkError(webserviceResult);
                    }
                }) {

            @Override
            public String getBodyContentType() {
                // getParamsEncoding() is Volley's request encoding (UTF-8 unless overridden), so
                // the header matches encodeParameters.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() {
                // Runs each time Volley asks for the body. Keys are overwritten, not duplicated,
                // and the random value, timestamp and token are regenerated.
                addStandardPropertiesToMap(getBaseContext(), parameters);
                addTokenRelatedParams();

                Log.e("parameters", urlString);

                if (parameters.size() > 0) {
                    try {
                        // On an unsupported encoding the stack trace is printed and the request is
                        // sent without a body.
                        return encodeParameters(parameters, getParamsEncoding());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    return null;
                } else {
                    return null;
                }
            }
        };


        // 10 s timeout and a retry limit of -1. The first failed attempt already exceeds the limit,
        // so errors reach the error listener without any retry.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, -1, 0.0F));

        // cancelWebserviceCall cancels by this tag, so it cancels every queued request to the same
        // URL, including those from other proxies.
        jsObjRequest.setTag(urlString);

        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(jsObjRequest);
    }

    private void logLongMessage(String logHeader, String message) {
        final int chunkSize = 1000; // the message is logged in 1000 chars chunks to avoid the logcat maximum length

        // For a 2500-character message, nbChunks is 2 and the loop logs [0,1000), [1000,2000) and
        // [2000,2500), clamping the last end to the length.
        int nbChunks = message.length() / chunkSize;
        int currentChunkStart = 0, currentChunkEnd;

        for (int i = 0; i <= nbChunks; i++, currentChunkStart = currentChunkEnd) {
            currentChunkEnd = (i + 1) * chunkSize;
            if (currentChunkEnd > message.length()) currentChunkEnd = message.length();
            Log.d(logHeader, message.substring(currentChunkStart, currentChunkEnd));
        }

    }

    private void sendMonitoringMessage(String errorMessage) {
        // Both service-status errors and unclassified Volley errors are reported as
        // DATA_PARSING_ERROR with the URL, message, full parameter map and device model.
        String content = String.format("%s => %s => %s => %s", urlString, errorMessage, parameters.toString(), String.format("%s / %s", Build.MODEL, Build.MANUFACTURER));
        MonitoringManager.sendMonitoringMessage(this.getBaseContext(), MonitoringManager.MonitoringActionType.DATA_PARSING_ERROR, content);
    }

    /**
     * Joins URL-encoded key=value pairs with '&' and trims the trailing separator, so {a: "x y"}
     * gives "a=x+y". Pair order follows the map's iteration order.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();

        for (Map.Entry<String, String> param : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(param.getKey(), paramsEncoding));

            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(param.getValue(), paramsEncoding));
            encodedParams.append('&');
        }

        if (encodedParams.length() > 0) encodedParams.setLength(encodedParams.length() - 1);


        return encodedParams.toString().getBytes(paramsEncoding);

    }

    public void cancelWebserviceCall() {
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().cancelAll(urlString);
    }

    /**
     * Public and static so other requests can add the same descriptors. Existing entries with
     * these keys are overwritten.
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> map) {
        map.put(GenericConst.APP_ID_PARAM, AppParameters.APP_ID);
        map.put(GenericConst.LOCALE, Locale.getDefault().getLanguage());
        map.put(GenericConst.OS, GenericConst.ANDROID);
        // "T" when the deviceIsATablet resource is true, otherwise "S".
        map.put(GenericConst.DEVICE_TYPE, context.getResources().getBoolean(R.bool.deviceIsATablet) ? "T" : "S");
        // Locale.US keeps the density in ASCII digits whatever the default locale.
        map.put(GenericConst.SCREEN_RESOLUTION, String.format(Locale.US, "%d", context.getResources().getDisplayMetrics().densityDpi));
        map.put(GenericConst.UUID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        map.put(GenericConst.ANDROID_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        map.put(GenericConst.VERSION, GenericConst.SOFTWARE_VERSION_NUMBER);

        //readerMode
        map.put(GenericConst.READER_MODE, AppParameters.IS_MOZZO_READER_DEVICE ? "1" : "0");
    }

    private void addTokenRelatedParams() {
        // nextInt(1000000000) + 100000 ranges from 100000 to 1000099999.
        String random = Integer.toString(new Random().nextInt(1000000000) + 100000);
        parameters.put(GenericConst.RANDOM, random);

        String currentTs = Long.toString(System.currentTimeMillis());
        parameters.put(GenericConst.CURRENT_TS, currentTs);

        // The token combines the URL, timestamp, app id and random value through the native
        // function, then passes the result through Utils.sha1, so all four inputs must be sent in
        // the same request.
        String token = Utils.sha1(getWebServiceToken(urlString, currentTs, AppParameters.APP_ID, random));
        parameters.put(GenericConst.TOKEN, token);
    }

    /**
     * Implemented in native code loaded by the app at runtime.
     */
    private static native String getWebServiceToken(String urlString, String currentTs, String appId, String random);

    private String getServiceFileName() {
        // URLUtil guesses the name from the URL's last path segment.
        String result = URLUtil.guessFileName(urlString, null, null);

        for (String key : parameters.keySet()) {
            // Any KIOSK_USER_TOKEN parameter puts the response in a separate "corporate_" file and
            // throttle key, e.g. corporate_issues.json.
            if (TextUtils.equals(key, GenericConst.KIOSK_USER_TOKEN)) {
                return String.format("%s_%s", "corporate", result);
            }
        }

        return result;
    }

    private JSONObject getDataJsonObject(JSONObject responseJsonObject) {
        JSONObject dataJsonObject = responseJsonObject.optJSONObject("data");
        // Callers never receive null: a missing or non-object "data" becomes an empty object.
        if (dataJsonObject == null) return new JSONObject();
        return dataJsonObject;
    }

    private long getLastCallTimestamp() {
        // A missing value reads as 0, so the first call passes only when device uptime already
        // exceeds the limit.
        return systemPrefs.getLong(lastCallTimePrefName, 0);
    }

    private boolean minimumDelayBetweenCallsElapsed() {
        long currentTimestamp = SystemClock.elapsedRealtime();
        long lastCallTimestamp = getLastCallTimestamp();
        // The comparison is strict and uses whole seconds. With a limit of 60, an elapsed time of
        // 60.9 s truncates to 60 and the call is still blocked. A last call after the current
        // uptime was made before a reboot, so the delay has elapsed.
        return currentTimestamp < lastCallTimestamp || TimeUnit.MILLISECONDS.toSeconds(currentTimestamp - lastCallTimestamp) > AppParameters.REFRESH_DATA_FREQ_IN_SECONDS;
    }

    private boolean pullToRefreshDelayElapsed() {
        long currentTimestamp = SystemClock.elapsedRealtime();
        long lastCallTimestamp = getLastCallTimestamp();
        // Same rule as minimumDelayBetweenCallsElapsed but with the pull-to-refresh limit, and it
        // shares the same stored timestamp.
        return currentTimestamp < lastCallTimestamp || TimeUnit.MILLISECONDS.toSeconds(currentTimestamp - lastCallTimestamp) > AppParameters.PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS;
    }
}
