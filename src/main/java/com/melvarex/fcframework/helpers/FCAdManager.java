/*
 * Fetches in-house ads from a web service and shows one as a full-screen dialog. loadInterstitial
 * sends the request, and the callback keeps the first interstitial found and posts a
 * DisplayInterstitialEvent. displayInterstitial then shows that ad and clears it, so each loaded
 * ad appears at most once. The three error callbacks do nothing, so a failed request posts no
 * event.
 */
package com.melvarex.fcframework.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-house ads from the publisher's ad service (AppParameters.FCAD_SERVER_URL). Once the
 * interstitial of the feed is loaded, a DisplayInterstitialEvent asks the screen to show it.
 */
public class FCAdManager implements WebserviceProxy.WebserviceProxyCallback {

    /**
     * Lazily created singleton holding the application context, so it keeps no activity alive.
     */
    private static FCAdManager instance;
    private final Context context;
    private JSONObject interstitial;

    private FCAdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FCAdManager getInstance(Context context) {
        if (instance == null) instance = new FCAdManager(context);
        return instance;
    }

    /** Asks the ad service for the feed's interstitial. */
    public void loadInterstitial() {
        // With no server URL or no interstitial id configured, nothing is requested and no event
        // follows.
        if (Utils.isEmptyString(AppParameters.FCAD_SERVER_URL) || Utils.isEmptyString(AppParameters.FCAD_INTERSTITIAL_ID)) return;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("adId", AppParameters.FCAD_INTERSTITIAL_ID);
        new WebserviceProxy.WebserviceProxyBuilder(context, AppParameters.FCAD_SERVER_URL)
                .withParameters(parameters)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
        JSONArray ads = result.responseJsonObject.optJSONArray("ads");
        // A missing "ads" array makes the loop run zero times. Example: [{type BANNER}, {type
        // INTERSTITIAL, name promo}] skips index 0, keeps index 1 and posts an event named promo;
        // entries after a match are never read.
        for (int i = 0; i < (ads == null ? 0 : ads.length()); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad != null && FCAdType.INTERSTITIAL.name().equals(ad.optString("type"))) {
                interstitial = ad;
                EventBus.getDefault().post(new DisplayInterstitialEvent(FCAdType.INTERSTITIAL, ad.optString("name")));
                return;
            }
        }
    }

    /** Shows the loaded interstitial once; a tap runs onClick and the ad's action. */
    public void displayInterstitial(Activity activity, Runnable onClick) {
        if (interstitial == null) return;
        JSONObject ad = interstitial;
        // Cleared before showing, so a second call without a new load returns at once.
        interstitial = null;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_fc_interstitial);
        ImageView imageView = dialog.findViewById(R.id.fc_interstitial_image);
        Glide.with(activity).load(ad.optString("imageURL")).into(imageView);
        // onClick runs first, then the dialog closes, then the ad's action is performed in the
        // activity.
        imageView.setOnClickListener(v -> {
            onClick.run();
            dialog.dismiss();
            UIActionManager.performUIAction(activity, UIActionParser.parseUIAction(ad.optString("action")));
        });
        // The close button only dismisses: no onClick, no action.
        dialog.findViewById(R.id.fc_interstitial_close_button).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {
    }

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
    }

    @Override
    public void onRequestBlocked() {
    }
}
