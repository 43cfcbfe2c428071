/*
 * Shows an interstitial ad through the ad library's classes, loading each one by name through
 * reflection so that no library type is referenced at compile time. displaySASInterstitial builds
 * a placement and an interstitial manager and stores the manager in a field. It then attaches a
 * dynamic proxy as the manager's listener and starts a load. When the proxy receives
 * onInterstitialAdLoaded, it posts to the main thread, reads the stored manager's status and shows
 * the ad. currentCount is a page counter that callers advance and compare with the configured page
 * count to decide when an interstitial may appear.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASInterstitialHelper extends ContextWrapper {

    private static final String SAS_INTERSTITIAL_MANAGER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager";
    private static final String INTERSTITIAL_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager$InterstitialListener";
    private static final String AD_STATUS_CLASS_NAME = "com.smartadserver.android.library.model.SASAdStatus";
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    /**
     * Page counter shared by incrementCount, setCurrentCount and displaySASInterstitial; nothing
     * in this class lowers it, so callers must use setCurrentCount to restart it.
     */
    private int currentCount;
    /**
     * Last manager built by displaySASInterstitial; the listener proxy and destroySASInterstitial
     * both read it, and it stays null until the first successful construction.
     */
    private Object interstitialManager;

    /**
     * Receives every listener call made on the proxy; only onInterstitialAdLoaded acts, and every
     * call returns the proxy itself.
     */
    private final InvocationHandler invocationHandler = (proxy, method, args) -> {

        if (method.getName().equals("onInterstitialAdLoaded")) {

            // Check the status and show the ad from the main thread
            final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            // The status check and show are posted to the main looper, and the manager is read
            // from the field when the post runs, so it is whichever manager was stored last.
            mainHandler.post(() -> {

                try {
                    final Class<?> interstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);

                    final Method getAdStatusMethod = interstitialManagerClass.getMethod("getAdStatus");
                    final Object returnedAdStatus = getAdStatusMethod.invoke(interstitialManager);

                    final Class<?> adStatusClass = Class.forName(AD_STATUS_CLASS_NAME);
                    final Object castedAdStatus = adStatusClass.cast(returnedAdStatus);

                    final Object[] enumConstants = adStatusClass.getEnumConstants();
                    // Because the status enum is only known reflectively, the status is matched by
                    // comparing its toString with that of the enum's third declared constant.
                    final Object loadedStatus = enumConstants[2];
                    if (TextUtils.equals(castedAdStatus.toString(), loadedStatus.toString())) {
                        final Method showInterstitialAdMethod = interstitialManagerClass.getMethod("show");
                        showInterstitialAdMethod.invoke(interstitialManager);
                    }
                } catch (ClassNotFoundException | NoSuchMethodException |
                        IllegalAccessException | InvocationTargetException e) {
                    // A reflection failure is printed and the ad is simply not shown.
                    e.printStackTrace();
                }
            });
        }

        return proxy;
    };

    public SASInterstitialHelper(Context context) {
        super(context);
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public void incrementCount() {
        currentCount++;
    }

    public boolean isInterstitialAllowedToDisplay() {
        // This is an equality, not a range. With a page count of 4 it is true only when
        // currentCount is 3, and once the counter passes that value it stays false until
        // setCurrentCount lowers it.
        return currentCount == AppParameters.SAS_INTERSTITIAL_PAGE_COUNT - 1;
    }

    /**
     * Creates and loads a Smart AdServer interstitial; the library classes are reached by reflection.
     */
    public void displaySASInterstitial(int siteId, String pageId, long formatId) {
        // The count advances before the subscriber check, so pages still count even when ads are
        // hidden for this user.
        currentCount++;

        final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        // Skips loading only when the user has a store or editor subscription and the
        // hidden-for-subscribers flag is on.
        if ((secureDataHandler.hasActiveStoreSubscription()
                || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
                && AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS) return;

        try {
            final Class<?> adPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);

            final Constructor<?> adPlacementConstructor = adPlacementClass.getConstructor(long.class, String.class, long.class, String.class, boolean.class);
            // Reflective construction widens the int siteId to the constructor's long parameter.
            final Object adPlacementObject = adPlacementConstructor.newInstance(siteId, pageId, formatId, "", true);

            final Class<?> interstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);

            final Constructor<?> interstitialManagerConstructor = interstitialManagerClass.getConstructor(Context.class, adPlacementClass);
            interstitialManager = interstitialManagerConstructor.newInstance(getBaseContext(), adPlacementObject);

            // The proxy is built with the library's own class loader, so the listener interface it
            // implements is the one the manager's setter expects.
            final ClassLoader classLoader = interstitialManagerClass.getClassLoader();
            final Class<?> interfaceClass = Class.forName(INTERSTITIAL_LISTENER_CLASS_NAME);

            final Object proxyInstance = Proxy.newProxyInstance(classLoader, new Class[]{interfaceClass}, invocationHandler);

            final Method setInterstitialListenerMethod = interstitialManagerClass.getMethod("setInterstitialListener", interfaceClass);

            final Object castedProxyInstance = interfaceClass.cast(proxyInstance);
            // The listener is attached before loadAd so that the loaded callback reaches the
            // invocation handler.
            setInterstitialListenerMethod.invoke(interstitialManager, castedProxyInstance);

            final Method loadAdMethod = interstitialManagerClass.getMethod("loadAd");
            loadAdMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException |
                NoSuchMethodException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    public void destroySASInterstitial() {
        // There is nothing to release if no manager was ever built.
        if (interstitialManager == null) return;

        try {
            final Class<?> interstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);

            final Method onDestroyMethod = interstitialManagerClass.getMethod("onDestroy");
            onDestroyMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException |
                NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
