/*
 * Dispatches an incoming UIAction: web articles take two steps, restores go to the worker
 * fragment, and every other action goes straight to UIActionManager. For a web article, the feed
 * whose URLs contain the action's feedUrl is opened first and the action is kept in
 * pendingWebArticleAction. handleRssFeedLoadedEvent, which the owner must call, later matches the
 * loaded feed's URL and opens the article as an internal web page. For a restore, the object
 * registers on the default EventBus and unregisters once the restore finishes or fails.
 */
package com.melvarex.controllers;

import android.text.TextUtils;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.RssFeed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs the action that a push or a launch link carries. A web article first opens its news
 * feed, then the article once that feed is loaded.
 */
public class PushActionDelegate {

    private final MainActivity activity;
    /**
     * Holds at most one waiting article; a newer article for a known feed replaces an older one.
     */
    private UIAction pendingWebArticleAction;
    private final OnBillingEventAction onBillingEventAction;

    public PushActionDelegate(MainActivity activity) {
        this.activity = activity;
        onBillingEventAction = new OnBillingEventAction(activity);
    }

    public void handleAction(UIAction action) {
        if (action.getActionType() == UIAction.UIActionType.OPEN_WEB_ARTICLE) {
            openWebArticleFeed(action);
        } else if (action.getActionType() == UIAction.UIActionType.RESTORE_PURCHASES) {
            restorePurchases();
        } else {
            UIActionManager.performUIAction(activity, action);
        }
    }

    /** The restore's progress and result are shown here, from its billing events. */
    private void restorePurchases() {
        // EventBus throws if a subscriber registers twice, so a second restore while one is
        // running skips registering.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        WorkerFragment.getWorkerFragment().restorePurchases();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEvent(BillingEvent billingEvent) {
        BillingEvent.BillingEventType type = billingEvent.getBillingEventType();
        // A started event shows progress but keeps the subscription; only finished or failed ends
        // it.
        if (type == BillingEvent.BillingEventType.RESTORE_STARTED || type == BillingEvent.BillingEventType.RESTORE_FINISHED
                || type == BillingEvent.BillingEventType.RESTORE_FAILED) {
            onBillingEventAction.handleBillingEvent(billingEvent, activity.findViewById(android.R.id.content));
        }
        if (type == BillingEvent.BillingEventType.RESTORE_FINISHED || type == BillingEvent.BillingEventType.RESTORE_FAILED) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void openWebArticleFeed(UIAction action) {
        RssFeed rssFeed = findFeed(action.getParameterValue("feedUrl"));
        // With no feed matching the URL, the action is dropped and nothing is left pending.
        if (rssFeed == null) return;
        pendingWebArticleAction = action;
        // Posted, because this may run from MainActivity.onCreate before its navigation exists.
        activity.getWindow().getDecorView().post(() -> activity.showRssFragmentForName(rssFeed.title));
    }

    private RssFeed findFeed(String feedUrl) {
        for (RssFeed rssFeed : GenericMagDataHolder.getSharedInstance().getRssFeeds()) {
            // A feed can list several URLs; the first feed containing this one is used.
            if (rssFeed.feedUrls.contains(feedUrl)) return rssFeed;
        }
        return null;
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Loads of other feeds are ignored and the pending article keeps waiting.
        if (pendingWebArticleAction == null
                || !TextUtils.equals(rssFeedLoadedEvent.getRssFeedUrl(), pendingWebArticleAction.getParameterValue("feedUrl"))) {
            return;
        }
        RssFeed rssFeed = findFeed(rssFeedLoadedEvent.getRssFeedUrl());
        UIAction webPageAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        webPageAction.addParameter("action_url", pendingWebArticleAction.getParameterValue("articleUrl"));
        webPageAction.addParameter("fullscreen_fragment", rssFeed.title);
        // The feed's protection type is passed as its decimal string.
        webPageAction.addParameter("protection_algorithm", String.valueOf(rssFeed.protectionAlgoType));
        // Cleared before the page opens, so a later reload of the same feed does not open the
        // article again.
        pendingWebArticleAction = null;
        UIActionManager.performUIAction(activity, webPageAction);
    }
}
