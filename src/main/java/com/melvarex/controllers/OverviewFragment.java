/*
 * Builds the Home screen as a vertical stack of modules, one per overview entry in the data
 * holder, in that order. buildModules clears the stack, the delegate lists, the RSS link layouts
 * and the child fragments. It then sends each entry by type to an add method that appends views to
 * the catalog view. Issue ids shown by headline and preview modules are collected, and those the
 * data holder lacks are requested once through the worker fragment. Overview and data events
 * rebuild everything; unlock and download events go to the kept delegates; RSS events fill their
 * card.
 */
package com.melvarex.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.adapters.BannerPagerAdapter;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.MainActivity;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CatalogEntry;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PreviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.CatalogFragmentView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RubricPreviewView;
import com.melvarex.views.overview.RubricShortcutsView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Home tab: one module per overview entry of the feed, in the feed's order. It is built again
 * whenever data arrives; issues it shows but doesn't hold yet are asked for once. Pull to refresh
 * reloads the feed. The ad banner slot stays empty (no ad SDK).
 */
public class OverviewFragment extends Fragment {

    /**
     * A loaded feed shows at most its first three items on its card.
     */
    private static final int RSS_PREVIEW_ITEM_COUNT = 3;

    private GenericMagDataHolder genericMagDataHolder;
    private CatalogFragmentView overviewView;
    /**
     * These hold the delegates of the current build only. buildModules clears them, and the unlock
     * and download handlers pass events through them.
     */
    private final List<ALaUneModuleDelegate> aLaUneModuleDelegateList = new ArrayList<>();
    private final List<PreviewModuleDelegate> previewModuleDelegateList = new ArrayList<>();
    /**
     * Keyed by feed URL and kept across rebuilds, so each feed is loaded once per fragment and
     * later builds reuse the list it loaded.
     */
    private final Map<String, RssFeedHelper> rssFeedHelpers = new HashMap<>();
    /**
     * Keyed by feed URL and rebuilt on each build, because the cards these layouts belong to are
     * recreated.
     */
    private final Map<String, LinearLayout> rssLinksLayouts = new HashMap<>();
    /** Issues asked for already: an issue the server doesn't know is not asked for again. */
    private final Set<String> requestedContentIds = new HashSet<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Registration lasts the fragment's whole life, so events can come with no view or while
        // detached; buildModules checks for that.
        EventBus.getDefault().register(this);
        if (savedInstanceState == null) {
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("ACCUEIL", null, null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.overview_fragment_layout, container, false);
        overviewView = swipeRefreshLayout.findViewById(R.id.catalog_fragment_view);
        View scrollView = overviewView.findViewById(R.id.parent_content_view);
        // The pull gesture may start only while the inner scroll view is at its top.
        // canScrollVertically(-1) stays true as long as it can still scroll up.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> scrollView.canScrollVertically(-1));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            WorkerFragment.getWorkerFragment().launchDataWebServicesCalls(false, true);
            // The modules are built again when the data comes; a call refused or failed sends nothing.
            swipeRefreshLayout.setRefreshing(false);
        });
        return swipeRefreshLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first build uses whatever the data holder already has; later builds follow the load
        // events.
        buildModules();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent) {
        buildModules();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        buildModules();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // Unlocking only refreshes the existing headline and preview modules; nothing is rebuilt.
        for (ALaUneModuleDelegate aLaUneModuleDelegate : aLaUneModuleDelegateList) {
            aLaUneModuleDelegate.refreshALaUne();
        }
        for (PreviewModuleDelegate previewModuleDelegate : previewModuleDelegateList) {
            previewModuleDelegate.refreshCovers();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        for (ALaUneModuleDelegate aLaUneModuleDelegate : aLaUneModuleDelegateList) {
            aLaUneModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
        for (PreviewModuleDelegate previewModuleDelegate : previewModuleDelegateList) {
            previewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        RssFeedHelper rssFeedHelper = rssFeedHelpers.get(rssFeedLoadedEvent.getRssFeedUrl());
        LinearLayout linksLayout = rssLinksLayouts.get(rssFeedLoadedEvent.getRssFeedUrl());
        // An event for a feed that has no card in the current build is ignored.
        if (rssFeedHelper == null || linksLayout == null) {
            return;
        }
        // A copy: the helper refills its list on the next load.
        List<RssFeedItem> rssFeedItems = new ArrayList<>(rssFeedHelper.getRssArticleList());
        linksLayout.removeAllViews();
        // A feed with 5 items gives 3 links, and one with 2 items gives 2.
        for (int i = 0; i < rssFeedItems.size() && i < RSS_PREVIEW_ITEM_COUNT; i++) {
            addLink(linksLayout, rssFeedItems.get(i).title, rssFeedItems.get(i).imageLink, null);
        }
        // The links area is hidden when the feed gave no items, for example while it is still
        // loading.
        linksLayout.setVisibility(linksLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void buildModules() {
        // Without a view, or when detached, the require calls in the add methods would throw, so
        // the build is skipped.
        if (overviewView == null || !isAdded()) {
            return;
        }
        // Views and lists are cleared first, so delegates of removed modules no longer get unlock
        // or download events.
        overviewView.clearView();
        aLaUneModuleDelegateList.clear();
        previewModuleDelegateList.clear();
        rssLinksLayouts.clear();
        // The pages of the former banners and application pagers.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // These are the pages of the previous build's pagers. New pagers get fresh ids, so the old
        // pages would otherwise stay in the manager.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        // Committing now removes the old pages before the new pagers add theirs. State loss is
        // allowed because an event can start a build after the state was saved.
        transaction.commitNowAllowingStateLoss();

        // The list may contain duplicates; requestedContentIds filters them below.
        List<String> displayedContentIds = new ArrayList<>();
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {
            switch (overviewEntry.entryType) {
                case A_LA_UNE:
                    displayedContentIds.add(((ALaUneEntry) overviewEntry).contentId);
                    addALaUneModule((ALaUneEntry) overviewEntry);
                    break;
                case RUBRIC_PREVIEW:
                case CATEGORY_PREVIEW:
                    displayedContentIds.addAll(addPreviewModule((PreviewEntry) overviewEntry));
                    break;
                case RUBRIC_SHORTCUT:
                    addRubricShortcutsModule((RubricShortcutEntry) overviewEntry);
                    break;
                case BANNER:
                    addBannerModule((BannerEntry) overviewEntry);
                    break;
                case ASSOCIATED_APPLICATIONS:
                    addAssociatedApplicationsModule((AssociatedApplicationsEntry) overviewEntry);
                    break;
                case RSS_FEED:
                    addRssFeedModule((RssFeedEntry) overviewEntry);
                    break;
                case HIGHLIGHT:
                    addHighlightModule((HighlightEntry) overviewEntry);
                    break;
                case SUBSCRIPTION_HIGHLIGHT:
                    // The subscription card's button opens the store's subscription screen.
                    View subscriptionCard = addCard(overviewEntry.title, null, getString(R.string.overview_subscribe), null);
                    subscriptionCard.findViewById(R.id.card_button).setOnClickListener(v -> performUIAction(new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION)));
                    break;
                case INFO:
                    addInfoModule((InfoEntry) overviewEntry);
                    break;
                case WEB_LINKS:
                    addWebLinksModule((WebLinksEntry) overviewEntry);
                    break;
                case CATALOG:
                    addCatalogModule((CatalogEntry) overviewEntry);
                    break;
                // Ad banner entries and entries of unknown type add nothing.
                case SAS_BANNER:
                case NONE:
                default:
                    break;
            }
        }

        List<String> missingContentIds = new ArrayList<>();
        for (String contentId : displayedContentIds) {
            // Set.add returns false for an id already asked for, so a missing id is requested at
            // most once per fragment, across rebuilds. For ids [a, b, a] that are all missing, the
            // first build asks for [a, b] and later builds ask for nothing.
            if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && requestedContentIds.add(contentId)) {
                missingContentIds.add(contentId);
            }
        }
        if (!missingContentIds.isEmpty()) {
            // All missing ids of this build go out in a single request.
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(missingContentIds);
        }
    }

    /**
     * A null action, as with entries that have none, is ignored.
     */
    private void performUIAction(UIAction uiAction) {
        if (uiAction != null) {
            UIActionManager.performUIAction(requireActivity(), uiAction);
        }
    }

    private void addALaUneModule(ALaUneEntry aLaUneEntry) {
        ALaUneView aLaUneView = new ALaUneView(requireContext());
        overviewView.addChildView(aLaUneView);
        ALaUneModuleDelegate aLaUneModuleDelegate = new ALaUneModuleDelegate(requireActivity());
        // The delegate configures the view now and is kept to receive unlock and download events
        // later.
        aLaUneModuleDelegate.configureALaUneView(aLaUneEntry, aLaUneView);
        aLaUneModuleDelegateList.add(aLaUneModuleDelegate);
    }

    /** Fills the entry from its rubric or category; returns the ids of the issues it shows. */
    private List<String> addPreviewModule(PreviewEntry previewEntry) {
        boolean isRubric = previewEntry instanceof RubricPreviewEntry;
        IssueRubric container = isRubric ? genericMagDataHolder.getRubricById(previewEntry.identifier) : genericMagDataHolder.getCategoryById(previewEntry.identifier);
        // The list is cleared first, so a rebuild does not add the previous build's ids a second
        // time.
        previewEntry.clearDisplayedContentIds();
        // An unknown or empty rubric or category adds no module and returns the empty list, so
        // nothing is requested for it.
        if (container.isNil() || container.getIssueCount() == 0) {
            return previewEntry.getDisplayedContentIds();
        }
        previewEntry.title = container.getRubricName();
        previewEntry.issueCount = container.getIssueCount();
        // This keeps the first getOverviewIssueDisplayRange ids, for example 4 of a container's 10
        // issues.
        previewEntry.addDisplayedContentIds(container.getContentIds().subList(0, container.getOverviewIssueDisplayRange()));
        // An unset (white) colour gives the app's colour, which stays readable on white.
        previewEntry.color = container.getColor() != Color.WHITE ? container.getColor() : requireContext().getColor(R.color.colorPrimary);
        previewEntry.backgroundColor = container.getBackgroundColor();
        previewEntry.titleFontName = container.getTitleFontName();
        previewEntry.iconUrl = container.getIconUrl();

        // A spacer goes above the module, as with every other module.
        overviewView.addSpaceBetweenViews();
        if (isRubric) {
            RubricPreviewView rubricPreviewView = new RubricPreviewView(requireActivity());
            overviewView.addChildView(rubricPreviewView);
            RubricPreviewModuleDelegate delegate = new RubricPreviewModuleDelegate(requireActivity());
            delegate.configureRubricPreviewView((RubricPreviewEntry) previewEntry, rubricPreviewView, true);
            previewModuleDelegateList.add(delegate);
        } else {
            CategoryPreviewView categoryPreviewView = new CategoryPreviewView(requireActivity());
            overviewView.addChildView(categoryPreviewView);
            CategoryPreviewModuleDelegate delegate = new CategoryPreviewModuleDelegate(requireActivity());
            delegate.configureCategoryPreviewView((CategoryPreviewEntry) previewEntry, categoryPreviewView, true);
            previewModuleDelegateList.add(delegate);
        }
        return previewEntry.getDisplayedContentIds();
    }

    private void addRubricShortcutsModule(RubricShortcutEntry rubricShortcutEntry) {
        overviewView.addSpaceBetweenViews();
        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(requireContext());
        for (Map.Entry<String, String> shortcut : rubricShortcutEntry.getAllShortcuts().entrySet()) {
            // The shortcut id is looked up as a rubric, then as a category. If neither is known,
            // the label from the entry is shown.
            IssueRubric container = genericMagDataHolder.getRubricById(shortcut.getKey());
            if (container.isNil()) {
                container = genericMagDataHolder.getCategoryById(shortcut.getKey());
            }
            String name = container.isNil() ? shortcut.getValue() : container.getRubricName();
            rubricShortcutsView.addLink(shortcut.getKey(), name, null);
        }
        rubricShortcutsView.setRubricShortcutsViewCallback(targetContainerId -> {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            uiAction.addParameter("containerId", targetContainerId);
            performUIAction(uiAction);
        });
        overviewView.addChildView(rubricShortcutsView);
    }

    private void addBannerModule(BannerEntry bannerEntry) {
        overviewView.addSpaceBetweenViews();
        BannerView bannerView = new BannerView(requireContext());
        // Each pager needs its own id: its pages are added to the view with that id.
        bannerView.getViewPager().setId(View.generateViewId());
        // The banner pages are child fragments of this fragment; the next buildModules removes
        // them.
        BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(getChildFragmentManager());
        bannerPagerAdapter.setImagesList(bannerEntry.getBannerImageList());
        bannerPagerAdapter.setBannerImageClickListener(bannerImage -> performUIAction(bannerImage.getAction()));
        bannerView.getViewPager().setAdapter(bannerPagerAdapter);
        // Seconds are converted to milliseconds, so a 5-second period gives 5000.
        bannerView.createDotsIfAny(bannerEntry.getBannerImageList().size(), bannerEntry.autoScrollPeriodInSeconds * 1000L);
        overviewView.addChildView(bannerView);
    }

    private void addAssociatedApplicationsModule(AssociatedApplicationsEntry associatedApplicationsEntry) {
        overviewView.addSpaceBetweenViews();
        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(requireContext());
        associatedApplicationsView.setTag(R.string.view_tag_key, associatedApplicationsEntry.identifier);
        // This pager also needs a unique id, for the same reason as the banner pager.
        associatedApplicationsView.getViewPager().setId(View.generateViewId());
        ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(getChildFragmentManager());
        applicationsPagerAdapter.setAssociatedApplicationsList(associatedApplicationsEntry.getAssociatedApplications());
        applicationsPagerAdapter.setAssociatedApplicationClickListener(associatedApplication -> performUIAction(associatedApplication.action));
        associatedApplicationsView.getViewPager().setAdapter(applicationsPagerAdapter);
        AssociatedApplicationsView.AssociatedApplicationsViewAdapter adapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        adapter.title = associatedApplicationsEntry.title;
        // One dot is shown per application.
        adapter.dotsCount = associatedApplicationsEntry.getAssociatedApplications().size();
        associatedApplicationsView.fillViewWithData(adapter);
        overviewView.addChildView(associatedApplicationsView);
    }

    private void addRssFeedModule(RssFeedEntry rssFeedEntry) {
        // Only the first URL of the entry is used, and it keys both RSS maps.
        String feedUrl = rssFeedEntry.feedUrls.get(0);
        View card = addCard(rssFeedEntry.title, null, getString(R.string.see_more), null);
        card.findViewById(R.id.card_button).setOnClickListener(v -> {
            // Only MainActivity can show the feed screen; under any other host the button does
            // nothing.
            if (requireActivity() instanceof MainActivity) {
                ((MainActivity) requireActivity()).showRssFragmentForName(rssFeedEntry.title);
            }
        });
        // The layout is registered before any load starts, so the loaded event can find it.
        rssLinksLayouts.put(feedUrl, card.findViewById(R.id.card_links_layout));
        RssFeedHelper rssFeedHelper = rssFeedHelpers.get(feedUrl);
        if (rssFeedHelper == null) {
            // The first time this feed appears in the fragment's life, it is loaded; the result
            // arrives as an RssFeedLoadedEvent.
            rssFeedHelper = new RssFeedHelper(requireActivity());
            rssFeedHelper.setRssTagName(rssFeedEntry.tagName);
            rssFeedHelpers.put(feedUrl, rssFeedHelper);
            rssFeedHelper.loadRssFeed(feedUrl);
        } else {
            // If the feed was seen before, the new card is filled at once from the helper's
            // current list by calling the handler directly. If that list is still empty, the card
            // stays hidden until the real event comes.
            onRssFeedLoaded(new RssFeedLoadedEvent(feedUrl, false, false));
        }
    }

    private void addHighlightModule(HighlightEntry highlightEntry) {
        View card = addCard(highlightEntry.title, null, highlightEntry.buttonTitle, highlightEntry.backgroundURL);
        // Colours are hex strings parsed by Color.parseColor; an empty string keeps the layout's
        // own colour.
        if (!Utils.isEmptyString(highlightEntry.titleColor)) {
            ((TextView) card.findViewById(R.id.card_title_text_view)).setTextColor(Color.parseColor(highlightEntry.titleColor));
        }
        if (!Utils.isEmptyString(highlightEntry.backgroundColor)) {
            card.findViewById(R.id.card_content_layout).setBackgroundColor(Color.parseColor(highlightEntry.backgroundColor));
        }
        if (!Utils.isEmptyString(highlightEntry.iconUrl)) {
            ImageView iconImageView = card.findViewById(R.id.card_icon_image_view);
            iconImageView.setVisibility(View.VISIBLE);
            // The image loads through the application context, so the request is not tied to this
            // fragment's lifecycle.
            Glide.with(requireContext().getApplicationContext()).load(highlightEntry.iconUrl).into(iconImageView);
        }
        setCardAction(card, highlightEntry.action, highlightEntry.title);
    }

    private void addInfoModule(InfoEntry infoEntry) {
        View card = addCard(infoEntry.title, infoEntry.description, infoEntry.buttonTitle, infoEntry.backgroundURL);
        setCardAction(card, infoEntry.action, infoEntry.title);
    }

    private void addWebLinksModule(WebLinksEntry webLinksEntry) {
        View card = addCard(webLinksEntry.title, null, null, null);
        LinearLayout linksLayout = card.findViewById(R.id.card_links_layout);
        for (WebLink webLink : webLinksEntry.getWebLinks()) {
            // A link without an action is still listed; tapping it does nothing because
            // performUIAction skips null.
            if (webLink.action != null) {
                // The label becomes the title of the full-screen page the action may open, as
                // setCardAction does with a card's title.
                webLink.action.addParameter("fullscreen_fragment", webLink.label);
                if (webLink.protectionAlgoType != null) {
                    webLink.action.addParameter("protection_algorithm", webLink.protectionAlgoType.toString());
                }
            }
            addLink(linksLayout, webLink.label, webLink.iconURL, v -> performUIAction(webLink.action));
        }
        // The links area is always shown for this card, even when the entry has no links.
        linksLayout.setVisibility(View.VISIBLE);
    }

    private void addCatalogModule(CatalogEntry catalogEntry) {
        // hideTitle may be null; Boolean.TRUE.equals treats null as false, so the title is shown.
        View card = addCard(Boolean.TRUE.equals(catalogEntry.hideTitle) ? null : catalogEntry.title, null, null, catalogEntry.imageUrl);
        // A 160 dp minimum height gives an image-only card room even before its image loads.
        card.findViewById(R.id.card_content_layout).setMinimumHeight(Utils.convertDpToPx(requireContext(), 160));
        card.setOnClickListener(v -> {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_CATALOG_VIEW);
            uiAction.addParameter("overview_entries_identifier", catalogEntry.identifier);
            uiAction.addParameter("title", catalogEntry.title);
            performUIAction(uiAction);
        });
    }

    /** The button (or the card without one) runs the action; a web page takes the card's title. */
    private void setCardAction(View card, UIAction action, String title) {
        // Without an action the card stays inert and its button, if any, does nothing.
        if (action == null) {
            return;
        }
        action.addParameter("fullscreen_fragment", title);
        // addCard made the button visible only for a non-empty button title; otherwise the whole
        // card takes the click.
        View button = card.findViewById(R.id.card_button);
        (button.getVisibility() == View.VISIBLE ? button : card).setOnClickListener(v -> performUIAction(action));
    }

    /** A card module; null or empty texts and image are left out. */
    private View addCard(String title, String description, String buttonTitle, String backgroundUrl) {
        overviewView.addSpaceBetweenViews();
        // Inflating against overviewView without attaching gives the card layout params of that
        // parent; addChildView then adds it.
        View card = LayoutInflater.from(requireContext()).inflate(R.layout.overview_card_layout, overviewView, false);
        setTextOrHide(card.findViewById(R.id.card_title_text_view), title);
        setTextOrHide(card.findViewById(R.id.card_description_text_view), description);
        // The button is hidden when it has no title, and setCardAction then puts the click on the
        // card instead.
        setTextOrHide(card.findViewById(R.id.card_button), buttonTitle);
        if (!Utils.isEmptyString(backgroundUrl)) {
            ImageView backgroundImageView = card.findViewById(R.id.card_background_image_view);
            backgroundImageView.setVisibility(View.VISIBLE);
            Glide.with(requireContext().getApplicationContext()).load(backgroundUrl).into(backgroundImageView);
        }
        overviewView.addChildView(card);
        return card;
    }

    private static void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        // A null text and an empty text both hide the view.
        textView.setVisibility(Utils.isEmptyString(text) ? View.GONE : View.VISIBLE);
    }

    private void addLink(LinearLayout linksLayout, String label, String iconUrl, View.OnClickListener onClickListener) {
        View linkView = LayoutInflater.from(requireContext()).inflate(R.layout.overview_card_link_item, linksLayout, false);
        ((TextView) linkView.findViewById(R.id.link_text_view)).setText(label);
        ImageView iconImageView = linkView.findViewById(R.id.link_icon_image_view);
        // The icon slot is hidden when there is no icon URL, so the label moves into its place.
        iconImageView.setVisibility(Utils.isEmptyString(iconUrl) ? View.GONE : View.VISIBLE);
        if (!Utils.isEmptyString(iconUrl)) {
            Glide.with(requireContext().getApplicationContext()).load(iconUrl).into(iconImageView);
        }
        // A null listener, as with RSS preview links, leaves the row with no click action.
        linkView.setOnClickListener(onClickListener);
        linksLayout.addView(linkView);
    }
}
