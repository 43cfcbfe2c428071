/*
 * Hosts a PDF issue reader in one activity. onCreate reads the launch extras, then sets up or
 * reuses a tagged ReaderDataHolder fragment that holds the opened document, finds the
 * ReaderViewController fragment in the inflated layout, and builds the menu, thumbnail strip and
 * bookmarks on top of both. The order matters: the holder must exist before the menu adapter reads
 * its document core, and the view controller and events manager must exist before the menu is
 * first shown. Callbacks from the document view, menu, preview timer and buy popup all funnel into
 * the shared fields here. The displayed page and the single-page choice are saved in shared
 * preferences under keys that include the content ID. Closing goes through
 * finish(ReaderCloseAction), which returns the close action, content ID and play mode to the
 * caller and removes the holder.
 */
package com.melvarex.reader;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.actions.ReadIssueAction.IssuePlayMode;
import com.melvarex.controllers.FCReadActivity.ReaderCloseAction;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag;
import com.melvarex.viewer.controller.ReaderDataHolder.ReadingDirection;
import com.melvarex.reader.ReaderMenuView.ReaderMenuViewCallback;
import com.melvarex.reader.ReaderMenuView.ShownMenuElement;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder.LandscapeMode;
import com.melvarex.readerpdfproto.controller.ReaderDataHolder.ReaderDataHolderDelegate;
import com.melvarex.readerpdfproto.controller.ReaderViewController;
import com.melvarex.readerpdfproto.model.ReaderConst;
import com.melvarex.readerpdfproto.muPDF.DocumentReaderView.DocumentReaderViewCallback;
import com.melvarex.readerpdfproto.utils.ThumbnailManager;
import com.melvarex.readerpdfproto.utils.ThumbnailManager.ThumbnailManagerDelegate;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.helpers.PreviewManager.PreviewManagerCallback;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.reader.BuyIssuePopup.BuyIssuePopupCallback;
import com.melvarex.reader.reflow.ReflowActivity;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Most state is filled in onCreate and read by the anonymous callback objects declared at the end
 * of the class, so those callbacks assume onCreate has completed.
 */
public class MuPDFActivity extends FragmentActivity {

    /**
     * Built from the "readerOrientation" extra: "L" and "P" select the two locked modes, and any
     * other value, null included, allows all orientations.
     */
    public static enum ReaderOrientation {
        PORTRAIT_ONLY, LANDSCAPE_ONLY, ALL_AVAILABLE
    }

    private ReaderMenuView readerMenuView;

    private SharedPreferences sharedPreferences;
    private Editor preferencesEditor;
    /**
     * Static, yet rewritten in every initialiseReaderData call with the current content ID, so it
     * always holds the key of the most recently created reader instance.
     */
    private static String SINGLE_PAGE_PREF_NAME;
    /**
     * Preference key holding the last displayed page for this issue. onPause writes it; onCreate
     * and the chemin de fer restore read it, defaulting to 0.
     */
    private String pageNumberPrefName;

    private ThumbnailManager thumbnailManager;

    private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
    private BookmarksMenuViewController bookmarksMenuViewController;

    private PreviewManager previewManager;

    private BuyIssuePopup buyIssuePopupHandler;

    /**
     * PREVIEW makes onPause pause the preview and onResume restart it; any other mode skips both.
     */
    private IssuePlayMode issuePlayMode;

    private int previewDurationInSeconds;

    private String issuePrice;

    // Indicates if a new page index should be recorded in the 'previous page'
    // stack. It is cleared when the page change comes from the previous page
    // button, so that page is not pushed back onto the stack.
    private boolean recordPageInHistory;

    /**
     * Combined with the content ID through Utils.getDocumentKey, but only when a new data holder
     * has to be created.
     */
    private String pdfDecryptionKey;

    /**
     * Not used by this activity except to pass it on to ReflowActivity.
     */
    private String reflowTypeValue;

    private String issueContentId;

    private ReaderViewController readerViewController;

    private String contentName;
    private String contentDate;

    private ReaderEventsManager readerEventsManager;

    private ReaderDataHolder readerDataHolder;

    private ReaderOrientation readerOrientation;

    /**
     * Reads the extras and then sets up the data holder, the view controller, the menu, the
     * preview and popup handlers, and orientation, in an order where each step uses what the
     * earlier ones built. It then jumps to the saved page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws. FLAG_SECURE
        // stays set until onResume clears it outside preview mode.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        sharedPreferences = getSharedPreferences("reader_prefs", MODE_PRIVATE);
        preferencesEditor = sharedPreferences.edit();

        // The intent must carry extras, and PLAY_MODE must be the exact name of an IssuePlayMode
        // constant, because valueOf throws on any other string or on null.
        Bundle readerBundle = getIntent().getExtras();

        issueContentId = readerBundle.getString("CONTENT_ID");
        contentName = readerBundle.getString("CONTENT_NAME");
        contentDate = readerBundle.getString("CONTENT_DATE");
        issuePlayMode = IssuePlayMode.valueOf(readerBundle
                .getString("PLAY_MODE"));
        // getInt yields 0 when the key is missing, so the preview then starts with a zero
        // duration.
        previewDurationInSeconds = readerBundle.getInt("PREVIEW_PERIOD");
        issuePrice = readerBundle.getString("ISSUE_PRICE");
        pdfDecryptionKey = readerBundle.getString("PDF_DECRYPTION_KEY");
        reflowTypeValue = readerBundle.getString("REFLOW_TYPE");

        // Must follow the reads above, because it uses issueContentId for the preference key and
        // pdfDecryptionKey for the document key.
        initialiseReaderData(readerBundle);

        readerEventsManager = ReaderEventsManager.newInstance(contentName, issueContentId, null);

        // The resource string is a format with one placeholder, so each issue keeps its own saved
        // page.
        pageNumberPrefName = String.format(
                getString(R.string.page_number_preference_name),
                issueContentId);

        ReaderConst.TEXT_CLOSE_RES_ID = R.string.close;

        setContentView(R.layout.reader_layout);

        // findFragmentById can only find the fragment once setContentView has inflated
        // reader_layout.
        readerViewController = (ReaderViewController) getFragmentManager()
                .findFragmentById(R.id.reader_fragment);
        readerViewController
                .setDocumentReaderViewCallback(documentReaderViewCallback);

        thumbnailManager = ThumbnailManager.getInstance();
        thumbnailManager.setThumbnailManagerDelegate(thumbnailManagerDelegate);

        // Needs the holder's document core for the preview adapter, and readerViewController plus
        // readerEventsManager for the first showMenuViewAndSendTag, so it cannot move above those
        // assignments.
        initialiseReaderMenu(savedInstanceState);

        // load reflow
        readerDataHolder.loadReflowData();
        int displayedPageNumber = sharedPreferences
                .getInt(pageNumberPrefName, 0);

        // A saved page other than 0 clears the flag, so a page left during the restore jump is not
        // pushed onto the previous-page stack. updatePreviousPageStack then sets the flag back to
        // true.
        if (displayedPageNumber != 0) {
            recordPageInHistory = false;
        } else {
            recordPageInHistory = true;
        }

        readerViewController.goToPage(displayedPageNumber);
        checkIfReflowButtonShouldBeDisplayed();

        // For index 0 the enrichments and page timing are started here directly;
        // onMoveToPageAtIndex performs the same two steps for any index it receives.
        if (displayedPageNumber == 0) {
            readerViewController.fillSelectedpageWithEnrichements(readerDataHolder.getRealPositionListAtSelectedIndex(0));
            readerEventsManager.startCountingTimeForPages(readerDataHolder
                    .getRealPositionListAtSelectedIndex(0));
        }

        previewManager = PreviewManager.getPreviewManager();
        previewManager.setPreviewManagerCallback(previewManagerCallback);

        buyIssuePopupHandler = new BuyIssuePopup();
        buyIssuePopupHandler.setBuyIssuePopupCallback(buyIssuePopupCallback);
        buyIssuePopupHandler.setIssuePrice(issuePrice);

        overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

        readerDataHolder.launchNonCancellableOperation();
        // Sets the cover only if its thumbnail file exists now. Otherwise
        // performNonCancellableOperation posts it once its loop reaches index 1.
        File coverThumb = new File(
                readerDataHolder.getThumbnailPathAtIndex(0));
        if (coverThumb.exists()) {
            readerMenuView.setCoverThumbFilePath(readerDataHolder
                    .getThumbnailPathAtIndex(0));
        }

        // Runs last. With ALL_AVAILABLE it leaves the requested orientation untouched.
        configureReaderOrientation();
    }

    /**
     * Copies the extras and stored preferences into the holder. A holder that is reused keeps its
     * loaded document and only receives the settings again.
     */
    private void initialiseReaderData(Bundle readerBundle) {
        String singlePageModeFormat = "%s_%s";

        // With content ID "42" the key becomes "SinglePageInLandscapeActivated_42". Locale.US
        // keeps the formatting independent of the device locale.
        SINGLE_PAGE_PREF_NAME = String.format(Locale.US,
                singlePageModeFormat, "SinglePageInLandscapeActivated",
                issueContentId);

        FragmentManager fm = getFragmentManager();

        // A holder found by tag is reused with its loaded data. Only a missing or empty one is
        // created with the document key.
        readerDataHolder = (ReaderDataHolder) fm
                .findFragmentByTag("reader_data_holder");

        // If the Fragment is non-null and holds its document, then it is currently
        // being retained across a configuration change. After the process was
        // killed the framework restores it empty, and it is replaced.
        if (readerDataHolder == null || readerDataHolder.getMuPDFCore() == null) {
            if (readerDataHolder != null)
                fm.beginTransaction().remove(readerDataHolder).commit();
            readerDataHolder = ReaderDataHolder.newInstance(
                    readerBundle.getString("DOCROOTDIR"),
                    readerBundle.getString("DOCUMENT_NAME"),
                    Utils.getDocumentKey(issueContentId, pdfDecryptionKey));
            fm.beginTransaction()
                    .add(readerDataHolder, "reader_data_holder").commit();
        }

        readerDataHolder.setReaderDataHolderDelegate(readerDataHolderDelegate);
        readerDataHolder.setIssueContentId(issueContentId);

        // Screen size in pixels is measured on every onCreate, so a holder kept across a rotation
        // receives the new dimensions.
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);

        readerDataHolder.setScreenWidth(size.x);
        readerDataHolder.setScreenHeight(size.y);

        // "1" turns links on and any other number turns them off. Null or empty leaves them off,
        // while a non-numeric string makes Integer.valueOf throw NumberFormatException.
        boolean displayLinks = false;
        String displayLinksValue = readerBundle.getString("pdfLinksDisplayed");
        if (!TextUtils.isEmpty(displayLinksValue)) {
            if (Integer.valueOf(displayLinksValue) == 1) {
                displayLinks = true;
            } else {
                displayLinks = false;
            }
        }
        readerDataHolder.setDisplayLinks(displayLinks);
        String pdfLinksColor = readerBundle.getString("pdfLinksColor");
        // A fixed default colour replaces a null or empty value.
        if (TextUtils.isEmpty(pdfLinksColor))
            pdfLinksColor = "#28000000";
        readerDataHolder.setColorLinks(pdfLinksColor);

        readerOrientation = parseReaderOrientationProperty(readerBundle
                .getString("readerOrientation"));

        boolean zoomDisabled = false;
        // The containsKey check keeps false when the key is absent. When present, only 1 disables
        // zooming.
        if (readerBundle.containsKey("zoomDisabled")) {
            if (readerBundle.getInt("zoomDisabled") == 1) {
                zoomDisabled = true;
            } else {
                zoomDisabled = false;
            }
        }
        readerDataHolder.setZoomingDisabled(zoomDisabled);

        readerDataHolder.setLandscapeMode(parseLandscapeModeProperty(readerBundle
                .getString("landscapeMode")));

        // Case-sensitive exact match: only "Fit" is true, and null or anything else is false.
        boolean singlePageAspectFitScale = TextUtils.equals(
                readerBundle.getString("singlePageScaleMode"),
                "Fit");

        // The stored choice wins when present. Otherwise the default is the opposite of the "Fit"
        // flag, and DOUBLE_PAGE_ONLY always forces false. Example: nothing stored, scale mode
        // "Fill", landscape mode ALL_AVAILABLE gives true.
        boolean singlePageInLandscapeActivated = sharedPreferences
                .getBoolean(SINGLE_PAGE_PREF_NAME, !singlePageAspectFitScale)
                && readerDataHolder.getLandscapeMode() != LandscapeMode.DOUBLE_PAGE_ONLY;
        readerDataHolder
                .setSinglePageInLandscapeActivated(singlePageInLandscapeActivated);
    }

    /**
     * Comparisons are case-sensitive, so "l" falls through to ALL_AVAILABLE, as do null and empty.
     */
    private ReaderOrientation parseReaderOrientationProperty(
            String readerOrientationProperty) {
        return TextUtils.equals(readerOrientationProperty, "L") ? ReaderOrientation.LANDSCAPE_ONLY
                : TextUtils.equals(readerOrientationProperty, "P") ? ReaderOrientation.PORTRAIT_ONLY
                        : ReaderOrientation.ALL_AVAILABLE;
    }

    /**
     * Same mapping scheme: "S" and "D" choose the fixed modes, and any other value or null allows
     * both.
     */
    private LandscapeMode parseLandscapeModeProperty(
            String landscapeModeProperty) {
        return TextUtils.equals(landscapeModeProperty, "S") ? LandscapeMode.SINGLE_PAGE_ONLY
                : TextUtils.equals(landscapeModeProperty, "D") ? LandscapeMode.DOUBLE_PAGE_ONLY
                        : LandscapeMode.ALL_AVAILABLE;
    }

    /**
     * The SENSOR_ variants keep one orientation but let the sensor choose between its normal and
     * reversed form.
     */
    private void configureReaderOrientation() {
        switch (readerOrientation) {
        case PORTRAIT_ONLY:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            break;
        case LANDSCAPE_ONLY:
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            break;
        default:
            // Nothing to do
            break;
        }
    }

    /**
     * A fresh start shows the menu with animation and hides it after a delay. A recreated activity
     * restores the saved menu element without animation.
     */
    private void initialiseReaderMenu(Bundle savedInstanceState) {
        readerMenuView = findViewById(R.id.reader_menu_view);
        readerMenuView.setMenuViewCallback(menuViewCallback);

        if (savedInstanceState == null) {
            // No state to restore, then we simply show the menu
            showMenuViewAndSendTag(true);

            // Hide the menu after 2 seconds, but not if the bookmarks or
            // chemin de fer have been opened meanwhile.
            readerMenuView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(readerMenuView.isBookmarksViewShown() || readerMenuView
                            .isCheminDeFerViewShown())) {
                        closeMenuViewAndSendTag();
                    }
                }
            }, 2000);
        } else {
            // State to restore, then we show the corresponding element only
            // (no animation)
            ShownMenuElement menuElement = ShownMenuElement
                    .valueOf(savedInstanceState.getString("MENU_STATE"));
            switch (menuElement) {
            case TOP_BAR_ONLY:
                showMenuViewAndSendTag(false);
                break;
            case CHEMIN_DE_FER:
                showMenuViewAndSendTag(false);
                readerMenuView.setCheminDeFerViewShownAnimated(true, false);
                // Reads the page saved in onPause, which runs before the state is saved, so the
                // strip centres on the page shown at that time.
                int displayedPageNumber = sharedPreferences
                        .getInt(pageNumberPrefName, 0);
                readerMenuView.centerPreviewAtPosition(displayedPageNumber);
                break;
            case BOOKMARK:
                showMenuViewAndSendTag(false);
                readerMenuView.setBookmarksViewShownAnimated(true, false);
                break;
            default:
                // Nothing to do
                break;
            }
        }

        // Built on the holder's document core, so it depends on initialiseReaderData having run
        // first.
        pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(this,
                readerDataHolder.getMuPDFCore());

        // The toggle is shown only when both landscape layouts are allowed and the device is
        // currently in landscape.
        readerMenuView.setSinglePageModeButtonVisible(readerDataHolder.getLandscapeMode() == LandscapeMode.ALL_AVAILABLE
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        readerMenuView.setSinglePageModeButtonActivated(readerDataHolder.isSinglePageInLandscapeActivated(this));

        // Bookmarks set up here are written back in onPause through saveBookmarkData.
        bookmarksMenuViewController = new BookmarksMenuViewController(readerMenuView.getBookmarksMenuView());
        bookmarksMenuViewController.configureBookmarksManager();

        readerMenuView.initialiseCheminDeFerView(pdfPreviewPagerAdapter);
    }

    /**
     * Keeps the menu, link visibility and the opened tag in step. closeMenuViewAndSendTag reverses
     * all three.
     */
    private void showMenuViewAndSendTag(boolean animated) {
        readerMenuView.showMenuAnimated(animated);

        readerViewController.showLinks();
        readerEventsManager.sendMenuOpenedTag();
    }

    private void closeMenuViewAndSendTag() {
        readerMenuView.hideMenu();
        readerViewController.hideLinks();
        readerEventsManager.sendMenuClosedTag();
    }

    /**
     * Pushes the page being left only while the flag is set, then always re-arms the flag.
     * Example: leaving page 4 normally pushes 4; after a previous-page click, leaving page 7
     * pushes nothing and the flag returns to true.
     */
    private void updatePreviousPageStack(int pageIndex) {
        if (recordPageInHistory) {
            readerDataHolder.updatePreviousPageLIFO(pageIndex);
            updatePreviousPageButtonVisibility();
        }

        recordPageInHistory = true;
    }

    private void updatePreviousPageButtonVisibility() {
        if (readerDataHolder.doPreviousPageButtonShouldBeDisplayed()) {
            readerMenuView.setPreviousPageButtonVisible(true);
        } else {
            readerMenuView.setPreviousPageButtonVisible(false);
        }
    }

    /**
     * Bases the decision on the page the view controller reports as displayed, so it is called
     * again after every menu close and page move.
     */
    private void checkIfReflowButtonShouldBeDisplayed() {
        if (readerDataHolder.isReflowAvailableAtPage(readerViewController
                .getDisplayedPageNumber())) {
            readerMenuView.setReflowButtonShownAnimated(true);
        } else {
            readerMenuView.setReflowButtonShownAnimated(false);
        }

    }

    // Locks the screen to its current orientation when rotation is free,
    // otherwise applies the configured orientation.
    private void lockScreenRotation() {
        if (readerOrientation == ReaderOrientation.ALL_AVAILABLE) {
            switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                // Nothing to do
                break;
            }
        } else {
            configureReaderOrientation();
        }
    }

    public ReaderOrientation getReaderOrientation() {
        return readerOrientation;
    }

    /**
     * Saves the reading position synchronously with commit so onCreate can read it on the next
     * launch, and closes the page timing through tagMovedOffPages.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume, which restarts the preview through startPreviewForContentId.
        if (issuePlayMode == IssuePlayMode.PREVIEW) {
            previewManager.pausePreview();
        }

        bookmarksMenuViewController.saveBookmarkData();

        readerViewController.pauseMediaInCurrentPage();

        int displayedPageNumber = readerViewController
                .getDisplayedPageNumber();
        preferencesEditor.putInt(pageNumberPrefName, displayedPageNumber);
        preferencesEditor.commit();

        readerEventsManager.tagMovedOffPages();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Enrichments are cleared when the activity is hidden; onRestart refills them for the
        // displayed page.
        readerViewController.clearEnrichementsInCurrentPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records which menu element is shown so initialiseReaderMenu can restore it after
        // recreation.
        outState.putString("MENU_STATE", readerMenuView.getShownMenuElement()
                .toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The restart is skipped while the buy popup is up, so the preview does not start again
        // once it has ended. The 300 ms delay is posted on the main looper.
        if (issuePlayMode == IssuePlayMode.PREVIEW
                && !buyIssuePopupHandler.isPopupShowing()) {
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewManager.startPreviewForContentId(issueContentId,
                            previewDurationInSeconds);

                }
            }, 300);
        } else {
            // Outside a running preview, screenshots are allowed again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Refills the enrichments that onStop cleared. In two-page layout a page number above 1 is
     * turned into a spread index before the lookup.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        int displayedPageNumber = readerViewController
                .getDisplayedPageNumber();
        if (readerDataHolder.getNumberOfDisplayedPages() == 2
                && displayedPageNumber > 1) {
            // Example: page 5 gives 5/2 + 5%2 = 3, and page 4 gives 2 + 0 = 2. So pages 2k-1 and
            // 2k share spread k, while pages 0 and 1 stay unchanged.
            displayedPageNumber = displayedPageNumber / 2
                    + displayedPageNumber % 2;
        }

        List<Integer> realPositionList = readerDataHolder
                .getRealPositionListAtSelectedIndex(displayedPageNumber);
        readerViewController.fillSelectedpageWithEnrichements(realPositionList);
    }

    @Override
    public void onBackPressed() {
        // An open buy popup takes the back press and is hidden; only otherwise does the reader
        // close with DEFAULT.
        if (buyIssuePopupHandler != null && buyIssuePopupHandler.isPopupShowing()) {
            buyIssuePopupHandler.hidePopup();
        } else {
            finish(ReaderCloseAction.DEFAULT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the reflow screen started in onOpenReflowButtonClicked. A missing
        // LAST_SELECTED_PAGE arrives as -1 and is passed to goToPage as is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final int selectedPage = data.getIntExtra("LAST_SELECTED_PAGE",
                    -1);
            readerViewController.goToPage(selectedPage);
        }
    }

    /**
     * Returns the close action, content ID and play mode as the result, sends the exit tag, and
     * destroys and removes the holder before calling finish(). readerDataHolder is null
     * afterwards, which onMoveToPageAtIndex checks for.
     */
    public void finish(final ReaderCloseAction readerCloseAction) {
        Intent data = new Intent();
        Bundle extras = new Bundle();

        extras.putString("READER_CLOSE_ACTION",
                readerCloseAction.toString());
        extras.putString("CONTENT_ID", issueContentId);
        extras.putString("PLAY_MODE", issuePlayMode.toString());

        data.putExtras(extras);

        setResult(Activity.RESULT_OK, data);

        StatisticManager
                .getStatisticManagerSingleton()
                .sendTag(
                        new StatisticTag.StatisticTagBuilder(
                                StatisticType.FLURRY, StatisticType.XITI)
                                .flurryMessage(
                                        "exitReader")
                                .xityMessage(
                                        "contentPubName::lecture::fermeture_lecture")
                                .contentName(contentName)
                                .xitiType(XitiType.navigation).xityLevel2(2)
                                .build());

        Fragment readerDataHolderFragment = getFragmentManager()
                .findFragmentByTag("reader_data_holder");
        // Data is destroyed only when the fragment is still registered under its tag.
        if (readerDataHolderFragment != null) {
            readerDataHolder.destroyData();
            getFragmentManager().beginTransaction()
                    .remove(readerDataHolderFragment).commit();
        }
        readerDataHolder = null;

        finish();
    }

    /**
     * Also reached from finish(ReaderCloseAction). It clears the shared thumbnail cache and the
     * events manager before the exit transition is applied.
     */
    @Override
    public void finish() {
        thumbnailManager.clearCache();
        readerEventsManager.destroyEventsManager();
        super.finish();

        overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
    }

    /**
     * The reader layout is torn down before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        readerViewController.destroyReaderLayout();

        super.onDestroy();
    }

    // Anonymous inner class implementing ThumbnailManagerDelegate
    private ThumbnailManagerDelegate thumbnailManagerDelegate = new ThumbnailManagerDelegate() {

        // Returns null when no file exists at the path; otherwise it returns the bitmap decrypted
        // by readEncryptedBitmapFromFile.
        @Override
        public Bitmap getThumbnailBitmap(String imagePath) {
            Bitmap cachedThumbnailBitmap = null;
            File mCachedBitmapFile = new File(imagePath);

            if (mCachedBitmapFile.exists()) {
                cachedThumbnailBitmap = GenericFileUtils
                        .readEncryptedBitmapFromFile(mCachedBitmapFile);
            }

            return cachedThumbnailBitmap;
        }
    };

    // Anonymous inner class implementing ReaderDataHolderDelegate
    private ReaderDataHolderDelegate readerDataHolderDelegate = new ReaderDataHolderDelegate() {

        // Walks every page and loads each thumbnail not yet in the memory cache. Files that do not
        // exist are skipped. The cover path is posted to the menu on the UI thread when the loop
        // reaches index 1, after index 0 has been handled. With a one-page document index 1 is
        // never reached, so only the check in onCreate can set the cover.
        @Override
        public void performNonCancellableOperation() {
            Bitmap cachedThumbnailBitmap = null;
            // finish(ReaderCloseAction) clears the field on the main thread while this runs.
            final ReaderDataHolder holder = readerDataHolder;

            for (int i = 0; i < holder.getDocumentPagesCount(); i++) {
                if (i == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readerMenuView
                                    .setCoverThumbFilePath(holder
                                            .getThumbnailPathAtIndex(0));
                        }
                    });
                }

                // The cache is keyed by thumbnail path, the same key addBitmapToMemoryCache uses
                // below.
                if (!thumbnailManager.isThumbCached(holder
                        .getThumbnailPathAtIndex(i))) {
                    File mCachedBitmapFile = new File(
                            holder.getThumbnailPathAtIndex(i));
                    if (mCachedBitmapFile.exists()) {
                        cachedThumbnailBitmap = GenericFileUtils
                                .readEncryptedBitmapFromFile(mCachedBitmapFile);

                        thumbnailManager
                                .addBitmapToMemoryCache(
                                        holder
                                                .getThumbnailPathAtIndex(i),
                                        cachedThumbnailBitmap);
                    }
                }
            }
        }
    };

    // Anonymous inner class implementing PreviewManagerCallback
    private PreviewManagerCallback previewManagerCallback = new PreviewManagerCallback() {

        // Posting on the main looper puts the popup on the main thread whichever thread calls
        // back. lockScreenRotation then pins the orientation while the popup is shown.
        @Override
        public void onPreviewPeriodHasFinished() {
            // Show the buy popup on the main thread after a short delay.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buyIssuePopupHandler.showBuyIssuePopup(MuPDFActivity.this,
                            getWindow().getDecorView().getRootView());
                    lockScreenRotation();
                }
            }, 300);
        }
    };

    // Anonymous inner class implementing BuyIssuePopupCallback
    private BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopupCallback() {

        // Buy closes with PURCHASE. onDialogDismissed then sees isFinishing() and does not
        // override it.
        @Override
        public void onBuyIssueButtonClicked() {
            finish(ReaderCloseAction.PURCHASE);
        }

        @Override
        public void onDialogDismissed() {
            // The popup reports its dismissal after Buy too: the purchase result stands.
            if (!isFinishing()) finish(ReaderCloseAction.DEFAULT);
        }
    };

    // Anonymous inner class implementing DocumentReaderViewCallback
    private DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderViewCallback() {

        // Toggles the menu. The reflow button is rechecked only on the closing path, and
        // non-permanent enrichments are hidden in both cases.
        @Override
        public void onTapMainDocArea() {
            if (readerMenuView.isMenuVisible()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            } else {
                showMenuViewAndSendTag(true);
            }

            readerViewController.hideNonPermanentEnrichementsInCurrentPage();
        }

        // The null check covers a move reported after finish(ReaderCloseAction) has cleared the
        // holder. The strip selection follows the displayed page number, while enrichments and
        // timing use pageIndex.
        @Override
        public void onMoveToPageAtIndex(int pageIndex) {
            if (readerDataHolder != null) {
                pdfPreviewPagerAdapter
                        .setSelectedThumbAtIndex(readerViewController
                                .getDisplayedPageNumber());

                List<Integer> realPositionList = readerDataHolder
                        .getRealPositionListAtSelectedIndex(pageIndex);
                readerViewController
                        .fillSelectedpageWithEnrichements(realPositionList);
                checkIfReflowButtonShouldBeDisplayed();

                readerEventsManager
                        .startCountingTimeForPages(realPositionList);
            }
        }

        // The stack is updated before the page's enrichments are cleared and its time is tagged.
        @Override
        public void onMovedOffPageAtIndex(int pageIndex) {
            updatePreviousPageStack(pageIndex);

            readerViewController.clearEnrichementsInCurrentPage();
            readerEventsManager.tagMovedOffPages();
        }

        // Scrolling or zooming only closes an open menu; it never opens one.
        @Override
        public void onDocMotion() {
            if (readerMenuView.isMenuVisible()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            }
        }
    };

    // Anonymous inner class implementing ReaderMenuViewCallback
    private ReaderMenuViewCallback menuViewCallback = new ReaderMenuViewCallback() {
        // Clears the flag before moving so the page being left is not pushed back. Both panels are
        // closed. A negative pop result leaves the page unchanged, but the tag is still sent with
        // that value.
        @Override
        public void onPreviousPageButtonClicked() {
            readerViewController.hideLinks();
            recordPageInHistory = false;

            if (readerMenuView.isBookmarksViewShown()) {
                readerMenuView.setBookmarksViewShownAnimated(false, true);
            }
            if (readerMenuView.isCheminDeFerViewShown()) {
                readerMenuView.setCheminDeFerViewShownAnimated(false, true);
            }

            int previousPageIndex = readerDataHolder
                    .popLastPageIndexFromStack();

            if (previousPageIndex > -1) {
                readerViewController.goToPage(previousPageIndex);
                updatePreviousPageButtonVisibility();
                readerViewController.showLinks();
            }

            readerEventsManager.tagPreviousPageButtonClicked(previousPageIndex);
        }

        @Override
        public void onExitReaderClicked() {
            finish(ReaderCloseAction.DEFAULT);
        }

        // Reads the current state from the holder, applies the inverse to the view and the button,
        // and stores it under SINGLE_PAGE_PREF_NAME, which initialiseReaderData reads on the next
        // launch of this issue.
        @Override
        public void onToggleSinglePageButtonClicked() {
            boolean singlePageModeEnabled = readerDataHolder
                    .isSinglePageInLandscapeActivated(MuPDFActivity.this);

            closeMenuViewAndSendTag();
            checkIfReflowButtonShouldBeDisplayed();

            readerViewController.toggleSinglePageMode(!singlePageModeEnabled);
            readerMenuView.setSinglePageModeButtonActivated(!singlePageModeEnabled);

            preferencesEditor.putBoolean(SINGLE_PAGE_PREF_NAME,
                    !singlePageModeEnabled);
            preferencesEditor.commit();
        }

        // Opens the strip or closes the whole menu. Both paths refresh the previous-page button,
        // recentre the strip on the displayed page and send the opened tag.
        @Override
        public void onShowCheminDeFerButtonClicked() {
            if (readerMenuView.isCheminDeFerViewShown()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            } else {
                readerMenuView.setCheminDeFerViewShownAnimated(true, true);
            }

            updatePreviousPageButtonVisibility();

            readerMenuView.centerPreviewAtPosition(readerViewController
                    .getDisplayedPageNumber());

            readerEventsManager.sendCheminDeFerOpenedTag();
        }

        // Same toggle as the strip, without centring or tagging.
        @Override
        public void onBookmarksButtonClicked() {
            if (readerMenuView.isBookmarksViewShown()) {
                closeMenuViewAndSendTag();
                checkIfReflowButtonShouldBeDisplayed();
            } else {
                readerMenuView.setBookmarksViewShownAnimated(true, true);
            }

            updatePreviousPageButtonVisibility();
        }

        // The menu closes before the jump; moving off the current page then records it through
        // onMovedOffPageAtIndex.
        @Override
        public void onPreviewClickedAtIndex(int pageIndex) {
            closeMenuViewAndSendTag();
            readerViewController.goToPage(pageIndex);
        }

        @Override
        public void onBookmarkClickedAtIndex(int pageIndex) {
            closeMenuViewAndSendTag();
            readerViewController.goToPage(pageIndex);
        }

        // Starts the reflow screen with request code 1 and the current page. The page chosen there
        // comes back through onActivityResult. Reading direction is always sent as LEFT_TO_RIGHT.
        @Override
        public void onOpenReflowButtonClicked() {
            readerEventsManager.sendReflowOpenedTag(contentName);

            Intent reflowIntent = new Intent(MuPDFActivity.this,
                    ReflowActivity.class);
            reflowIntent.putExtra("CURRENT_PAGE",
                    readerViewController.getDisplayedPageNumber());
            reflowIntent.putExtra("CONTENT_ID",
                    readerDataHolder.getIssueContentId());
            reflowIntent.putExtra("ISSUE_ROOT_DIR",
                    readerDataHolder.getIssueRootPath());
            reflowIntent.putExtra("READING_DIRECTION",
                    ReadingDirection.LEFT_TO_RIGHT.toString());
            reflowIntent.putExtra("REFLOW_TYPE", reflowTypeValue);
            startActivityForResult(reflowIntent, 1);
        }
    };
}
