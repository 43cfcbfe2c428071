/*
 * Shows the details screen for one issue and keeps its buttons and covers in step with ownership,
 * price and download state. onCreate resolves the issue, its rubric and optional category from the
 * shared data holder, and chooses a ContentsListLoader keyed by the category or else the rubric.
 * generateViewAdapters builds one list of view adapters: the header first, then supplements and
 * "more editions" section titles, then suggested issues. issueList holds the Issue for each
 * adapter at the same index, which lets click and download handlers map a row back to its Issue.
 * EventBus events for prices, unlocks, billing, downloads and loaded data then rebuild or patch
 * that list in place.
 */
package com.melvarex.controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;
import com.melvarex.views.cover.IssueDetailsLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueDetailsFragment extends Fragment {
    /**
     * Shared singletons are fetched once in onCreate and used by every handler after that.
     */
    private GenericMagDataHolder genericMagDataHolder;
    private WorkerFragment workerFragment;
    private SecureDataHandler secureDataHandler;
    private DownloadManager downloadManager;
    private LocalStorageManager localStorageManager;
    private OnBillingEventAction onBillingEventAction;

    /**
     * The issue this screen describes. It is resolved from the "contentId" argument and must exist
     * in the data holder, because its fields are read with no null check.
     */
    private Issue issue;
    private IssueRubric issueRubric;
    /**
     * Null when no category id was passed. When it is set and not nil, its colour and issue count
     * take the place of the rubric's.
     */
    private IssueCategory issueCategory;
    /**
     * Raw JSON string from the "action_json" argument. buildReaderParamsBundle parses it each time
     * the reader opens.
     */
    private String readerExtraParams;
    /**
     * Optional colour, stored as a decimal integer string. Any non-empty value is parsed with
     * Integer.valueOf and overrides the rubric and category colours.
     */
    private String color;
    private IssueDetailsLayout issueDetailsLayout;
    private ImageFetcher imageFetcher;
    /**
     * Preview pages for the preview button. configureExtractsList refills it from the issue's
     * extract page numbers.
     */
    private List<ExtractsSlideshowFragment.IssueExtract> extractList;
    private ContentsListLoader contentsListLoader;
    /**
     * Holds one Issue per entry of the layout's adapter list, at the same index. Section titles
     * get a placeholder new Issue(), so a row at index i always maps to issueList.get(i).
     */
    private List<Issue> issueList;

    /**
     * Stores all four values as fragment arguments under fixed keys, so onCreate can read them
     * back after the fragment is recreated.
     */
    public static IssueDetailsFragment newInstance(String issueContentId, String readerExtraParams, String categoryId, String color) {
        IssueDetailsFragment fragment = new IssueDetailsFragment();
        Bundle args = new Bundle();
        args.putString("contentId", issueContentId);
        args.putString("action_json", readerExtraParams);
        args.putString("categoryId", categoryId);
        args.putString("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here, paired with unregistering in onDestroy, keeps the @Subscribe handlers
        // live for the whole fragment lifetime, including while the view is being rebuilt.
        EventBus.getDefault().register(this);

        String issueContentId = requireArguments().getString("contentId");
        readerExtraParams = requireArguments().getString("action_json");
        String categoryId = requireArguments().getString("categoryId");
        color = requireArguments().getString("color");

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        workerFragment = WorkerFragment.getWorkerFragment();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        downloadManager = DownloadManager.getDownloadManager();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        onBillingEventAction = new OnBillingEventAction(requireActivity());

        issue = genericMagDataHolder.getIssueByContentId(issueContentId);
        // Looked up from the issue's own contentId, so every issue has a rubric to fall back on
        // for colour, issue count and subscriptions.
        issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

        // The category takes precedence: suggestions come from the category's id when one was
        // passed, and otherwise from the rubric's id.
        if (categoryId != null) {
            issueCategory = genericMagDataHolder.getCategoryById(categoryId);
            contentsListLoader = new ContentsListLoader(requireContext(), issueCategory.getCategoryId());
        } else {
            contentsListLoader = new ContentsListLoader(requireContext(), issueRubric.getRubricId());
        }

        // Both lists start empty here. They are filled in onViewCreated, once the layout exists.
        extractList = new ArrayList<>();
        issueList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        issueDetailsLayout = (IssueDetailsLayout) inflater.inflate(R.layout.issue_details_layout, container, false);
        // The layout callback is set before the view is returned, so row clicks and
        // bottom-of-scroll events reach issueList and contentsListLoader from the first layout
        // pass on.
        issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);
        return issueDetailsLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The price is only queried for purchasable issues. The answer comes back later as a
        // QueryPriceResultEvent, which replaces the "..." placeholder title.
        if (!issue.isNotPurchasable) {
            workerFragment.queryPriceForIssues(issue.productId);
        }

        // Order matters here. The cover fetcher is created first because the share action reads
        // imageFetcher. Adapters are built before updateAllViews draws them.
        downloadIssueCover();
        issueDetailsLayout.setHeaderViewCallback(headerViewCallback);
        generateViewAdapters();
        issueDetailsLayout.updateAllViews();
        configureExtractsList();

        sendAnalyticTag("fiche_édition_ouverte");
    }

    /**
     * Creates the fetcher for the low-resolution cover and starts a load only when the file is not
     * already cached. The same fetcher later supplies the cover file that is attached when
     * sharing.
     */
    private void downloadIssueCover() {
        imageFetcher = new ImageFetcher(requireActivity(), issue.coverURL, issue.coverTimestamp,
                Bitmap.CompressFormat.JPEG);
        if (!imageFetcher.isImageDownloaded()) {
            // Load the cover thumb if it is not already available
            imageFetcher.loadImage();
        }
    }

    /**
     * Rebuilds both the adapter list and issueList from scratch, so it can be called again after
     * an unlock. Example with two supplements, a category of five issues and three suggestions:
     * index 0 is the header, 1 is the supplements title, 2 and 3 are supplements, 4 is the "more
     * editions" title, and 5 to 7 are suggestions.
     */
    private void generateViewAdapters() {
        if (!issueDetailsLayout.getViewAdaptersList().isEmpty()) {
            issueDetailsLayout.getViewAdaptersList().clear();
        }
        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = new IssueDetailsHeaderView.HeaderViewAdapter();
        headerViewAdapter.coverUrl = issue.coverHDURL;
        headerViewAdapter.coverTimestamp = issue.coverTimestamp;
        headerViewAdapter.placeHolderUrl = issue.coverURL;
        headerViewAdapter.coverSpareUrl = issue.coverSpareURL;
        // The header shares one coverLayerViewCallback with the supplement covers, so download
        // stop and restart buttons behave the same on both.
        headerViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(issue).getAdapterForCoverLayerView();
        headerViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        headerViewAdapter.title = issue.issueName;
        headerViewAdapter.date = Utils.timestampToDateString(issue.publicationTimestamp);
        headerViewAdapter.enrichmentAvailable = issue.hasEnrichment;
        headerViewAdapter.reflowAvailable = issue.hasReflow;
        headerViewAdapter.previewAvailable = !issue.getExtractPagesList().isEmpty();
        headerViewAdapter.audioAvailable = !issue.getArticlesAudioUrls().isEmpty();
        headerViewAdapter.tableOfContentsAvailable = issue.hasTableOfContents;
        // Sharing is offered only when a share URL is configured, and it is turned off for one
        // specific app id below.
        headerViewAdapter.shareAvailable = !AppParameters.SHARE_APP_URL.isEmpty();

        if (AppParameters.APP_ID.equals("com.melvarex.bongard")) {
            headerViewAdapter.shareAvailable = false;
        }

        headerViewAdapter.mainAction = resolveMainButtonTitle();
        // An empty title hides the main button. resolveMainButtonTitle returns "" only for an
        // issue that is neither owned nor purchasable.
        headerViewAdapter.mainActionAvailable = !Utils.isEmptyString(headerViewAdapter.mainAction);
        headerViewAdapter.subscriptionAvailable = resolveSubscriptionButtonVisibility();
        headerViewAdapter.signInAvailable = resolveSignInButtonVisibility();

        // Colour precedence is the argument colour, then a non-nil category colour, then the
        // rubric colour. generateIssueCoverViewAdapter repeats the same order for the triangle
        // colour.
        if (color != null && !color.isEmpty()) {
            headerViewAdapter.actionButtonsColor = Integer.valueOf(color);
        } else {
            headerViewAdapter.actionButtonsColor = issueRubric.getColor();

            if (issueCategory != null && !issueCategory.isNil()) {
                headerViewAdapter.actionButtonsColor = issueCategory.getColor();
            }
        }

        headerViewAdapter.accessibilityDescription = buildAccessibilityDescription();

        // The header must go in at index 0. refreshMainButtonTitle and the download handler both
        // cast element 0 to HeaderViewAdapter.
        issueDetailsLayout.getViewAdaptersList().add(headerViewAdapter);
        issueList.add(issue);

        if (!issue.getSupplementsList().isEmpty()) {
            // The plural form follows the supplement count. The matching placeholder Issue keeps
            // issueList aligned with the adapter list.
            issueDetailsLayout.getViewAdaptersList().add(getResources().getQuantityString(
                    R.plurals.associated_supplements, issue.getSupplementsList().size()));
            issueList.add(new Issue());
        }

        for (Issue supplement : issue.getSupplementsList()) {
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter =
                    generateIssueCoverViewAdapter(supplement);
            issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback =
                    coverLayerViewCallback;
            issueDetailsLayout.getViewAdaptersList().add(issueCoverViewAdapter);
            issueList.add(supplement);
        }

        // The "more editions" title appears only when the source has more than one issue, meaning
        // at least one issue other than this one. It uses the category count when a non-nil
        // category is set, and otherwise the rubric count.
        if ((issueCategory != null) && !issueCategory.isNil()) {
            if (issueCategory.getIssueCount() > 1) {
                issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
                issueList.add(new Issue());
            }
        } else if (issueRubric.getIssueCount() > 1) {
            issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
            issueList.add(new Issue());
        }

        // Suggestions already held by the loader are appended right away. More arrive later
        // through onDataLoaded.
        contentsListLoader.updateIssueList();
        addLoadedSuggestions();
    }

    /**
     * Resolves the title in priority order: first the owned states (cancel, read or download),
     * then hidden for an issue that cannot be bought, then "..." while no price is cached, and
     * finally the formatted purchase label with the price.
     */
    private String resolveMainButtonTitle() {
        String mainButtonTitle = getMainButtonTitleIfIssueDownloaded();

        // Item owned => get "Read"/"Download" title, possibly "Cancel" title if currently downloading/in queue
        if (!Utils.isEmptyString(mainButtonTitle)) {
            return mainButtonTitle;
        }

        // Item not owned and not purchasable => hide button
        if (issue.isNotPurchasable) {
            return "";
        }

        // Item purchasable => get price
        String itemPrice = secureDataHandler.getPriceForProductId(issue.productId);

        // If there is still no available price, return "..."
        if (Utils.isEmptyString(itemPrice)) {
            return "...";
        }

        return getString(R.string.purchase, itemPrice);
    }

    /**
     * Shows the subscribe button only for an issue that is not owned, when at least one visible
     * store subscription covers the issue's rubric. It returns at the first match.
     */
    private boolean resolveSubscriptionButtonVisibility() {
        if (secureDataHandler.isIssueOwned(issue)) {
            return false;
        }

        for (StoreSubscription subscription : genericMagDataHolder.getStoreSubscriptions()) {
            if (subscription.subscriptionIncludesRubric(issueRubric.getRubricId())) {
                if (subscription.isSubscriptionVisible()) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean resolveSignInButtonVisibility() {
        EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();
        // All three conditions must hold: editor subscriptions are enabled, the issue is not
        // owned, and the active editor subscription is not connected.
        return AppParameters.EDITOR_SUBSCRIPTION_ENABLED && !secureDataHandler.isIssueOwned(issue) && !editorSubscription.isConnectedToEditor();
    }

    /**
     * Builds one sentence from name and date, then adds optional reflow and supplement notes. It
     * ends with "downloaded" when the issue is on storage, or with "available" when it is owned
     * but not stored. An unowned, unstored issue gets only a trailing space.
     */
    private String buildAccessibilityDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.access_issue_description, issue.issueName,
                Utils.timestampToDateString(issue.publicationTimestamp)));

        if (issue.hasReflow) {
            builder.append(" ").append(getString(R.string.access_reflow_available));
        }
        if (!issue.getSupplementsList().isEmpty()) {
            builder.append(" ").append(getResources().getQuantityString(
                    R.plurals.access_available_supplements, issue.getSupplementsList().size(),
                    issue.getSupplementsList().size()));
        }

        builder.append(" ");
        if (localStorageManager.isIssueOnStorage(issue)) {
            builder.append(getString(R.string.access_downloaded));
        } else if (secureDataHandler.isIssueOwned(issue)) {
            builder.append(getString(R.string.access_available));
        }

        return builder.toString();
    }

    private void configureExtractsList() {
        if (!extractList.isEmpty()) {
            extractList.clear();
        }
        for (Integer extractPageNumber : issue.getExtractPagesList()) {
            // Extract page numbers are 1-based while the thumbnail helpers take a 0-based index,
            // so page 3 maps to index 2.
            int pageIndex = extractPageNumber - 1;
            String largeExtractUrl = Utils.getHDThumbUrlForIssueAtPageIndex(issue, pageIndex);
            String thumbExtractUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, pageIndex);
            ExtractsSlideshowFragment.IssueExtract issueExtract =
                    new ExtractsSlideshowFragment.IssueExtract(largeExtractUrl, thumbExtractUrl);
            extractList.add(issueExtract);
        }
    }

    /* Billing Events Related Methods */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent priceResultEvent) {
        // The title is left alone once the issue is owned, since it then shows read or download
        // state. It is also left alone when the query brought nothing new.
        if (secureDataHandler.isIssueOwned(issue) || !priceResultEvent.areNewDataAvailable()) {
            return;
        }

        refreshMainButtonTitle(resolveIssuePriceString());
    }

    /**
     * Unlike resolveMainButtonTitle, an empty price here means the store answered without one. It
     * is reported to monitoring and shown as "unavailable" instead of "...".
     */
    private String resolveIssuePriceString() {
        String itemPrice = secureDataHandler.getPriceForProductId(issue.productId);

        if (Utils.isEmptyString(itemPrice)) {
            MonitoringManager.sendMonitoringMessage(requireContext(),
                    MonitoringManager.MonitoringActionType.BILLING_ERROR, issue.productId);
            return getString(R.string.unavailable);
        }

        return getString(R.string.purchase, itemPrice);
    }

    /**
     * Updates the stored adapter first, so a header view created later picks up the same text. It
     * then pushes the text to the header view when one is currently attached.
     */
    private void refreshMainButtonTitle(String mainActionTitle) {
        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter =
                (IssueDetailsHeaderView.HeaderViewAdapter) issueDetailsLayout.getViewAdaptersList()
                        .get(0);
        headerViewAdapter.mainAction = mainActionTitle;

        if (issueDetailsLayout.getHeaderView() != null) {
            issueDetailsLayout.getHeaderView().setMainActionText(headerViewAdapter.mainAction);
        }
    }

    /**
     * An unlock changes ownership. The whole adapter list is rebuilt so the main title,
     * subscription and sign-in visibility, and accessibility text all reflect it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUnlockContentEventReceived(UnlockContentEvent ignored) {
        // The progress message is dismissed only when the fragment is resumed, because
        // onBillingEventAction is tied to the activity shown in the foreground.
        if (isResumed()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }

        generateViewAdapters();
        issueDetailsLayout.updateAllViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Billing events that arrive while the fragment is not resumed are dropped, so no billing
        // UI is driven from a hidden screen.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, issueDetailsLayout);
        }
    }

    /* Issue Download Events Related Methods */

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {
        // Check if event is related to main issue or to supplement/suggestion
        if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), issue.contentId)) {
            // The full view refresh and title update are skipped while a download is RUNNING, to
            // avoid redrawing on every progress tick. Only the cover layer is updated for those
            // events.
            if (issueDownloadEvent.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
                issueDetailsLayout.updateAllViews();
                refreshMainButtonTitle(getMainButtonTitleIfIssueDownloaded());
            }

            // A fresh cover-layer adapter is generated from the issue's current state and placed
            // in the header adapter, so a later rebind of index 0 shows the new download state.
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = generateIssueCoverViewAdapter(issue);
            issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
            IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter =
                    (IssueDetailsHeaderView.HeaderViewAdapter)
                            issueDetailsLayout.getViewAdaptersList().get(0);
            headerViewAdapter.coverLayerViewAdapter = issueCoverViewAdapter.coverLayerViewAdapter;

            // When no header view is attached, the row is rebound from its adapter. Otherwise the
            // event is applied straight to the visible cover layer.
            if (issueDetailsLayout.getHeaderView() == null) {
                issueDetailsLayout.refreshCoverAtIndex(0);
            } else {
                DownloadEventVisitor downloadEventVisitor =
                        new DownloadEventVisitor(issueDownloadEvent);
                downloadEventVisitor.visit(issueDetailsLayout.getHeaderView().getCoverLayerView());
            }
        } else {
            // Finds the row for a supplement or suggestion by content id. The scan covers the
            // whole of issueList, including the main issue at index 0 and the placeholder title
            // rows.
            int issueIndex = -1;
            for (int i = 0; i < issueList.size(); i++) {
                if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), issueList.get(i).contentId)) {
                    issueIndex = i;
                    break;
                }
            }

            // Events for issues not listed on this screen are ignored.
            if (issueIndex < 0) {
                return;
            }

            Issue downloadIssue = issueList.get(issueIndex);
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter =
                    generateIssueCoverViewAdapter(downloadIssue);
            // Only supplements get the stop and restart download callback. Suggested issues are
            // redrawn without it.
            if (issue.getSupplementsList().contains(downloadIssue)) {
                issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback =
                        coverLayerViewCallback;
            }
            // The adapter at the same index is replaced, which keeps it in step with issueList.
            // The row is then rebound when off-screen, or updated through the visitor when
            // visible.
            issueDetailsLayout.getViewAdaptersList().set(issueIndex, issueCoverViewAdapter);
            IssueCoverView issueCoverView =
                    issueDetailsLayout.getIssueCoverViewAtIndex(issueIndex);

            if (issueCoverView == null) {
                issueDetailsLayout.refreshCoverAtIndex(issueIndex);
            } else {
                DownloadEventVisitor downloadEventVisitor =
                        new DownloadEventVisitor(issueDownloadEvent);
                downloadEventVisitor.visit(issueCoverView);
            }
        }
    }

    /* Actions related methods */

    private String getMainButtonTitleIfIssueDownloaded() {
        // Gives a title only for an owned issue. "Cancel" wins while the issue is the current
        // download or queued, then "Read" once it is stored, otherwise "Download". An unowned
        // issue gets "", which callers take as the cue to check purchase state.
        if (secureDataHandler.isIssueOwned(issue)) {
            // If the issue is currently downloading or in queue to be downloaded, set to Cancel
            if ((downloadManager.getCurrentlyDownloadingIssue() == issue) ||
                    downloadManager.isIssueInDownloadQueue(issue)) {
                return getString(R.string.cancel);
            }

            // If the issue is already downloaded on the device, set to Read
            if (localStorageManager.isIssueOnStorage(issue)) {
                return getString(R.string.read);
            }

            // If still not downloaded, set label to "Download"
            return getString(R.string.download);
        }

        // If no label is specified, main button will get hidden
        return "";
    }

    /**
     * This method is called on cover press. It can either download an issue if it has been bought or
     * display an enlarged cover if not.
     */
    private void performCoverAction(boolean canCancelDownload) {
        // The owned branch matches performMainAction. The cover press passes false, so tapping the
        // cover never cancels a running download and falls through to read or download.
        if (secureDataHandler.isIssueOwned(issue)) { // Item is owned
            // If the issue is already downloading and action asks for cancel, then cancel it
            if (canCancelDownload &&
                    (downloadManager.getCurrentlyDownloadingIssue() == issue ||
                            downloadManager.isIssueInDownloadQueue(issue))) {
                downloadManager.cancelDownload(issue);
                return;
            }

            // If the issue is already downloaded on the device, then display it
            if (localStorageManager.isIssueOnStorage(issue)) {
                new ReadIssueAction(requireContext()).execute(issue, buildReaderParamsBundle());
            } else {
                // Else trigger a download
                issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(requireContext(), issue);
                // The cover layer is rebound right after queuing, so it shows the download state
                // without waiting for the first download event.
                configureCoverLayer();
            }
        } else {
            // Else enlarge the cover
            List<ExtractsSlideshowFragment.IssueExtract> extractList = new ArrayList<>();
            // For an unowned issue, a one-item slideshow of page index 0, the cover page, serves
            // as the enlarged cover.
            String largeExtractUrl = Utils.getHDThumbUrlForIssueAtPageIndex(issue, 0);
            String thumbExtractUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(issue, 0);
            extractList.add(new ExtractsSlideshowFragment.IssueExtract(largeExtractUrl, thumbExtractUrl));

            ExtractsSlideshowFragment.newInstance(issue.contentId, extractList)
                    .show(requireActivity().getSupportFragmentManager(), "extracts_fragment");
        }
    }

    /**
     * Owned issues are cancelled, read or downloaded as in performCoverAction. An unowned issue
     * starts a purchase, and its outcome arrives through billing and unlock events.
     */
    private void performMainAction(boolean canCancelDownload) {
        if (secureDataHandler.isIssueOwned(issue)) { // Item is owned
            // If the issue is already downloading and action asks for cancel, then cancel it
            if (canCancelDownload &&
                    (downloadManager.getCurrentlyDownloadingIssue() == issue ||
                            downloadManager.isIssueInDownloadQueue(issue))) {
                downloadManager.cancelDownload(issue);
                return;
            }

            // If the issue is already downloaded on the device, then display it
            if (localStorageManager.isIssueOnStorage(issue)) {
                new ReadIssueAction(requireContext()).execute(issue, buildReaderParamsBundle());
            } else {
                // Else trigger a download
                issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                DownloadIssueAction.execute(requireContext(), issue);
                configureCoverLayer();
            }
        } else {
            // Else trigger a purchase
            workerFragment.purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
        }
    }

    /**
     * Expects a JSON object with START_PAGE, PAGED_SEARCH_KEYWORDS and PAGED_SEARCH_LOOKUP_PAGES.
     * A missing key or wrong type throws JSONException, which is caught and leaves whatever was
     * put before it. For example, {"START_PAGE":5,"PAGED_SEARCH_KEYWORDS":["a"]} yields START_PAGE
     * 5 and the keyword list, but no lookup pages. An empty or null string gives an empty Bundle.
     */
    private Bundle buildReaderParamsBundle() {
        Bundle readerParams = new Bundle();
        if (!Utils.isEmptyString(readerExtraParams)) {
            try {
                JSONObject jsonObject = new JSONObject(readerExtraParams);
                readerParams.putInt("START_PAGE", jsonObject.getInt("START_PAGE"));
                ArrayList<String> pagedSearchKeywords = new ArrayList<>();
                JSONArray pagedSearchKeywordsJSONArray = jsonObject.getJSONArray("PAGED_SEARCH_KEYWORDS");
                for (int i = 0; i < pagedSearchKeywordsJSONArray.length(); i++) {
                    String keyword = pagedSearchKeywordsJSONArray.getString(i);
                    pagedSearchKeywords.add(keyword);
                }
                readerParams.putStringArrayList("PAGED_SEARCH_KEYWORDS", pagedSearchKeywords);

                ArrayList<Integer> pagedSearchLookupPages = new ArrayList<>();
                JSONArray pagedLookupPagesJSONArray = jsonObject.getJSONArray("PAGED_SEARCH_LOOKUP_PAGES");
                for (int i = 0; i < pagedLookupPagesJSONArray.length(); i++) {
                    int value = pagedLookupPagesJSONArray.getInt(i);
                    pagedSearchLookupPages.add(value);
                }
                readerParams.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", pagedSearchLookupPages);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return readerParams;
    }

    /**
     * Calls getHeaderView() with no null check, so it must run while the header view is attached.
     * It is reached only from button and cover presses on that header.
     */
    private void configureCoverLayer() {
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = issueBinderVisitor.getAdapterForCoverLayerView();
        coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        issueDetailsLayout.getHeaderView().getCoverLayerView().fillViewWithData(coverLayerViewAdapter);
    }

    /**
     * Every tag carries the issue name, publisher code and content id, so events can be tied to
     * one issue.
     */
    private void sendAnalyticTag(String tagLabel) {
        AnalyticTag tag = AnalyticTag.newInstance(tagLabel);
        tag.addParameter("nom", issue.issueName);
        tag.addParameter("code", issue.idForPublisher);
        tag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        // Hides the spinner shown by onScrollBottomReached. It then pulls the loader's updated
        // list and appends only issues not already shown.
        issueDetailsLayout.setProgressShown(false);
        contentsListLoader.updateIssueList();
        addLoadedSuggestions();
    }

    /**
     * Copies the loader's list and removes every issue already in issueList (by Issue.equals),
     * then appends the rest to both lists. The layout is told the insert start and count. Example:
     * with 6 rows shown and a loader list of 8, of which 2 are already shown, 6 adapters are added
     * at index 6.
     */
    private void addLoadedSuggestions() {
        List<Issue> newIssueList = new ArrayList<>(contentsListLoader.getIssueList());
        newIssueList.removeAll(issueList);
        int startInserting = issueList.size();
        int itemCount = newIssueList.size();
        for (Issue loadedIssue : newIssueList) {
            issueList.add(loadedIssue);
            issueDetailsLayout.getViewAdaptersList().add(generateIssueCoverViewAdapter(loadedIssue));
        }
        issueDetailsLayout.appendAdaptersWithData(startInserting, itemCount);
    }

    /**
     * The parameter shadows the issue field. The cover adapter is built for the given issue, while
     * the colour still follows the screen's argument, category or rubric precedence.
     */
    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue) {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter =
                new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();
        if (color != null && !color.isEmpty()) {
            issueCoverViewAdapter.triangleViewAdapter.triangleColor = Integer.valueOf(color);
        } else {
            issueCoverViewAdapter.triangleViewAdapter.triangleColor = issueRubric.getColor();

            if (issueCategory != null && !issueCategory.isNil()) {
                issueCoverViewAdapter.triangleViewAdapter.triangleColor =
                        issueCategory.getColor();
            }
        }
        return issueCoverViewAdapter;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate. Without it the bus would keep delivering
        // events to a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /* Click listeners */

    private final IssueDetailsHeaderView.HeaderViewCallback headerViewCallback =
            new IssueDetailsHeaderView.HeaderViewCallback() {
                @Override
                public void onCoverPressed() {
                    // A cover press is ignored when the main button would be hidden, which covers
                    // an issue that is neither owned nor purchasable.
                    if (!Utils.isEmptyString(resolveMainButtonTitle())) {
                        performCoverAction(false);
                    }
                }

                @Override
                public void onPreviewButtonPressed() {
                    // Uses the extract list built in onViewCreated, and shows the slideshow as a
                    // dialog fragment over this screen.
                    ExtractsSlideshowFragment.newInstance(issue.contentId, extractList)
                            .show(requireActivity().getSupportFragmentManager(), "extracts_fragment");
                }

                @Override
                public void onAudioButtonPressed() {
                    UIAction playlistAction = new UIAction(UIAction.UIActionType.OPEN_AUDIO_PLAYLIST);
                    playlistAction.addParameter("contentId", issue.contentId);
                    playlistAction.addParameter("color", color);
                    UIActionManager.performUIAction(requireActivity(), playlistAction);
                }

                @Override
                public void onMoreButtonPressed() {
                    // Opens a Dialog with TOC or Share options
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    List<String> actions = new ArrayList<>();
                    String tableOfContents = getResources().getString(R.string.contents);
                    String share = getResources().getString(R.string.share_action);
                    actions.add(tableOfContents);
                    actions.add(share);
                    builder.setItems(actions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                onTableOfContentsButtonPressed();
                            } else {
                                onShareButtonPressed();
                            }
                        }
                    });
                    builder.create().show();
                }

                @Override
                public void onTableOfContentsButtonPressed() {
                    TableOfContentsFragment toc = TableOfContentsFragment.newInstance(issue.contentId);
                    // The table of contents is shown inside a full-screen dialog fragment, with
                    // the contents string as its title.
                    FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(-1);
                    fullscreenFragment.setChildFragment(toc, getString(R.string.contents));
                    fullscreenFragment.show(requireActivity().getSupportFragmentManager(), "table_of_contents");
                }

                @Override
                public void onShareButtonPressed() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(R.string.app_name)));
                    String shareAppUrl = Utils.appendLocaleParameters(AppParameters.SHARE_APP_URL);
                    String messageBody;
                    if (!AppParameters.WEB_PREVIEW_TEMPLATE_URL.isEmpty() && !issue.webPreviewDisabled) {
                        // The template's CONTENT_ID and LOCAL placeholders are replaced with the
                        // issue id and the device language code. A preview link is added only when
                        // a template is set and the issue allows web preview.
                        String previewUrl = AppParameters.WEB_PREVIEW_TEMPLATE_URL.replace("CONTENT_ID", issue.contentId).replace("LOCAL", Locale.getDefault().getLanguage());
                        messageBody = getString(R.string.share_edition_message_with_preview,
                                issue.issueName, getString(R.string.app_name), previewUrl, shareAppUrl);
                    } else {
                        messageBody = getString(R.string.share_edition_message, issue.issueName,
                                getString(R.string.app_name), shareAppUrl);
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                    // The cover is attached only when it is already cached, so sharing never waits
                    // on a download. The FileProvider authority is the package name plus
                    // ".provider".
                    if (imageFetcher.isImageDownloaded()) {
                        Uri uri = FileProvider.getUriForFile(requireContext().getApplicationContext(), requireContext().getPackageName() + ".provider", new File(imageFetcher.getImageFilePath()));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.select_app_to_share)));
                    sendAnalyticTag("édition_partagée");
                }

                @Override
                public void onMainActionButtonPressed() {
                    // Passing true lets the main button cancel an issue that is downloading or
                    // queued, which matches its "Cancel" title.
                    performMainAction(true);
                }

                @Override
                public void onArticleActionButtonPressed() {
                    Bundle readerExtraParams = buildReaderParamsBundle();
                    // Copies the usual reader parameters and adds REFLOW_FORCED_OPEN so the reader
                    // opens in article view.
                    readerExtraParams.putBoolean("REFLOW_FORCED_OPEN", true);
                    new ReadIssueAction(requireContext()).execute(issue, readerExtraParams);
                }

                @Override
                public void onSubscribeButtonPressed() {
                    UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
                    uiAction.addParameter("rubricId", issueRubric.getRubricId());
                    UIActionManager.performUIAction(requireActivity(), uiAction);
                }

                @Override
                public void onSignInButtonPressed() {
                    UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
                    UIActionManager.performUIAction(requireActivity(), uiAction);
                }
            };

    /**
     * Both buttons act on the download manager's current download, not on a particular cover. Stop
     * runs only while a download is running, and restart only while none is.
     */
    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    private final IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback = new IssueDetailsLayout.IssueDetailsLayoutCallback() {
        @Override
        public void onItemClickedAtIndex(int index) {
            // Supplement rows need the parent issue to be owned. They are read when stored,
            // otherwise queued for download. Other rows open a new issue details screen with this
            // screen's colour.
            if (issueList.get(index).isSupplement) {
                if (secureDataHandler.isIssueOwned(issue)) {
                    Issue supplement = issueList.get(index);
                    // Render the associated supplement if it is downloaded
                    if (localStorageManager.isIssueOnStorage(supplement)) {
                        new ReadIssueAction(requireActivity()).execute(supplement);
                    } else { // If not downloaded, sends the download action
                        supplement.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                        DownloadIssueAction.execute(requireActivity(), supplement);
                    }
                } else {
                    // Else alerts user that the parent issue should be bought first
                    MaterialDialog.MaterialDialogBuilder materialDialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireActivity()).withTitle(getString(R.string.app_name)).withMessage(getString(R.string.buy_issue_to_access_supplement));
                    materialDialogBuilder.setPositiveButton(R.string.ok);
                    materialDialogBuilder.build().showDialog();
                }
            } else {
                UIAction issueDetailsUIAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
                issueDetailsUIAction.addParameter("contentId", issueList.get(index).contentId);
                issueDetailsUIAction.addParameter("color", color);
                UIActionManager.performUIAction(requireActivity(), issueDetailsUIAction);
            }
        }

        @Override
        public void onScrollBottomReached() {
            // The spinner is shown only when the loader reports that it started a load.
            // onDataLoaded hides it when the data arrives.
            if (contentsListLoader.loadMoreContentIfAvailable()) {
                issueDetailsLayout.setProgressShown(true);
            }
        }
    };
}
