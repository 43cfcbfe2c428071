/*
 * Runs a document reader screen that takes its document, display options and start page from the
 * launch extras, and restores saved choices from the default shared preferences. A data-holder
 * fragment found or added by tag owns the document. The reader view fragment and the parent layout
 * report back through two callback objects. Page moves drive enrichment filling, interstitial
 * scheduling, reading-time tagging, the twin-view thumbnail and a previous-page stack. For
 * right-to-left documents, indexes passed to or from the reflow screen and taken from the launch
 * bundle are mirrored as count minus index minus one. Preview mode opens a buy popup and locks
 * rotation, and the current view index is saved on stop under a per-issue key.
 */
package com.melvarex.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.model.AppParameters;
import com.melvarex.reader.ad.InterstitialManager;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends AppCompatActivity {

    /**
     * Parsed from the launch extras in onCreate; its content id is replaced from saved state in
     * onRestoreInstanceState.
     */
    private DocumentParams documentParams;

    private ReaderViewController readerViewController;

    /**
     * Shared with the view controller and also used to load the small twin-view bitmap for each
     * page shown.
     */
    private DocumentThumbnailFetcher documentThumbnailFetcher;

    private ReaderParentLayout readerParentLayout;

    private PreviewManager previewManager;

    /**
     * Set once the reader view reports the document ready; onResume checks it so the preview never
     * starts on an uninitialised document.
     */
    private boolean isDocumentInitialised;

    /**
     * Looked up by tag before being created, so a recreated activity reuses the fragment the
     * fragment manager restored instead of adding a second one.
     */
    private ReaderDataHolder readerDataHolder;

    private ReaderSearchViewController readerSearchViewController;

    private ReaderEventsManager readerEventsManager;

    /**
     * This identifies the name of the shared preference entry that refers
     * to the last page number seen by the user
     */
    private String pageNumberPrefName;
    /**
     * Created once in initialiseReaderData and reused both to clear saved search keywords and to
     * save the last page in onStop.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences userPrefs;
    /**
     * Fallback start page when nothing is saved for the issue: it stays 0 for left-to-right
     * documents and becomes the last index for right-to-left ones.
     */
    private int firstPageIndex;
    /**
     * One-shot switch read by updatePreviousPageStack: when false, the next page left is not
     * pushed and the switch flips back to true.
     */
    private boolean shouldAddPageToPreviousPageStack;

    /**
     * Zero-based page indexes that have reflow content; a background thread appends while the UI
     * thread runs a disjoint check, which a copy-on-write list allows without locking.
     */
    private List<Integer> pagesWithReflow;

    /**
     * Written by the reflow-loading thread and read on the UI thread; true when any reflow entry
     * lacks pages, which keeps the reflow button shown on every page.
     */
    private volatile boolean isReflowNotComplete;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();

        documentParams = new DocumentParams();
        // Must run before initialiseReaderData, which reads the decryption key and content id from
        // these parameters.
        documentParams.parseParametersFromBundle(this, extras);

        // Paired with the unregister in onDestroy; thumbnail events arrive through
        // onThumbnailExtracted.
        EventBus.getDefault().register(this);

        initialiseReaderData(extras);

        // Must exist before setUpReaderDefaultOptions, which tags the restored options through it.
        readerEventsManager = ReaderEventsManager.newInstance(documentParams.issueContentName,
                documentParams.issueContentId, documentParams.idForPublisher);

        // The view and fragment lookups in initialiseHelpers and setUpReaderDefaultOptions depend
        // on this layout being set first.
        setContentView(R.layout.reader_parent_layout);

        initialiseHelpers();

        InterstitialManager.getInstance().init(this);
        documentParams.loadAds();

        // Also builds pageNumberPrefName, which computeStartPage needs, so it must come before the
        // start page is chosen.
        setUpReaderDefaultOptions(extras, savedInstanceState);

        // Created before loadReflowData starts its thread, since that thread writes into it.
        pagesWithReflow = new CopyOnWriteArrayList<>();

        loadReflowData();

        // Start reading at desired page, else follow logic stored in preference manager
        if (savedInstanceState == null) {
            // Only a fresh launch jumps to a start page; a recreated activity skips this.
            int startPage = computeStartPage(extras);
            startReadingFromPage(startPage);
        }

        // The device's smallest screen width, converted from dp to pixels, is the target size for
        // extracted thumbnails; the completion callback does nothing with the bitmap.
        int desiredSmallestDimension = Utils.convertDpToPx(this, getResources().getConfiguration().smallestScreenWidthDp);

        readerDataHolder.extractThumbnailsFromDocument(desiredSmallestDimension, new ReaderDataHolder.ThumbnailCallback() {
            @Override
            public void onExtractionCompleted(Bitmap bitmap) {
            }
        });

        configureReaderOrientation();

        // getBoolean gives false when the extra is absent.
        boolean reflowActivityForcedOpen = extras.getBoolean("REFLOW_FORCED_OPEN");
        // Opening reflow only on a fresh launch keeps a rotation from opening it again; the
        // handler itself returns early if no page is current yet.
        if (reflowActivityForcedOpen && savedInstanceState == null) {
            readerParentLayoutCallback.onOpenReflowButtonClicked();
        }
    }


    private void initialiseReaderData(Bundle extras) {
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = userPrefs.edit();

        // After recreation the fragment manager already holds the holder under this tag, so a new
        // one is built only on the first creation.
        readerDataHolder = (ReaderDataHolder) getSupportFragmentManager().findFragmentByTag("reader_data_holder");

        if (readerDataHolder == null) {
            readerDataHolder = ReaderDataHolder.newInstance(
                    extras.getString("ISSUE_DIR_PATH"),
                    extras.getString("DOCUMENT_NAME"),
                    documentParams.pdfDecryptionKey);

            // commitAllowingStateLoss lets the holder be added even if the activity state was
            // already saved, instead of throwing.
            getSupportFragmentManager().beginTransaction()
                    .add(readerDataHolder, "reader_data_holder")
                    .commitAllowingStateLoss();
        }

        readerDataHolder.setContentId(getIssueContentId());

        String readingDirection = extras.getString("readingDirection");
        readerDataHolder.setReadingDirection(readingDirection);

        String linkColor = extras.getString("pdfLinksColor");
        int linkColorInt = ContextCompat.getColor(this, R.color.link_color);

        // Only a non-empty extra replaces the resource colour; it must be a string
        // Color.parseColor accepts, such as a hex value.
        if (!Utils.isEmptyString(linkColor)) {
            linkColorInt = Color.parseColor(linkColor);
        }

        readerDataHolder.setReaderBackgroundColor(AppParameters.READER_BACKGROUND_COLOR);
        readerDataHolder.setLinkColor(linkColorInt);

        // The extra is a string: only "1" disables zooming, and a missing key leaves zooming
        // enabled.
        boolean isZoomingDisabled = extras.containsKey("zoomDisabled") &&
               (Integer.parseInt(extras.getString("zoomDisabled")) == 1);
        readerDataHolder.setZoomingDisabled(isZoomingDisabled);

        String landscapeMode = extras.getString("landscapeMode");
        readerDataHolder.setLandscapeMode(landscapeMode);

        String defaultScaleMode = extras.getString("singlePageScaleMode");
        readerDataHolder.setPageScaleMode(defaultScaleMode);

        // Mandatory to init the firstPageIndex
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // For example, a 40-page right-to-left document starts by default at index 39.
            firstPageIndex = readerDataHolder.getDocumentPagesCount() - 1;
        }
        // Back history starts empty on every creation, including after a rotation.
        readerDataHolder.clearPreviousPageStack();
    }


    private void initialiseHelpers() {
        // The reader fragment is declared in the layout, so this lookup only works after
        // setContentView.
        readerViewController = (ReaderViewController) getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        readerViewController.setDocumentReaderViewCallback(documentReaderViewCallback);

        documentThumbnailFetcher = new DocumentThumbnailFetcher();
        readerViewController.setCachedThumbnailFetcher(documentThumbnailFetcher);

        previewManager = PreviewManager.getPreviewManager();
    }


    private void setUpReaderDefaultOptions(Bundle extras, Bundle savedInstanceState) {
        readerParentLayout = findViewById(R.id.reader_root_view);
        readerParentLayout.setReaderParentLayoutCallback(readerParentLayoutCallback);

        boolean isReaderInLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Single page needs the saved preference, support from the controller and a landscape
        // screen; in portrait it is always off whatever the preference says.
        boolean isSinglePageActivated = userPrefs.getBoolean(ReaderMenuFragment.SINGLE_PAGE_PREF_NAME, false)
                && readerViewController.isSinglePageModeAvailable() && isReaderInLandscape;
        readerViewController.toggleSinglePageMode(false, isSinglePageActivated);

        boolean isNightModeActivated = userPrefs.getBoolean(ReaderMenuFragment.NIGHT_MODE_PREF_NAME, false);
        readerViewController.setNightModeActivated(isNightModeActivated, false);

        // Twin view defaults to on when never set, while night mode and single page default to
        // off.
        boolean isTwinViewActivated = userPrefs.getBoolean(ReaderMenuFragment.TWIN_VIEW_PREF_NAME, true);
        readerViewController.setTwinViewEnabled(isTwinViewActivated);
        readerParentLayout.setTwinViewEnabled(isTwinViewActivated);

        // Clearing old keywords and tagging the options happen once per launch, not on every
        // rotation.
        if (savedInstanceState == null) {
            // Clears former saved searched keywords
            preferencesEditor.remove("suggested_keyword").remove("filtered_keyword").apply();
            readerEventsManager.tagNightModeOption(isNightModeActivated);
            readerEventsManager.tagTwinViewOption(isTwinViewActivated);
        }

        // Orientation is tagged on every creation, so each rotation tags it again; single page is
        // tagged only in landscape.
        readerEventsManager.tagReaderInLandscape(isReaderInLandscape);

        if (isReaderInLandscape) {
            readerEventsManager.tagSinglePageOption(isSinglePageActivated);
        }

        // The key is built from a string resource and the issue content id, so each issue
        // remembers its own last page.
        pageNumberPrefName = getString(R.string.page_number_preference_name, documentParams.issueContentId);
        readerSearchViewController = new ReaderSearchViewController(readerParentLayout.getReaderSearchView(), readerViewController);
        readerSearchViewController.setPageCount(readerDataHolder.getDocumentPagesCount());

        // Parses from bundle either free search parameters (keywords) or paged search
        if (savedInstanceState == null) {
            // After recreation, search state comes from onRestoreInstanceState instead of the
            // launch extras.
            readerSearchViewController.parseSearchDataFromBundle(extras);
        }
    }


    /**
     * Set on the view controller in initialiseHelpers; it receives document, tap, page and motion
     * events.
     */
    private final DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderView.DocumentReaderViewCallback() {

        // A single runnable instance lets removeCallbacks cancel a pending hide before a new one
        // is posted.
        private final Runnable hideTwinViewAction = () -> readerParentLayout.setTwinViewShown(false);

        @Override
        public void onDocInitialised() {
            if (readerViewController.getCurrentPageIndex() == 0) {
                // When the reader opens on view index 0, the twin-view thumbnail for page 0 is
                // loaded here.
                configureTwinViewForPageAtIndex(0);
            }

            isDocumentInitialised = true;
            // The flag is set first so that a later onResume can also start the preview.
            performAfterDocInitialised();
        }

        @Override
        public void onTapMainDocArea() {
            readerParentLayout.post(hideTwinViewAction);
            EventBus.getDefault().post(new HideEnrichmentEvent());
        }

        @Override
        public void onMoveToPageAtIndex(int pageIndex) {
            // Pending interstitials from the page left are dropped before new ones are scheduled
            // for this page.
            InterstitialManager.getInstance().cancelPendingInterstitials();
            // A view index can map to several document pages; an empty list means nothing is
            // filled, shown or timed.
            List<Integer> pageIndexes = readerDataHolder.getPageIndexForViewIndex(pageIndex);

            if (pageIndexes.isEmpty()) {
                return;
            }
            readerViewController.fillSelectedPageWithEnrichment(pageIndexes);

            for (int i = 0; i < pageIndexes.size(); i++) {
                // Interstitials take one-based page numbers, so document index 4 asks for page 5.
                InterstitialManager.getInstance().showInterstitialForPage(getSupportFragmentManager(), pageIndexes.get(i) + 1);
            }

            checkIfReflowButtonShouldBeDisplayed();

            readerEventsManager.startCountingTimeForPages(pageIndexes);

            int applicableIndex = pageIndex;

            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // For example, in a 10-page right-to-left document view index 2 gives thumbnail
                // index 7.
                applicableIndex = readerDataHolder.getDocumentPagesCount() - pageIndex - 1;
            }

            configureTwinViewForPageAtIndex(applicableIndex);
        }

        private void configureTwinViewForPageAtIndex(int pageIndex) {
            int bitmapSize = Utils.convertDpToPx(ReaderActivity.this, 150);
            // The thumbnail is requested at 150 dp converted to pixels and handed to the layout
            // when ready.
            documentThumbnailFetcher.loadBitmapForPageAtIndex(pageIndex, bitmapSize, bitmap -> readerParentLayout.setTwinViewBitmap(bitmap));
        }

        @Override
        public void onMovedOffPageAtIndex(int pageIndex) {
            // The stack push runs before the page's enrichment is cleared and its reading time is
            // closed.
            updatePreviousPageStack(pageIndex);
            readerViewController.clearEnrichmentInCurrentPage();
            readerEventsManager.tagMovedOffPages();
        }


        @Override
        public void onVisibleRectangleMotion(RectF visibleRectangle, float translationY, float currentScaleFactor) {
            // With twin view disabled, nothing is drawn and the twin view is never shown.
            if (!readerParentLayout.isTwinViewEnabled() ) {
                return;
            }

            readerParentLayout.drawVisibleRectangleOnJoystickView(visibleRectangle);

            // The twin view only appears when zoomed past 1.0, or when single page in landscape is
            // on.
            if (!readerViewController.isSinglePageInLandscapeActivated() && currentScaleFactor <= 1.0f) {
                return;
            }

            // A vertical translation above 20 shows the twin view; removing the pending hide
            // before posting a new one means continued motion restarts the 7-second timer rather
            // than stacking hides.
            if (translationY > 20.0f) {
                readerParentLayout.setTwinViewShown(true);

                readerParentLayout.removeCallbacks(hideTwinViewAction);
                readerParentLayout.postDelayed(hideTwinViewAction, 7000L);
            }
        }

        @Override
        public void onDocMotion() {
        }
    };


    /**
     * Also called directly from onCreate to force the reflow screen open.
     */
    final ReaderParentLayout.ReaderParentLayoutCallback readerParentLayoutCallback = new ReaderParentLayout.ReaderParentLayoutCallback() {
        @Override
        public void onPreviousPageButtonClicked() {
            // Turning the switch off stops the move-off caused by goToPage from being pushed back,
            // which would otherwise bounce between the same two pages.
            shouldAddPageToPreviousPageStack = false;

            // A value of -1 means the stack is empty: nothing moves, but the click is still tagged
            // with -1.
            int pageToShowIndex = readerDataHolder.popLastPageIndexFromStack();

            if (pageToShowIndex > -1) {
                readerViewController.goToPage(pageToShowIndex);
                updatePreviousPageButtonVisibility();
            }

            readerEventsManager.tagPreviousPageButtonClicked(pageToShowIndex);
        }

        @Override
        public void onOpenMenuButtonClicked() {
            // Search is dismissed and the twin view hidden before the menu opens over the reader.
            readerSearchViewController.dismissSearchView();
            readerParentLayout.setTwinViewShown(false);

            ReaderMenuFragment.ReaderMenuOptions menuOptions = new ReaderMenuFragment.ReaderMenuOptions();
            menuOptions.isSearchEnabled = documentParams.isSearchEnabled;
            menuOptions.documentHasIndexes = documentParams.documentHasIndexes;
            menuOptions.hasTableOfContents = documentParams.hasTableOfContents;
            menuOptions.hasReflow = documentParams.reflowAvailable;

            ReaderMenuFragment readerMenuFragment = ReaderMenuFragment.newInstance(menuOptions);
            readerMenuFragment.show(getSupportFragmentManager(), "reader_menu_fragment");
        }

        @Override
        public void onOpenReflowButtonClicked() {
            readerSearchViewController.dismissSearchView();

            Intent reflowIntent = new Intent(ReaderActivity.this, ReflowActivity.class);

            int activeIndex = readerViewController.getCurrentPageIndex();
            if (activeIndex == -1) {
                // No current page means the reflow screen is not launched at all.
                return;
            }
            int applicableIndex = activeIndex;

            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // The reflow screen always works in document order, so it is told LEFT_TO_RIGHT;
                // for example, in a 20-page right-to-left document view index 0 is sent as page
                // 19.
                applicableIndex = (readerDataHolder.getDocumentPagesCount() - activeIndex) - 1;
            }
            reflowIntent.putExtra("CURRENT_PAGE", applicableIndex);

            reflowIntent.putExtra("contentId", documentParams.issueContentId);
            reflowIntent.putExtra("ID_FOR_PUBLISHER", documentParams.idForPublisher);
            reflowIntent.putExtra("ISSUE_ROOT_DIR", readerDataHolder.getIssueRootPath());
            reflowIntent.putExtra("READING_DIRECTION", ReaderDataHolder.ReadingDirection.LEFT_TO_RIGHT.toString());

            Bundle bundle = new Bundle();
            // The audio URLs go inside a nested bundle stored under the same key.
            bundle.putSerializable("audio_urls", documentParams.articleAudioUrls);
            reflowIntent.putExtra("audio_urls", bundle);
            readerActivityResultLauncher.launch(reflowIntent);
        }
    };



    /**
     * Registered as a field initialiser, since the Activity Result API requires registration
     * before the activity starts.
     */
    private final ActivityResultLauncher<Intent> readerActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        // Any result without data or with a negative page leaves the reader where it is.
        int lastSelectedPage = -1;
        Intent data = result.getData();

        if (data != null) {
            lastSelectedPage = data.getIntExtra("LAST_SELECTED_PAGE", -1);
        }

        if (lastSelectedPage < 0) {
            return;
        }

        int applicableIndex = lastSelectedPage;

        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // Reverses the mirroring done on launch, turning the document page back into a view
            // index.
            applicableIndex = (readerDataHolder.getDocumentPagesCount() - lastSelectedPage) - 1;
        }
        readerViewController.goToPage(applicableIndex);
    });


    public String getIssueContentId() {
        return documentParams.issueContentId;
    }

    public void loadReflowData() {
        if (!documentParams.reflowAvailable) {
            return;
        }
        // The file is read off the main thread; entries become visible to the reflow-button check
        // as they are added.
        new Thread(this :: readReflowDataFromOnStorageFile).start();
    }

    private void readReflowDataFromOnStorageFile() {
        try {
            String rootPath = readerDataHolder.getIssueRootPath() + "reflow" + File.separator;
            String cacheFileName = "reflow.json";

            // The file is expected to hold a JSON array of objects, each with a "pages" array of
            // one-based page numbers.
            String reflowFileContent = ReaderUtils.readClearDataFromLocalFile(rootPath, cacheFileName);
            JSONArray jsonArray = new JSONArray(reflowFileContent);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);

                JSONArray reflowSinglePageList = object.optJSONArray("pages");

                if (reflowSinglePageList == null || reflowSinglePageList.length() == 0) {
                    // An entry with no pages marks reflow as incomplete and adds nothing to the
                    // list.
                    isReflowNotComplete = true;
                    continue;
                }

                for (int j = 0; j < reflowSinglePageList.length(); j++) {
                    // Converts one-based numbers to zero-based indexes, so [3, 4] becomes 2 and 3;
                    // the contains check keeps pages shared by entries from being added twice.
                    int reflowPageRealIndex = reflowSinglePageList.optInt(j) - 1;

                    if (!pagesWithReflow.contains(reflowPageRealIndex)) {
                        pagesWithReflow.add(reflowPageRealIndex);
                    }
                }
            }
        } catch (JSONException e) {
            // On a parse error the stack trace is printed, and any pages added before the error
            // stay in the list.
            e.printStackTrace();
        }
    }


    // Verifies where to start reading the issue:
    // given by the launching bundle if present, else given
    // by the shared preference manager or the default page
    private int computeStartPage(Bundle arguments) {
        // START_PAGE is in document order; a missing extra gives -1.
        int startPage = arguments.getInt("START_PAGE", -1);

        if (startPage == -1) {
            // The saved value is a view index written by onStop, so it is used as-is; without one,
            // firstPageIndex applies.
            startPage = userPrefs.getInt(pageNumberPrefName, firstPageIndex);
        } else {
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                // For example, START_PAGE 0 in a 30-page right-to-left document becomes view index
                // 29.
                startPage = (readerDataHolder.getDocumentPagesCount() - startPage) - 1;
            }
        }

        // Leaving the start page is pushed onto the back stack only when reading starts at index
        // 0.
        shouldAddPageToPreviousPageStack = startPage == 0;

        return startPage;
    }

    private void startReadingFromPage(int startPage) {
        readerViewController.goToPage(startPage);

        // Only for view index 0 are enrichment and reading-time counting started here.
        if (startPage == 0) {
            readerViewController.fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(startPage));
            readerEventsManager.startCountingTimeForPages(readerDataHolder.getPageIndexForViewIndex(startPage));
        }
    }


    /**
     * Adds a new page index to the next page to view to the previous page stack
     *
     * @param previousIndex the index of the previous page
     */
    private void updatePreviousPageStack(int previousIndex) {
        // Consumes the one-shot skip set by the previous-page button or by computeStartPage.
        if (!shouldAddPageToPreviousPageStack) {
            shouldAddPageToPreviousPageStack = true;
            return;
        }
        int realIndex = readerDataHolder.getPageIndexForViewIndex(previousIndex).get(0);
        // The first document page of the view left is pushed, with -1 stored as 0.
        readerDataHolder.pushPageIndexToStack(realIndex == -1 ? 0 : realIndex);
        updatePreviousPageButtonVisibility();
    }


    private void updatePreviousPageButtonVisibility() {
        boolean previousPageButtonShouldBeDisplayed = readerDataHolder.doPreviousPageButtonShouldBeDisplayed();
        readerParentLayout.setPreviousPageImageViewShown(previousPageButtonShouldBeDisplayed);
    }


    // ---------------------------------------------------------------------------------------------
    // Callback functions
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // Together with the resumed check in performAfterDocInitialised, this starts the preview
        // whichever of resume and document initialisation comes last.
        if (isDocumentInitialised) {
            startDocumentPreview();
        }
    }


    private void performAfterDocInitialised() {
        // A paged search takes priority; a free search runs only when no paged search was
        // launched.
        if (!readerSearchViewController.launchPagedSearchIfAny()) {
            readerSearchViewController.launchFreeSearchIfAny();
        }

        if (isInResumedState()) {
            startDocumentPreview();
        }

        checkIfReflowButtonShouldBeDisplayed();
    }


    private boolean isInResumedState() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }


    private void startDocumentPreview() {
        switch (documentParams.issuePlayMode) {
            case PREVIEW: {
                // In preview mode the preview manager runs this callback to offer a purchase.
                previewManager.startPreviewForContentId(documentParams.issueContentId, () -> {
                    // A popup restored with a recreated activity is kept and given this activity's callback.
                    BuyIssuePopup buyIssuePopup = (BuyIssuePopup) getSupportFragmentManager().findFragmentByTag("buy_popup_fragment");
                    if (buyIssuePopup == null) {
                        buyIssuePopup = BuyIssuePopup.newInstance(documentParams.issuePrice);
                        buyIssuePopup.show(getSupportFragmentManager(), "buy_popup_fragment");
                    }
                    // The callback is set in both cases, so a restored popup reports to the
                    // current activity.
                    buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
                    // Rotation is pinned so the screen stays in its current orientation while the
                    // purchase popup is up.
                    lockScreenRotation();

                });
                break;
            }
            default: {
                Window windowInstance = getWindow();
                // Outside preview mode FLAG_SECURE is cleared, which allows screenshots and screen
                // capture of the window.
                windowInstance.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            }
        }
    }


    private void configureReaderOrientation() {
        switch (documentParams.readerOrientation) {
            case PORTRAIT_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;

            // LANDSCAPE_ONLY falls through to the default break; ALL_AVAILABLE requests nothing
            // and leaves rotation free.
            case LANDSCAPE_ONLY:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            default:
                break;
        }
    }

    private void lockScreenRotation() {
        // A free orientation is pinned to the current one; a fixed orientation is simply requested
        // again.
        if (documentParams.readerOrientation == ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE) {
            // Locks screen rotation depending on its current orientation
            int currentOrientation = getResources().getConfiguration().orientation;

            switch (currentOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // The sensor variants still allow the upside-down turn within the locked
                    // orientation.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else {
            configureReaderOrientation();
        }
    }


    /**
     * EventBus BACKGROUND mode keeps the file write off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onThumbnailExtracted(ThumbnailExtractedEvent thumbnailExtractedEvent) {
        String thumbPath = readerDataHolder.getThumbnailPathAtIndex(thumbnailExtractedEvent.getThumbnailIndex());

        File cacheFile = new File(thumbPath);
        // The bitmap is saved encrypted at the path the data holder gives for that thumbnail
        // index.
        GenericFileUtils.saveEncryptedBitmapToFile(thumbnailExtractedEvent.getThumbBitmap(), cacheFile);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        int currentPageIndex = readerViewController.getCurrentPageIndex();

        if (currentPageIndex == -1) {
            return;
        }
        // The current view index is turned into document pages so the enrichment cleared in onStop
        // can be filled again.
        List<Integer> realIndexes = readerDataHolder.getPageIndexForViewIndex(readerViewController.convertRealIndexToDocIndex(currentPageIndex));
        readerViewController.fillSelectedPageWithEnrichment(realIndexes);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Interstitials pending for the current page are dropped, and the preview is paused in
        // preview mode.
        InterstitialManager.getInstance().cancelPendingInterstitials();

        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) {
            previewManager.pausePreview();
        }
        readerViewController.pauseMediaInCurrentPage();
        // Tagging the move-off closes the reading-time count for the pages now shown.
        readerEventsManager.tagMovedOffPages();
    }


    @Override
    protected void onStop() {
        super.onStop();
        readerEventsManager.clear();
        // Enrichment is cleared here and filled again in onRestart.
        readerViewController.clearEnrichmentInCurrentPage();

        final int currentPageIndex = readerViewController.getCurrentPageIndex();

        if (currentPageIndex == -1) {
            return;
        }
        // A view index of -1 is never saved; otherwise the value is read back by computeStartPage
        // without mirroring.
        preferencesEditor.putInt(pageNumberPrefName, currentPageIndex).apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the search saved by onSaveInstanceState instead of the one from the launch
        // extras.
        readerSearchViewController.parseSearchDataFromBundle(savedInstanceState);

        // The saved content id replaces the value parsed from the launch extras during onCreate.
        documentParams.issueContentId = savedInstanceState.getString("contentId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        readerSearchViewController.saveSearchStateToBundle(outState);

        // Read back in onRestoreInstanceState.
        outState.putString("contentId", documentParams.issueContentId);
    }


    public ReaderParentLayout getReaderParentLayout() {
        return readerParentLayout;
    }


    public ReaderDataHolder.ReaderOrientation getReaderOrientation() {
        return documentParams.readerOrientation;
    }

    public ReaderSearchViewController getReaderSearchViewController() {
        return readerSearchViewController;
    }


    /**
     * Passed to the buy popup in startDocumentPreview; a purchase request is posted on the event
     * bus, and dismissing the popup closes the reader.
     */
    private final BuyIssuePopup.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopup.BuyIssuePopupCallback() {
        @Override
        public void onBuyIssueButtonClicked() {
            // Asks to initiate a purchase of the current issue
            EventBus.getDefault().post(new PurchaseIssueEvent(documentParams.issueContentId));
        }

        @Override
        public void onDialogDismissed() {
            finishActivity();
        }
    };


    @Override
    public void onBackPressed() {
        // When the search view is visible, back only closes it; otherwise the reader is released
        // and then the default back handling runs.
        if (readerSearchViewController.isSearchViewVisible()) {
            readerSearchViewController.dismissSearchView();
        } else {
            finishActivity();
            super.onBackPressed();
        }
    }


    public void finishActivity() {
        // Releases the data holder and the events manager, and tells the interstitial manager the
        // document closed before finishing.
        readerDataHolder.destroyData();
        readerEventsManager.destroyEventsManager();
        InterstitialManager.getInstance().documentClosed();

        super.finish();
    }


    private void checkIfReflowButtonShouldBeDisplayed() {
        if (!documentParams.reflowAvailable) {
            return;
        }

        // disjoint is true when no shown page has reflow; for example, shown pages [4, 5] and
        // reflow pages [5] share 5, so the button is shown.
        boolean noShownPageHasReflow = Collections.disjoint(readerViewController.getCurrentPageIndexList(), pagesWithReflow);
        // Incomplete reflow data shows the button whatever the current pages.
        boolean shouldBeDisplayed = isReflowNotComplete || !noShownPageHasReflow;
        readerParentLayout.setReflowButtonShownAnimated(shouldBeDisplayed);
    }


    @Override
    public void onDestroy() {
        // The reader layout is torn down and EventBus registration from onCreate is undone before
        // the superclass runs.
        readerViewController.destroyReaderLayout();
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
