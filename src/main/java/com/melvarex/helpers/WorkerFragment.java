/*
 * Data loads as a chain of web calls told apart by task code: the feed's answer starts the rubric
 * and category call, whose answer starts the call for the issues they list, after which the data
 * counts as loaded. onCreate first replays the same chain from the stored responses, then starts
 * the network chain and the billing connection. Store answers arrive through four callback fields
 * and are written into SecureDataHandler, followed by UnlockContentEvent or BillingEvent on the
 * EventBus; purchase requests arrive as PurchaseIssueEvent.
 */
package com.melvarex.helpers;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.billing.RestorePurchaseCallback;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless fragment that loads the app's data: the main feed, then its rubrics and categories,
 * then their issues. Cached answers are read first, so a later start shows data before the
 * network answers. It also owns the store's BillingManager and turns its answers into rights
 * (SecureDataHandler) and events.
 */
public class WorkerFragment extends Fragment implements WebserviceProxy.WebserviceProxyCallback {

    /**
     * Task codes tag each web call so that onJSONObjectReturned and the failure callbacks know
     * which step of the chain answered.
     */
    private static final int FETCH_APPLICATION_DATA = 1;
    private static final int FETCH_CONTAINERS = 2;
    private static final int FETCH_OVERVIEW_CONTENTS = 3;
    private static final int FETCH_CONTENTS = 4;

    /**
     * Last constructed instance; null until one has been built.
     */
    private static WorkerFragment workerFragment;

    /**
     * True once the overview issues were filled, from the cache or the network; it only decides
     * whether a failed feed call shows the error dialog.
     */
    private boolean dataLoaded;
    /**
     * The feed's JSON, kept so that it can be parsed again once the containers are known.
     */
    private JSONObject applicationData;
    /**
     * Created in onCreate through startBilling; getBillingManager returns null before that.
     */
    private BillingManager billingManager;

    public WorkerFragment() {
        // Set here, because MainActivity adds this fragment with an asynchronous commit and
        // callers use the instance right away.
        workerFragment = this;
    }

    public static WorkerFragment getWorkerFragment() {
        return workerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its instance across configuration changes, so onCreate and the
        // loading it starts don't run again when the activity is recreated.
        setRetainInstance(true);
        loadCachedData();
        // The network chain starts right after, whatever the cache gave, and its answers overwrite
        // what the cache filled.
        launchDataWebServicesCalls(false, false);
        startBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register at the end of startBilling.
        EventBus.getDefault().unregister(this);
        billingManager.destroy();
    }

    /**
     * Every call stores its response; loadCachedData builds calls with the same URL and task code
     * to read those stored responses back.
     */
    private WebserviceProxy.WebserviceProxyBuilder newCall(String url, int taskCode) {
        return new WebserviceProxy.WebserviceProxyBuilder(GenericMagDataHolder.getSharedInstance(), url)
                .saveToInternalStorage()
                .withTaskCode(taskCode)
                .responseCallback(this);
    }

    private void loadCachedData() {
        try {
            JSONObject cachedData = newCall(GenericMagDataHolder.getFetchApplicationDataUrl(), FETCH_APPLICATION_DATA).build().getCachedData();
            // An empty cached feed means nothing usable was stored; the network chain alone then
            // loads the data.
            if (cachedData.length() == 0) return;
            FetchDataJSONParser.parseJson(cachedData, true);
            applicationData = cachedData;
            // Replays the network chain from stored responses, containers then issues, but without
            // the second feed parse done on the network path.
            fillContainers(newCall(AppParameters.FETCH_RUBRIC_LIST_URL, FETCH_CONTAINERS).build().getCachedData());
            fillIssues(newCall(AppParameters.FETCH_CONTENT_URL, FETCH_OVERVIEW_CONTENTS).build().getCachedData());
            // Set before any network answer, so a failed feed call later stays silent.
            dataLoaded = true;
            GenericMagDataHolder.getSharedInstance().setAppStartupCompleted(true);
        } catch (JSONException | RuntimeException e) {
            // No usable cache: the network call below loads the data.
        }
    }

    /**
     * Loads the main feed, then the rest. With applyDelay, the call is skipped until the refresh
     * period of the feed has elapsed.
     */
    public void launchDataWebServicesCalls(boolean applyDelay, boolean fromPullToRefresh) {
        // Only starts the chain; each later step is started from onJSONObjectReturned when the
        // previous one answers.
        newCall(GenericMagDataHolder.getFetchApplicationDataUrl(), FETCH_APPLICATION_DATA)
                .applyDelayBetweenCalls(applyDelay)
                .fromPullToRefresh(fromPullToRefresh)
                .build()
                .callWebservice();
    }

    /** Loads these issues; DataLoadedEvent follows. */
    public void fetchIssueJSONForContentIds(List<String> contentIds) {
        fetchContents(contentIds, FETCH_CONTENTS);
    }

    private void fetchContents(Iterable<String> contentIds, int taskCode) {
        Map<String, String> parameters = new HashMap<>();
        // The ids go as one parameter holding a JSON array string, e.g. ["a","b"].
        parameters.put(GenericConst.CONTENT_IDS, new JSONArray(toList(contentIds)).toString());
        newCall(AppParameters.FETCH_CONTENT_URL, taskCode).withParameters(parameters).build().callWebservice();
    }

    /**
     * fetchContents accepts any Iterable while JSONArray needs a Collection, so the ids are copied
     * into a list.
     */
    private static List<String> toList(Iterable<String> strings) {
        List<String> list = new ArrayList<>();
        for (String string : strings) list.add(string);
        return list;
    }

    /** Forgets the version of every issue held, so the next load replaces them all. */
    public void resetAllCachedIssuesTimestamps(boolean reloadNow) {
        // Only issues listed by a rubric or category are reset; an issue reached only from an à la
        // une entry keeps its timestamp.
        for (IssueRubric container : allContainers()) {
            for (String contentId : container.getContentIds()) {
                // Zero makes fillIssues replace the issue whatever timestamp the server sends.
                GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId).issueTimestamp = 0;
            }
        }
        // Without reloadNow the reset only shows on the next load.
        if (reloadNow) launchDataWebServicesCalls(false, false);
    }

    private List<IssueRubric> allContainers() {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        List<IssueRubric> containers = new ArrayList<>(holder.getIssueRubrics());
        // Categories are IssueRubric objects too, which is what lets them share one list.
        containers.addAll(holder.getIssueCategories());
        return containers;
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
        try {
            switch (result.taskCode) {
                case FETCH_APPLICATION_DATA:
                    FetchDataJSONParser.parseJson(result.responseJsonObject, false);
                    applicationData = result.responseJsonObject;
                    // Posted before the containers are fetched, so listeners hear of the feed
                    // without waiting for the rest of the chain.
                    EventBus.getDefault().post(new AppDataLoadedEvent());
                    FCAdManager.getInstance(GenericMagDataHolder.getSharedInstance()).loadInterstitial();
                    // The container call uses the rubric and category ids that this parse just
                    // produced.
                    fetchContainers();
                    break;
                case FETCH_CONTAINERS:
                    fillContainers(result.responseJsonObject);
                    // Parsed again so that the home modules get the containers' names.
                    FetchDataJSONParser.parseJson(applicationData, false);
                    // Issues are requested only now, because the filled containers' content id
                    // lists build the request.
                    fetchContents(overviewContentIds(), FETCH_OVERVIEW_CONTENTS);
                    break;
                case FETCH_OVERVIEW_CONTENTS:
                    fillIssues(result.responseJsonObject);
                    // Only this step ends the startup chain; answers for FETCH_CONTENTS post
                    // DataLoadedEvent alone.
                    dataLoaded = true;
                    GenericMagDataHolder.getSharedInstance().setAppStartupCompleted(true);
                    EventBus.getDefault().post(new OverviewLoadedEvent());
                    EventBus.getDefault().post(new DataLoadedEvent());
                    break;
                case FETCH_CONTENTS:
                    fillIssues(result.responseJsonObject);
                    EventBus.getDefault().post(new DataLoadedEvent());
                    break;
            }
        } catch (JSONException | RuntimeException e) {
            // A parse error in any step is reported and stops the chain at that step; only a
            // failed feed step can show the dialog.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            onLoadingFailed(result.taskCode);
        }
    }

    private void fetchContainers() {
        Map<String, String> parameters = new HashMap<>();
        List<String> rubricIds = new ArrayList<>();
        for (IssueRubric rubric : GenericMagDataHolder.getSharedInstance().getIssueRubrics()) rubricIds.add(rubric.getRubricId());
        List<String> categoryIds = new ArrayList<>();
        for (IssueCategory category : GenericMagDataHolder.getSharedInstance().getIssueCategories()) categoryIds.add(category.getCategoryId());
        parameters.put(GenericConst.RUBRIC_IDS, new JSONArray(rubricIds).toString());
        parameters.put(GenericConst.CATEGORY_IDS, new JSONArray(categoryIds).toString());
        newCall(AppParameters.FETCH_RUBRIC_LIST_URL, FETCH_CONTAINERS).withParameters(parameters).build().callWebservice();
    }

    private void fillContainers(JSONObject data) throws JSONException {
        // Either key may be missing; each id's object is stored as given under that id.
        for (String key : new String[]{"rubrics", "categories"}) {
            JSONObject containers = data.optJSONObject(key);
            if (containers == null) continue;
            for (Iterator<String> ids = containers.keys(); ids.hasNext(); ) {
                String id = ids.next();
                GenericMagDataHolder.getSharedInstance().setContainerJson(id, containers.getJSONObject(id));
            }
        }
    }

    /** The issues that the home page shows: those of the rubrics and categories, and the "à la une" ones. */
    private Set<String> overviewContentIds() {
        Set<String> contentIds = new LinkedHashSet<>();
        // The set drops an issue listed in several containers, keeping its first position.
        for (IssueRubric container : allContainers()) contentIds.addAll(container.getContentIds());
        for (OverviewEntry entry : GenericMagDataHolder.getSharedInstance().getOverviewEntries()) {
            // Only à la une entries add an issue id here; other entry kinds add nothing.
            if (entry instanceof ALaUneEntry) contentIds.add(((ALaUneEntry) entry).contentId);
        }
        return contentIds;
    }

    /** An issue already held keeps its object unless the server has a newer version. */
    private void fillIssues(JSONObject data) throws JSONException {
        JSONArray issues = data.optJSONArray(GenericConst.ISSUES);
        // A missing issues array adds nothing.
        for (int i = 0; i < (issues == null ? 0 : issues.length()); i++) {
            Issue issue = new Issue();
            issue.fillObjectFromJSON(issues.getJSONObject(i));
            Issue heldIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(issue.contentId);
            // An issue is kept only when held, with the same timestamp, and that timestamp is
            // nonzero: held 5 and server 5 keeps the held object, server 6 replaces it, and a held
            // or received 0 always replaces it.
            if (!heldIssue.isNil() && heldIssue.issueTimestamp == issue.issueTimestamp && issue.issueTimestamp != 0) continue;
            GenericMagDataHolder.getSharedInstance().addIssue(issue);
            // Supplements are added only with a parent that is new or replaced.
            for (Issue supplement : issue.getSupplementsList()) {
                GenericMagDataHolder.getSharedInstance().addIssue(supplement);
            }
        }
    }

    /**
     * Container and issue failures are silent; a failed feed call shows the dialog only when
     * neither the cache nor an earlier answer loaded the overview, and only inside MainActivity.
     */
    private void onLoadingFailed(int taskCode) {
        // Without data, the app can't show anything: the user is asked to retry.
        if (taskCode == FETCH_APPLICATION_DATA && !dataLoaded && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).displayNetworkErrorDialog();
        }
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {
        // Server errors and network errors go through the same path.
        onLoadingFailed(result.taskCode);
    }

    // Billing: the manager holds its callbacks weakly, so they are fields here.

    /** Connects to the store and reads the products the user owns there. */
    private void startBilling() {
        // requireActivity throws when the fragment is not attached, so billing can start only from
        // an attached fragment.
        billingManager = new BillingManager(requireActivity());
        billingManager.setBillingInventoryCallback(billingInventoryCallback);
        billingManager.setQueryPricesCallback(queryDetailsCallback);
        billingManager.setBillingCallback(billingPurchaseCallback);
        billingManager.setRestorePurchaseCallback(restorePurchaseCallback);
        billingManager.startBillingSetup();
        // Owned products and subscriptions are queried from the store's cache right after setup is
        // started.
        billingManager.queryManagedPurchasesFromCache();
        billingManager.querySubPurchasesFromCache();
        // Registered last, after the manager exists, so a PurchaseIssueEvent never meets a null
        // billingManager.
        EventBus.getDefault().register(this);
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    /** The price comes back in SecureDataHandler, announced by a QueryPriceResultEvent. */
    public void queryPriceForIssues(String productId) {
        // An empty product id sends no query, so no QueryPriceResultEvent follows.
        if (!Utils.isEmptyString(productId)) {
            billingManager.queryInAppItemsDetails(Collections.singletonList(productId));
        }
    }

    /** Buys an issue or an article (itemId) through the store; UnlockContentEvent follows once the server verified it. */
    public void purchaseItem(String itemId, String productId, PurchaseItemType purchaseItemType) {
        billingManager.purchaseItem(itemId, productId, purchaseItemType);
    }

    /** The store's history is sent to the server, which gives back the rights it proves. */
    public void restorePurchases() {
        // RESTORE_STARTED goes out before the query; RESTORE_FINISHED or RESTORE_FAILED then comes
        // from restorePurchaseCallback.
        EventBus.getDefault().post(new BillingEvent(BillingEvent.BillingEventType.RESTORE_STARTED));
        billingManager.queryPurchaseHistory();
    }

    /** The reader's buy button. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseIssueEvent(PurchaseIssueEvent purchaseIssueEvent) {
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(purchaseIssueEvent.getContentId());
        // An unknown content id gives a nil issue, and nothing is bought.
        if (!issue.isNil()) {
            purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
        }
    }

    private static void unlock() {
        EventBus.getDefault().post(new UnlockContentEvent());
    }

    private final BillingInventoryCallback billingInventoryCallback = new BillingInventoryCallback() {
        @Override
        public void onQueryInventoryForManagedItemsFinished(List<String> productIds) {
            // An empty list saves nothing and posts no unlock.
            if (!productIds.isEmpty()) {
                SecureDataHandler.getSecureDataHandler().addPurchasedProductIds(productIds);
                unlock();
            }
        }

        @Override
        public void onQueryInventoryForSubscriptionsFinished(List<String> productIds) {
            // The store gives no period: subscription rights come from verification or restore.
        }
    };

    private final QueryDetailsCallback queryDetailsCallback = new QueryDetailsCallback() {
        @Override
        public void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableForPurchaseItems) {
            // Each price rewrites the secure file once, and the result event is posted as true
            // even for an empty list.
            for (AvailableForPurchaseItem item : availableForPurchaseItems) {
                SecureDataHandler.getSecureDataHandler().setPriceForProductId(item.getProductId(), item.getFormattedPrice());
            }
            EventBus.getDefault().post(new QueryPriceResultEvent(true));
        }
    };

    private final BillingPurchaseCallback billingPurchaseCallback = new BillingPurchaseCallback() {
        @Override
        public void onVerificationStarted() {
            EventBus.getDefault().post(new BillingEvent(BillingEvent.BillingEventType.VERIFICATION_STARTED));
        }

        @Override
        public void onPurchaseFailure(int errorCode) {
            EventBus.getDefault().post(new BillingEvent(BillingEvent.BillingEventType.PURCHASE_FAILED, errorCode));
        }

        @Override
        public void onConsumptionFinished(String itemId) {
            // For a consumed purchase the item id, not the product id, is what grants access.
            SecureDataHandler.getSecureDataHandler().addPurchasedItemId(itemId);
            unlock();
        }

        @Override
        public void onItemPurchaseSuccess(String itemId, String productId) {
            // The product id is stored, which opens every issue that lists it among its product
            // ids.
            SecureDataHandler.getSecureDataHandler().addPurchasedProductIds(Collections.singletonList(productId));
            unlock();
        }

        @Override
        public void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer) {
            // Replaces any stored offer of the same product or of the product it upgrades from.
            SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(purchasedSubscriptionOffer);
            unlock();
        }
    };

    private final RestorePurchaseCallback restorePurchaseCallback = new RestorePurchaseCallback() {
        @Override
        public void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> purchasedSubscriptionOffers, List<String> productIds) {
            // Products first, then each offer, then one unlock and the finish event, so listeners
            // of RESTORE_FINISHED already see the restored rights.
            SecureDataHandler.getSecureDataHandler().addPurchasedProductIds(productIds);
            for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers) {
                SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(offer);
            }
            unlock();
            EventBus.getDefault().post(new BillingEvent(BillingEvent.BillingEventType.RESTORE_FINISHED));
        }

        @Override
        public void onRestorePurchasesFailed(int errorCode) {
            // Nothing in SecureDataHandler changes on failure.
            EventBus.getDefault().post(new BillingEvent(BillingEvent.BillingEventType.RESTORE_FAILED, errorCode));
        }
    };

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
        // Network failures go through the same path as server errors.
        onLoadingFailed(result.taskCode);
    }

    @Override
    public void onRequestBlocked() {
    }
}
