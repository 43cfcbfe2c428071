/*
 * Shows the app's feeds as tabs and lists the selected feed's items in a RecyclerView.
 * onCreateView builds one tab per feed from the shared data holder, registers with EventBus and
 * then selects the starting tab, which runs showFeed. showFeed empties the list, makes new helpers
 * for that feed and starts a load. Each RssFeedLoadedEvent for the current feed's first URL copies
 * the helper's article list into rssFeedItems, which the inner adapter reads for its count, view
 * types and binding. Web row taps go through onWebItemClicked to a WebFragment dialog, and play
 * taps on audio rows come back through onPlayButtonClicked.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssWebItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The news tab: one tab per feed of the app's data, the chosen feed's items below (its cached copy
 * first, then the network's), pulled down to refresh. A web item opens its article, an audio item plays.
 */
public class RssFeedParentFragment extends Fragment implements RssAudioItemView.RssAudioItemViewCallback {

    /**
     * Argument key under which newInstance stores the title of the feed to select first.
     */
    private static final String FEED_TITLE = "feed_title";
    /**
     * View type for audio items; any other type goes to a web layout, big for
     * RssCellStyleHelper.TYPE_BIG and small otherwise.
     */
    private static final int TYPE_AUDIO = 0;

    /**
     * The adapter's data. It is replaced on each matching load event and cleared when the feed
     * changes, and it is final so the adapter, which reads the field directly, always sees the
     * same list object.
     */
    private final List<RssFeedItem> rssFeedItems = new ArrayList<>();
    /**
     * Feeds from the shared data holder, in the same order as the tabs, so a tab position indexes
     * this list.
     */
    private List<RssFeed> rssFeeds;
    /**
     * Feed now shown; null until the first tab is selected, and load events are ignored while it
     * is null.
     */
    private RssFeed rssFeed;
    /**
     * Recreated by showFeed for each feed, so its article list and tag name belong to the current
     * feed only.
     */
    private RssFeedHelper rssFeedHelper;
    private RssFeedItemHelper rssFeedItemHelper;
    /**
     * Also recreated per feed from the feed's phone cell aspect; the adapter asks it for each web
     * row's type by position.
     */
    private RssCellStyleHelper rssCellStyleHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Shown only when a load leaves no items and no refresh is still running.
     */
    private View emptyView;

    /** feedTitle: the title of the feed to show first; null or unknown for the first feed. */
    public static RssFeedParentFragment newInstance(String feedTitle) {
        // The title goes into the arguments so it is still there when the system re-creates the
        // fragment.
        RssFeedParentFragment fragment = new RssFeedParentFragment();
        Bundle arguments = new Bundle();
        arguments.putString(FEED_TITLE, feedTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_feed_parent_layout, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(R.string.rss_feed);
        swipeRefreshLayout = view.findViewById(R.id.rss_swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.rss_recycler_view);
        emptyView = view.findViewById(R.id.rss_empty_text_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The adapter is set before any feed loads and reads rssFeedItems, which starts empty.
        recyclerView.setAdapter(new RssItemsAdapter());
        // Pull-to-refresh reloads only the first URL of the feed being shown, using the helper
        // that showFeed created.
        swipeRefreshLayout.setOnRefreshListener(() -> rssFeedHelper.loadRssFeed(rssFeed.feedUrls.get(0)));
        rssFeedItemHelper = new RssFeedItemHelper(requireActivity());
        // This fragment is the audio callback, so play taps on audio rows reach
        // onPlayButtonClicked.
        rssFeedItemHelper.setRssAudioItemViewCallback(this);

        rssFeeds = GenericMagDataHolder.getSharedInstance().getRssFeeds();
        TabLayout tabLayout = view.findViewById(R.id.rss_tab_layout);
        int selected = 0;
        // Tabs are added unselected, so the listener does not fire during the loop. selected ends
        // as the last index whose title equals the argument, or 0 when none does: with titles A,
        // B, C and argument B it is 1.
        for (int i = 0; i < rssFeeds.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(rssFeeds.get(i).title), false);
            if (TextUtils.equals(rssFeeds.get(i).title, requireArguments().getString(FEED_TITLE))) selected = i;
        }
        // A single feed needs no tab bar, so the bar is hidden; its tab still exists and is still
        // selected below.
        tabLayout.setVisibility(rssFeeds.size() > 1 ? View.VISIBLE : View.GONE);
        // Only a new selection loads a feed; reselecting the current tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFeed(rssFeeds.get(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Registered before the first tab is selected, so the load that the selection starts
        // already has a subscriber; unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        // Selecting the tab fires onTabSelected and so showFeed. With no feeds nothing is selected
        // and the list stays empty.
        if (!rssFeeds.isEmpty()) tabLayout.selectTab(tabLayout.getTabAt(selected));
        return view;
    }

    private void showFeed(RssFeed feed) {
        rssFeed = feed;
        // Clearing and notifying first takes the old feed's rows off screen while the new one
        // loads.
        rssFeedItems.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
        rssCellStyleHelper = new RssCellStyleHelper(requireContext(), feed.cellAspectForPhone);
        rssFeedHelper = new RssFeedHelper(requireContext());
        // The tag name is set on the fresh helper before its load starts.
        rssFeedHelper.setRssTagName(feed.tagName);
        // The spinner stays on until a result that did not come from the cache arrives for this
        // feed.
        swipeRefreshLayout.setRefreshing(true);
        rssFeedHelper.loadRssFeed(feed.feedUrls.get(0));
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("FLUX_RSS", feed.title, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent event) {
        // Events for another URL, such as a late reply for a feed the user has left, are dropped.
        // Only a feed's first URL is ever loaded here, so that is the one compared.
        if (rssFeed == null || !TextUtils.equals(event.getRssFeedUrl(), rssFeed.feedUrls.get(0))) return;
        // A cached result leaves the spinner on because the network result is still to come; only
        // a non-cached one ends the refresh.
        if (!event.isFromCache()) swipeRefreshLayout.setRefreshing(false);
        // The helper's list is the one it refills; the screen shows a copy.
        rssFeedItems.clear();
        rssFeedItems.addAll(rssFeedHelper.getRssArticleList());
        recyclerView.getAdapter().notifyDataSetChanged();
        // A cached event with no items keeps the empty view hidden because refreshing is still on;
        // a network event with no items shows it.
        emptyView.setVisibility(rssFeedItems.isEmpty() && !swipeRefreshLayout.isRefreshing() ? View.VISIBLE : View.GONE);
    }

    private void onWebItemClicked(RssFeedItem item, RssWebItemViewAdapter adapter) {
        // Unlocked opens the paid link when present, else the article link. Locked opens the free
        // link only when the feed allows free previews and the item has one, and otherwise shows
        // the locked-content dialog.
        if (!adapter.isLockVisible) {
            openArticle(item, Utils.isEmptyString(item.articlePaidLink) ? item.articleLink : item.articlePaidLink);
        } else if (rssFeed.articleFreePreviewAvailable && !Utils.isEmptyString(item.articleFreeLink)) {
            openArticle(item, item.articleFreeLink);
        } else {
            rssFeedItemHelper.showContentLockedDialog(item.accessPermission);
        }
    }

    private void openArticle(RssFeedItem item, String link) {
        // Captured now, so the resolver below keeps the feed of the tapped item even if another
        // tab is chosen before it runs.
        RssFeed feed = rssFeed;
        WebFragment webFragment = WebFragment.newInstance(new WebFragmentParams.Builder()
                .withTitle(feed.title)
                .withProtectedURLResolver(() -> ProtectedURLHelper.buildRssArticleProtectedUrl(link, item.getRssItemId(), feed.protectionAlgoType))
                .build());
        // The delegate is passed only when the activity implements DialogFragmentDelegate.
        if (requireActivity() instanceof DialogFragmentDelegate)
            webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) requireActivity());
        webFragment.show(getParentFragmentManager(), "web_fragment");
    }

    @Override
    public void onPlayButtonClicked(String rssItemId) {
        // Finds the item by id in the shown list and handles only the first match; an id not in
        // the list does nothing.
        for (RssFeedItem item : rssFeedItems) {
            if (!TextUtils.equals(item.getRssItemId(), rssItemId)) continue;
            // Access is checked against the item's permission first; a denied item gets the lock
            // dialog instead of playback.
            if (!rssFeedItemHelper.isRssFeedItemAccessible(item.accessPermission)) {
                rssFeedItemHelper.showContentLockedDialog(item.accessPermission);
            } else {
                PodcastManager.getPodcastManager().playAudio(PodcastParams.newBuilder().setId(item.getRssItemId())
                        .setTitle(item.title).setSubtitle(item.subtitle).setAudioURL(item.mediaUrl).setImageUrl(item.imageLink).build());
            }
            return;
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register in onCreateView, so a destroyed view gets no load events; a new
        // view registers again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private class RssItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // An audio item is always TYPE_AUDIO whatever its position; other items get the type
            // the style helper gives for their position.
            if (rssFeedItems.get(position).rssFeedItemType == RssFeedItem.FeedItemType.AUDIO) return TYPE_AUDIO;
            return rssCellStyleHelper.resolveCellTypeForPosition(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Audio type uses the audio layout, TYPE_BIG the big web layout, and every other type
            // the small web layout.
            int layout = viewType == TYPE_AUDIO ? R.layout.rss_audio_item_layout
                    : viewType == RssCellStyleHelper.TYPE_BIG ? R.layout.rss_web_item_big_layout : R.layout.rss_web_item_small_layout;
            // A bare anonymous holder is enough because binding works on itemView directly.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RssFeedItem item = rssFeedItems.get(position);
            // The row kind comes from the inflated view's class, so the audio layout must produce
            // an RssAudioItemView and the web layouts an RssWebItemView for the casts to hold.
            if (holder.itemView instanceof RssAudioItemView) {
                ((RssAudioItemView) holder.itemView).fillViewWithData((RssAudioItemView.RssAudioItemViewAdapter) rssFeedItemHelper.getRssFeedItemViewAdapter(item));
                // Audio rows get no click listener here; their play button reaches
                // onPlayButtonClicked through the callback set on the helper.
                return;
            }
            RssWebItemViewAdapter adapter = (RssWebItemViewAdapter) rssFeedItemHelper.getRssFeedItemViewAdapter(item);
            ((RssWebItemView) holder.itemView).fillViewWithData(adapter, v -> Utils.openWebPageInBrowser(requireContext(), item.commentsURL));
            // Set on every bind because holders are reused across positions; it captures this
            // position's item and adapter.
            holder.itemView.setOnClickListener(v -> onWebItemClicked(item, adapter));
        }

        @Override
        public int getItemCount() {
            return rssFeedItems.size();
        }
    }
}
