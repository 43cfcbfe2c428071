/*
 * Keeps the interstitials registered for the open document, grouped by page index, and shows each
 * as a ReaderInterstitialFragment, with at most one on screen at a time. init must provide a
 * Context before registerInterstitial runs, because registering preloads the image with it.
 * showInterstitialForPage shows due entries at once or after their start delay, and
 * displayInterstitial removes each shown entry from its page. resetCurrentInterstitialView, called
 * when the dialog closes or the document closes, cancels pending delays and lets the next one
 * show. The manager also holds the live InterstitialView and its saved state, so a recreated
 * dialog can resume.
 */
package com.melvarex.reader.ad;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterstitialManager {
    private static InterstitialManager instance;
    /**
     * Page index to interstitials still waiting; a page's key is removed once its list empties.
     */
    private final Map<Integer, List<InterstitialData>> interstitials = new HashMap<>();
    /**
     * Interstitials whose start delay is running, each with the Handler that will show it, so the
     * delays can be cancelled.
     */
    private final Map<InterstitialData, Handler> delayedHandlers = new HashMap<>();
    private Context context;
    private InterstitialView currentInterstitialView = null;

    private InterstitialState currentState;
    private Boolean areInterstitialsLoaded = false;
    /**
     * Set when a dialog is shown and cleared only by resetCurrentInterstitialView; while it is
     * set, displayInterstitial shows nothing.
     */
    private Boolean isInterstitialsDisplayed = false;



    private InterstitialManager() {}

    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public void setCurrentInterstitialView(InterstitialView view) {
        this.currentInterstitialView = view;
    }

    public InterstitialView getCurrentInterstitialView() {
        return currentInterstitialView;
    }

    public Boolean areInterstitialsLoaded() {
        return areInterstitialsLoaded;
    }

    public void interstitialsLoaded() {
        areInterstitialsLoaded = true;
    }

    public void documentClosed() {
        areInterstitialsLoaded = false;
        interstitials.clear();
        resetCurrentInterstitialView();
    }

    public void registerInterstitial(InterstitialData interstitial, int pageIndex) {
        if (!interstitials.containsKey(pageIndex)) {
            interstitials.put(pageIndex, new ArrayList<>());
        }
        interstitials.get(pageIndex).add(interstitial);
        interstitial.preloadImage(context);
    }

    public void showInterstitialForPage(FragmentManager fragmentManager, int pageIndex) {
        List<InterstitialData> pendingInterstitialsList = interstitials.get(pageIndex);
        if (pendingInterstitialsList!= null && !pendingInterstitialsList.isEmpty() && !isInterstitialsDisplayed) {
            // Iterates over a copy because displayInterstitial removes entries from the page's
            // list during the loop.
            List<InterstitialData> listCopy = new ArrayList<>(pendingInterstitialsList);
            for (InterstitialData interstitial : listCopy) {
                if (interstitial.getStart() > 0) {
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one, such as the main thread.
                    Handler handler = new Handler();
                    delayedHandlers.put(interstitial, handler);
                    handler.postDelayed(() -> {
                        displayInterstitial(fragmentManager, interstitial, pageIndex);
                        delayedHandlers.remove(interstitial);
                    }, interstitial.getStart() * 1000);
                } else {
                    // When several are due at once, only the first that can be shown appears; the
                    // others return early in displayInterstitial and stay in the page's list.
                    displayInterstitial(fragmentManager, interstitial, pageIndex);
                }
            }
        }
    }
    // Shows the interstitial as a dialog fragment and removes it from the pending list
    private void displayInterstitial(FragmentManager fragmentManager, InterstitialData interstitial, int pageIndex) {
        // only one interstitial is displayed at a time
        if (isInterstitialsDisplayed) return;
        // Shown when there is no image URL at all, the network is reachable, or an image is
        // already cached; otherwise the entry stays pending.
        if (interstitial.getImageURL() == null || Utils.isNetworkReachable(context) || interstitial.getCachedImage() != null) {
            isInterstitialsDisplayed = true;
            ReaderInterstitialFragment.newInstance(interstitial).show(fragmentManager, "ReaderInterstitialFragment");
        } else {
            Log.d("InterstitialManager", "Interstitial can't be displayed (no internet, no image cached).");
            return;
        }
        // Dropping the shown entry, and the page key once its list is empty, keeps a later visit
        // to the page from showing it again.
        if (interstitials.containsKey(pageIndex)) {
            interstitials.get(pageIndex).remove(interstitial);
            if (interstitials.get(pageIndex).isEmpty()) {
                interstitials.remove(pageIndex);
            }
        }
    }

    public void resetCurrentInterstitialView() {
        // Cancelling first keeps a delayed interstitial from opening after the current one closes.
        cancelPendingInterstitials();
        currentInterstitialView = null;
        currentState = null;
        isInterstitialsDisplayed = false;
    }

    public void cancelPendingInterstitials() {
        // removeCallbacksAndMessages(null) drops every pending runnable on that handler, so none
        // of the delayed displays run.
        for (Handler handler : delayedHandlers.values()) {
            handler.removeCallbacksAndMessages(null);
        }
        delayedHandlers.clear();
    }

    public void setCurrentInterstitialState(InterstitialState state) {
        currentState = state;
    }

    public InterstitialState getCurrentInterstitialState() {
        return currentState;
    }
}
