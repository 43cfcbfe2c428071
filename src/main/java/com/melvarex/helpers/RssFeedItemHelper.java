/*
 * Turns parsed feed items into view adapters for the feed list and decides whether an item is
 * locked. getRssFeedItemViewAdapter picks an audio or web adapter by item type, then fills the
 * fields both share. Both builders ask isRssFeedItemAccessible, which checks app-wide free flags
 * and the subscription state held by the secure data handler. showContentLockedDialog is a
 * separate entry point that offers a path to a store subscription.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.SubscriptionType;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

public class RssFeedItemHelper extends ContextWrapper {

    /**
     * Singletons fetched once in the constructor and read at each adapter build, so lock and
     * playing states reflect the moment the adapter is made.
     */
    private final SecureDataHandler secureDataHandler;

    private final PodcastManager podcastManager;
    /**
     * Optional; attached to audio adapters only when set before they are built.
     */
    private RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback;

    public RssFeedItemHelper(Context base) {
        super(base);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        podcastManager = PodcastManager.getPodcastManager();
    }

    public void setRssAudioItemViewCallback(RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback) {
        this.rssAudioItemViewCallback = rssAudioItemViewCallback;
    }

    public RssFeedItemViewAdapter getRssFeedItemViewAdapter(RssFeedItem rssFeedItem) {
        RssFeedItemViewAdapter rssFeedItemViewAdapter;
        if (rssFeedItem.rssFeedItemType == RssFeedItem.FeedItemType.AUDIO) {
            rssFeedItemViewAdapter = getAudioRssItemViewAdapter(rssFeedItem);
        } else {
            rssFeedItemViewAdapter = getWebRssItemViewAdapter(rssFeedItem);
        }
        rssFeedItemViewAdapter.feedItemType = rssFeedItem.rssFeedItemType;
        rssFeedItemViewAdapter.imageUrl = rssFeedItem.imageLink;
        // Only the first tag is shown; an item without tags gets "".
        rssFeedItemViewAdapter.tag = rssFeedItem.getTagsList().isEmpty() ? "" : rssFeedItem.getTagsList().get(0);
        rssFeedItemViewAdapter.title = rssFeedItem.title;
        rssFeedItemViewAdapter.author = rssFeedItem.author;
        rssFeedItemViewAdapter.authorDescription = rssFeedItem.authorDescription;
        rssFeedItemViewAdapter.time = Utils.timestampToDateString(rssFeedItem.publishedOn);
        rssFeedItemViewAdapter.areCommentsClickable = !Utils.isEmptyString(rssFeedItem.commentsURL);
        // Example: 3 comments uses the plural resource with 3; 0 comments with a comments URL
        // gives the plain label; 0 with no URL leaves comments unset.
        if (rssFeedItem.commentsCount > 0) {
            rssFeedItemViewAdapter.comments = getResources().getQuantityString(R.plurals.comments_count, rssFeedItem.commentsCount, rssFeedItem.commentsCount);
        } else {
            if (rssFeedItemViewAdapter.areCommentsClickable) {
                rssFeedItemViewAdapter.comments = getString(R.string.comments);
            }
        }

        return rssFeedItemViewAdapter;
    }

    private RssFeedItemViewAdapter getAudioRssItemViewAdapter(RssFeedItem rssFeedItem) {
        RssAudioItemView.RssAudioItemViewAdapter rssFeedEmbeddedItemViewAdapter = new RssAudioItemView.RssAudioItemViewAdapter();
        rssFeedEmbeddedItemViewAdapter.rssItemId = rssFeedItem.getRssItemId();
        rssFeedEmbeddedItemViewAdapter.subTitle = rssFeedItem.subtitle;
        rssFeedEmbeddedItemViewAdapter.duration = Utils.milliSecondsToHourString(rssFeedItem.duration);
        // Audio items lock on access permission alone; paid-link ownership is not checked here.
        rssFeedEmbeddedItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem.accessPermission);
        // Marked playing only when the podcast manager's current audio id is this item's id and
        // that audio is loading or playing.
        rssFeedEmbeddedItemViewAdapter.isPlaying = TextUtils.equals(rssFeedItem.getRssItemId(), podcastManager.getAudioId())
                && (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying());
        if (rssAudioItemViewCallback != null) {
            rssFeedEmbeddedItemViewAdapter.rssAudioItemViewCallback = rssAudioItemViewCallback;
        }

        return rssFeedEmbeddedItemViewAdapter;
    }

    private RssFeedItemViewAdapter getWebRssItemViewAdapter(RssFeedItem rssFeedItem) {
        RssWebItemViewAdapter rssWebItemViewAdapter = new RssWebItemViewAdapter();
        rssWebItemViewAdapter.description = rssFeedItem.description;
        // && binds tighter than ||: locked when access is denied, or when a paid link exists and
        // the article is not owned. Example: a FREE item with an unowned paid link is still
        // locked.
        rssWebItemViewAdapter.isLockVisible = !isRssFeedItemAccessible(rssFeedItem.accessPermission) ||
                !Utils.isEmptyString(rssFeedItem.articlePaidLink) && !secureDataHandler.isArticleOwned(rssFeedItem);
        // Built after isLockVisible is set because the description adds the subscribers phrase
        // only for locked items.
        rssWebItemViewAdapter.accessibilityDescription = buildAccessibilityDescription(rssFeedItem, rssWebItemViewAdapter);
        return rssWebItemViewAdapter;
    }

    private String buildAccessibilityDescription(RssFeedItem rssFeedItem, RssWebItemViewAdapter rssWebItemViewAdapter) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.access_rss_article_description, rssFeedItem.title, Utils.timestampToDateString(rssFeedItem.publishedOn)));
        if (rssWebItemViewAdapter.isLockVisible) {
            builder.append(" ");
            builder.append(getString(R.string.access_rss_article_for_subscribers));
        }
        builder.append(" ");
        builder.append(getString(R.string.access_rss_article_summary, rssWebItemViewAdapter.description));
        return builder.toString();
    }

    /**
     * Checks run in order and the first true wins: app or device free, then FREE items, then per
     * permission. EDITOR_SUBSCRIBERS needs a connected editor subscription allowing RSS articles,
     * STORE_SUBSCRIBERS an active store subscription, ALL_SUBSCRIBERS either; any other value
     * returns false.
     */
    public boolean isRssFeedItemAccessible(RssFeedItem.AccessPermission access) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }
        if (access == RssFeedItem.AccessPermission.FREE) {
            return true;
        }

        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        if (access == RssFeedItem.AccessPermission.EDITOR_SUBSCRIBERS && editorSubscription.isConnectedToEditor() && editorSubscription.isRSSArticleAccessAllowed()) {
            return true;
        }

        if (access == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS && secureDataHandler.hasActiveStoreSubscription()) {
            return true;
        }

        return access == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS &&
                (secureDataHandler.hasActiveStoreSubscription() || editorSubscription.isConnectedToEditor() && editorSubscription.isRSSArticleAccessAllowed());

    }

    public void showContentLockedDialog(RssFeedItem.AccessPermission access) {
        String message = getString(R.string.rss_limitied_access_message);
        // STORE_SUBSCRIBERS gets a subscribe button label, every other permission OK.
        int buttonTitle = access == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS ? R.string.subscribe : R.string.ok;

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(message)
                .setNegativeButton(R.string.cancel)
                .setPositiveButton(buttonTitle, () -> {
                    //noinspection PointlessBooleanExpression
                    boolean redirectToStore = (access == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS ||
                            (access == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS && AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION == SubscriptionType.STORE));
                    // The store subscription opens for STORE_SUBSCRIBERS, or for ALL_SUBSCRIBERS
                    // when the default redirection is STORE; otherwise the NONE action is
                    // performed.
                    UIActionManager.performUIAction(getBaseContext(),
                            new UIAction(redirectToStore ? UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION : UIAction.UIActionType.NONE));
                }).build().showDialog();
    }

}
