/*
 * Turns a configuration response with a "params" object and a "display" object into static
 * AppParameters fields and the lists held by the shared GenericMagDataHolder. parseJson is the
 * only public entry, and its call order matters: parseAppParameters fills OVERVIEW_ENTRIES, and
 * the rubric and category lists are loaded before parseOverviewParameters reads all three. Most
 * display sections clear their holder list before refilling it, so a new response replaces the old
 * data instead of adding to it. The corporate, about and search sections instead keep their
 * earlier values when their key is absent. A required key that is missing or has the wrong type
 * throws JSONException out of parseJson, and the sections parsed before it stay applied.
 */
package com.melvarex.JSONParsers;

import android.graphics.Color;
import android.text.TextUtils;

import com.melvarex.actions.UIActionParser;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CatalogEntry;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.LandingScreenDisplayMode;
import com.melvarex.model.Orientation;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.PreviewMode;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.SubscriptionType;
import com.melvarex.model.TagMode;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchDataJSONParser {
    /**
     * Both "params" and "display" are required: getJSONObject throws JSONException if either is
     * missing or is not an object. isParamsCached tells the parser that the response came from the
     * local cache and not from the network.
     */
    public static void parseJson(JSONObject response, boolean isParamsCached) throws JSONException {
        parseAppParameters(response.getJSONObject("params"), isParamsCached);

        // The calls below share the display object, and their order matters: rubrics and
        // categories must be loaded before parseOverviewParameters, because that method looks
        // entries up by id in those lists.
        JSONObject displayParams = response.getJSONObject("display");
        parseRubricIdsParameters(displayParams);
        parseCategoriesParameters(displayParams);
        parseStoreSubscriptionsParameters(displayParams);
        parseEditorSubscriptionParameters(displayParams);
        parseCorporateParameters(displayParams);
        parseOverviewParameters(displayParams);
        parseRssFeedParameters(displayParams);
        parseMCParameters(displayParams);
        parsePlusSectionParameters(displayParams);
        parseAboutSectionParameters(displayParams);
    }

    /**
     * Every field is overwritten on each call. optString, optInt and optLong give "" or 0 for a
     * missing key unless a default is passed, so an absent key resets the field instead of keeping
     * its old value.
     */
    private static void parseAppParameters(JSONObject paramsObject, boolean isParamsCached) throws JSONException {
        AppParameters.FETCH_CONTENT_URL = paramsObject.optString("fetchContentsWS");
        AppParameters.FETCH_RUBRIC_LIST_URL = paramsObject.optString("fetchContentContainersWS");
        AppParameters.CHECK_CONTENT_UPDATE_URL = paramsObject.optString("checkContentUpdatesWS");
        AppParameters.LOGIN_TO_EDITOR_URL = paramsObject.optString("loginToEditorWS");
        AppParameters.LOGIN_TO_CORPORATE_URL = paramsObject.optString("loginToKioskWS");
        AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL = paramsObject.optString("loginToKioskByProfileWS");
        AppParameters.GOOGLE_BILLING_URL = paramsObject.optString("purchaseGoogleProductWS");
        AppParameters.GOOGLE_PURCHASE_RESTORE_URL = paramsObject.optString("restorePurchasesWS");
        AppParameters.CONTENT_SEARCH_ENGINE_URL = paramsObject.optString("fetchSearchContentsWS");
        AppParameters.REGISTER_TO_PUSH_URL = paramsObject.optString("pushRegisterWS");
        AppParameters.NOTIFY_SPARE_ACTIVATION_URL = paramsObject.optString("spareActivationNotifyWS");
        AppParameters.MONITORING_URL = paramsObject.optString("monitoringWS");
        AppParameters.SHARE_APP_URL = paramsObject.optString("shareURL");
        AppParameters.FCAD_SERVER_URL = paramsObject.optString("fetchAdWS");
        AppParameters.SPLASHSCREEN_BACKGROUND_URL = paramsObject.optString("splashscreenBackgroundUrl");
        AppParameters.SPLASHSCREEN_LOGO_URL = paramsObject.optString("splashscreenLogoUrl");
        AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL = paramsObject.optString("splashscreenSignatureUrl");

        String readerBackgroundColor = paramsObject.optString("readerBackgroundColor");
        if (!readerBackgroundColor.isEmpty()) {
            // An empty, missing or unrecognised value means white.
            try {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // and the catch turns that into white instead of failing the whole parse.
                AppParameters.READER_BACKGROUND_COLOR = Color.parseColor(readerBackgroundColor);
            } catch (IllegalArgumentException e) {
                AppParameters.READER_BACKGROUND_COLOR = Color.WHITE;
            }
        } else {
            AppParameters.READER_BACKGROUND_COLOR = Color.WHITE;
        }

        // A missing key enables text to speech. A key that is present disables it unless its value
        // is exactly 1; a non-numeric value reads as 0 and so also disables it.
        if (paramsObject.has("reflowTextToSpeechAvailable")) {
            AppParameters.REFLOW_TEXT_TO_SPEECH_AVAILABLE = (paramsObject.optInt("reflowTextToSpeechAvailable") == 1);
        } else {
            AppParameters.REFLOW_TEXT_TO_SPEECH_AVAILABLE = true;
        }

        AppParameters.IS_SIGNATURE_VISIBLE = (paramsObject.optInt("showSignature") == 1);

        AppParameters.LANDING_SCREEN_URL = paramsObject.optString("landingScreenUrl");
        // The default of 1 makes the landing screen skippable when the key is absent. Only an
        // explicit value other than 1, such as 0, makes it mandatory.
        AppParameters.LANDING_SCREEN_SKIPPABLE = (paramsObject.optInt("landingScreenSkippable", 1) == 1);
        AppParameters.LANDING_SCREEN_DISPLAY_MODE = LandingScreenDisplayMode.fromString(paramsObject.optString("landingScreenDisplayMode"));

        AppParameters.MOZZO_STORE_URL = paramsObject.optString("mozzoStoreUrl");
        AppParameters.APP_STORE_PAGE_URL = paramsObject.optString("appStorePageUrl");

        AppParameters.FEEDBACK_POPUP_ENABLED = (paramsObject.optInt("feedbackPopupEnabled", 1) == 1);
        // Three reader uses is the feedback threshold when the server sends no value.
        AppParameters.READER_USAGE_COUNT_THRESHOLD = paramsObject.optInt("feedbackReaderUsageCountThreshold", 3);
        // The server gives seconds and the field holds milliseconds. For example, the default
        // 86400 seconds (one day) becomes 86,400,000 ms.
        AppParameters.READER_USAGE_MIN_TIME_INTERVAL = paramsObject.optInt("feedbackReaderUsageMinTimeInterval", 86400) * 1000;

        AppParameters.PREVIEW_IMAGES_BASE_URL = paramsObject.optString("previewImagesDownloadUrl");

        AppParameters.FCAD_INTERSTITIAL_ID = paramsObject.optString("fcAdInterstitialId");

        AppParameters.SAS_SITE_ID = paramsObject.optInt("sasSiteId");
        AppParameters.SAS_BASE_URL = paramsObject.optString("sasBaseUrl");
        AppParameters.SAS_INTERSTITIAL_FORMAT_ID = paramsObject.optLong("sasInterstitialFormatId");
        AppParameters.SAS_INTERSTITIAL_PAGE_ID = paramsObject.optString("sasInterstitialPageId");
        AppParameters.SAS_INTERSTITIAL_PAGE_COUNT = paramsObject.optInt("sasInterstitialPageCounter");
        AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS = (paramsObject.optInt("sasHiddenForSubscribers") == 1);

        AppParameters.ATI_SITE_ID = paramsObject.optString("atiSiteId");
        AppParameters.ATI_LOG = paramsObject.optString("atiLog");
        AppParameters.ATI_LOG_SSL = paramsObject.optString("atiLogSSL");

        AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = paramsObject.optInt("refreshDataFrequencyInSeconds");

        // An absent key gives 10 seconds. A key that is present but not numeric gives 0, because
        // optInt falls back to 0 and the has() check has already passed.
        if (paramsObject.has("pullToRefreshFrequencyInSeconds")) {
            AppParameters.PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS = paramsObject.optInt("pullToRefreshFrequencyInSeconds");
        } else {
            AppParameters.PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS = 10;
        }

        AppParameters.COVER_BAND_PLACEMENT_STRATEGY = CoverBandPlacement.fromString(paramsObject.optString("coverBandPlacement"));
        AppParameters.SEARCH_MODE = SearchMode.fromString(paramsObject.optString("searchMode"));

        // When "previewMode" is absent, the ordinal 0 goes to PreviewMode.byOrdinal.
        AppParameters.PREVIEW_MODE = PreviewMode.byOrdinal(paramsObject.optInt("previewMode", 0));
        AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = paramsObject.optInt("defaultPreviewDurationInSeconds");
        // The list is rebuilt on every call, so pages from an earlier response never linger. A
        // missing, null or non-array value leaves it empty. getInt throws if an element is not a
        // number.
        AppParameters.DEFAULT_PREVIEW_PAGES = new ArrayList<>();
        if (paramsObject.has("defaultPreviewPages") && !paramsObject.isNull("defaultPreviewPages")) {
            JSONArray defaultPreviewPages = paramsObject.optJSONArray("defaultPreviewPages");
            if (defaultPreviewPages != null) {
                for (int i = 0; i < defaultPreviewPages.length(); i++) {
                    AppParameters.DEFAULT_PREVIEW_PAGES.add(defaultPreviewPages.getInt(i));
                }
            }
        }

        AppParameters.SUBSCRIPTION_USAGE_INFO = paramsObject.optString("subscriptionInfos");
        // When the key is absent, the string "EDITOR" goes to SubscriptionType.fromString instead
        // of the empty string.
        AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION = SubscriptionType.fromString(paramsObject.optString("defaultSubscriptionRedirection", "EDITOR"));
        AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN = (paramsObject.optInt("closeLoginViewAfterSignIn") == 1);

        AppParameters.IS_APPLICATION_A_CORPORATE = (paramsObject.optInt("corporateApplication") == 1);
        AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL = paramsObject.optString("corporateWebLoginInterceptedUrl");
        AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED = (paramsObject.optInt("corporatePrivateLibrary") == 1);
        AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect.fromString(paramsObject.optString("corporateAutoConnection"));

        // The old value is captured before it is overwritten, so the comparison below sees both
        // the cached and the new free status.
        Boolean previousIsFree = AppParameters.IS_APPLICATION_FREE;
        AppParameters.IS_APPLICATION_FREE = (paramsObject.optInt("isFreeApp") == 1);
        // PARAMS_LOADED_FROM_CACHE is only set at the end of this method. The check therefore runs
        // only when an earlier call loaded cached params. On that first cached parse the flag is
        // still unset, so nothing is reset; a later call, such as a fresh network response,
        // compares its value with the cached one.
        if (AppParameters.PARAMS_LOADED_FROM_CACHE && !previousIsFree.equals(AppParameters.IS_APPLICATION_FREE)) {
            // The free status differs from the cached params: reset the timestamps of all cached issues.
            WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps(false);
        }

        AppParameters.IS_TEST_DEVICE = (paramsObject.optInt("isTestDevice") == 1);
        AppParameters.IS_FREE_DEVICE = (paramsObject.optInt("isFreeDevice") == 1);
        AppParameters.IS_MOZZO_READER_DEVICE = (paramsObject.optInt("isReaderDevice") == 1);
        AppParameters.IGNORE_REGISTERED_PURCHASES = (paramsObject.optInt("ignoreRegisteredPurchases") == 1);

        AppParameters.SUPPORT_SERVICE_EMAIL = paramsObject.optString("editorSupportServiceEmail");

        // A fresh list is built on every call. The loop bound treats a missing or non-array value
        // as zero elements. getString throws for an element that is not a string.
        AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<>();
        JSONArray spareApplianceCodes = paramsObject.optJSONArray("spareApplianceCodes");
        for (int i = 0; i < (spareApplianceCodes == null ? 0 : spareApplianceCodes.length()); i++) {
            AppParameters.SPARE_APPLIANCE_CODES.add(spareApplianceCodes.getString(i));
        }

        // This order decides which overview sections appear and in what order, because
        // parseOverviewParameters walks OVERVIEW_ENTRIES index by index. It must be filled here,
        // before the display parsing starts.
        JSONArray overviewEntriesOrder = paramsObject.optJSONArray("overviewEntriesOrder");
        AppParameters.OVERVIEW_ENTRIES = new ArrayList<>();
        if (overviewEntriesOrder != null) {
            for (int i = 0; i < overviewEntriesOrder.length(); i++) {
                AppParameters.OVERVIEW_ENTRIES.add(overviewEntriesOrder.optString(i));
            }
        }

        AppParameters.CONSENT_TRACKING_ENABLED = (paramsObject.optInt("trackingConsentEnabled") == 1);
        AppParameters.CONSENT_FOR_TRACKING = paramsObject.optString("consentTrackingText");
        AppParameters.CONSENT_POPUP_TEXT = paramsObject.optString("consentPopupText");
        AppParameters.CONSENT_FOR_ANALYTICS = paramsObject.optString("consentAnalyticsText");
        AppParameters.CONSENT_FOR_ERROR_REPORTING = paramsObject.optString("consentErrorReportingText");

        AppParameters.TAG_MODE = TagMode.fromString(paramsObject.optString("tagMode"));
        AppParameters.WEB_PREVIEW_TEMPLATE_URL = paramsObject.optString("webPreviewTemplateUrl");
        // optJSONObject returns null when the key is absent or holds something other than an
        // object, so DEFAULT_READER_AD may be null.
        AppParameters.DEFAULT_READER_AD = paramsObject.optJSONObject("defaultReaderAd");

        // The flag is only ever set to true here and nothing in this class resets it, so once
        // cached params have been parsed it stays set for later calls.
        if (isParamsCached) {
            AppParameters.PARAMS_LOADED_FROM_CACHE = true;
        }
    }

    private static void parseRubricIdsParameters(JSONObject displayParams) throws JSONException {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // Clearing before parsing means a repeated call replaces the rubric list; without it,
        // rubrics would pile up as duplicates on every refresh.
        holder.clearIssueRubrics();
        parseRubrics(displayParams, holder);
    }

    private static void parseCategoriesParameters(JSONObject displayParams) throws JSONException {
        GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
        // Same clear-then-fill rule as for rubrics, so the category list matches the latest
        // response.
        holder.clearIssueCategories();
        parseCategories(displayParams, holder);
    }

    private static void parseRubrics(JSONObject displayParams, GenericMagDataHolder holder) throws JSONException {
        // A missing key, an explicit JSON null or a non-array value all leave the list empty and
        // return quietly. getString throws for an element that is not a string.
        if (!displayParams.has("rubricIds") || displayParams.isNull("rubricIds")) {
            return;
        }
        JSONArray rubricIds = displayParams.optJSONArray("rubricIds");
        if (rubricIds == null) {
            return;
        }
        for (int i = 0; i < rubricIds.length(); i++) {
            holder.addIssueRubric(new IssueRubric(rubricIds.getString(i)));
        }
    }

    private static void parseCategories(JSONObject displayParams, GenericMagDataHolder holder) throws JSONException {
        if (!displayParams.has("categoryIds") || displayParams.isNull("categoryIds")) {
            return;
        }
        JSONArray categoryIds = displayParams.optJSONArray("categoryIds");
        if (categoryIds == null) {
            return;
        }
        for (int i = 0; i < categoryIds.length(); i++) {
            holder.addIssueCategory(new IssueCategory(categoryIds.getString(i)));
        }
    }

    private static void parseStoreSubscriptionsParameters(JSONObject displayParams) throws JSONException {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();

        // The list is cleared even when "subscriptions" is absent, so a response without offers
        // removes the offers from the last one.
        dataHolder.clearStoreSubscriptionsList();

        if (!displayParams.has("subscriptions") || displayParams.isNull("subscriptions")) {
            return;
        }

        JSONArray subscriptions = displayParams.optJSONArray("subscriptions");
        if (subscriptions == null) {
            return;
        }

        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.getJSONObject(i);
            StoreSubscription.StoreSubscriptionOffer storeSubscription = new StoreSubscription.StoreSubscriptionOffer();
            storeSubscription.fillObjectFromJSON(subscription);

            // An offer whose periodicity is still null after fillObjectFromJSON is dropped and
            // never reaches the holder.
            if (storeSubscription.periodicity != null) {
                dataHolder.addStoreSubscriptionOffer(storeSubscription);
            }
        }
    }

    private static void parseEditorSubscriptionParameters(JSONObject displayParams) throws JSONException {
        // Only the presence of the key matters. If its value is not an object, getJSONObject
        // throws JSONException. When the key is absent, only the enabled flag is cleared and the
        // text and URL fields keep their last values.
        if (displayParams.has("editorSubscription")) {
            JSONObject editorSubscription = displayParams.getJSONObject("editorSubscription");

            AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE = editorSubscription.optString("title");
            AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = editorSubscription.optString("description");
            AppParameters.EDITOR_SUBSCRIPTION_URL = editorSubscription.optString("subscribeToEditorURL");
            AppParameters.EDITOR_PASSWORD_CHANGE_URL = editorSubscription.optString("passwordChangeURL");
            AppParameters.EDITOR_WEB_LOGIN_URL = editorSubscription.optString("webLoginUrl");
            AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT = editorSubscription.optString("webLoginButtonText");
            AppParameters.EMPTY_SUBSCRIPTION_MESSAGE = editorSubscription.optString("emptySubscriptionMessage");

            AppParameters.EDITOR_SUBSCRIPTION_ENABLED = true;
        } else {
            AppParameters.EDITOR_SUBSCRIPTION_ENABLED = false;
        }
    }

    private static void parseCorporateParameters(JSONObject displayParams) {
        // Unlike the editor section, there is no enabled flag, and a missing or non-object
        // "corporate" value leaves all four fields as they were.
        if (displayParams.has("corporate")) {
            JSONObject corporate = displayParams.optJSONObject("corporate");
            if (corporate != null) {
                AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE = corporate.optString("title");
                AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION = corporate.optString("description");
                AppParameters.CORPORATE_WEB_LOGIN_URL = corporate.optString("corporateWebLoginUrl");
                AppParameters.CORPORATE_PASSWORD_CHANGE_URL = corporate.optString("passwordChangeURL");
            }
        }
    }

    private static void parseOverviewParameters(JSONObject displayParams) throws JSONException {
        String entryId;
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();

        dataHolder.clearOverviewEntries();

        // "overview" is required: getJSONObject throws if it is missing, even when
        // OVERVIEW_ENTRIES is empty.
        JSONObject overviewObject = displayParams.getJSONObject("overview");

        // Each id can add up to three entries, in this order: a rubric preview, a category
        // preview, and an entry built from the overview object. For example, with OVERVIEW_ENTRIES
        // ["news", "promo"], where "news" is a rubric id and "promo" maps to {"type":"banner"},
        // the holder gets a rubric preview with identifier "news" and then a banner with
        // identifier "banner_1".
        for (int i = 0; i < AppParameters.OVERVIEW_ENTRIES.size(); i++) {
            entryId = AppParameters.OVERVIEW_ENTRIES.get(i);

            // The result of getRubricById is used without a null check, and isNil() is what marks
            // an id that matches no rubric. The same pattern applies to getCategoryById below.
            IssueRubric rubric = dataHolder.getRubricById(entryId);
            if (!rubric.isNil()) {
                RubricPreviewEntry rubricEntry = new RubricPreviewEntry();
                rubricEntry.entryType = OverviewEntry.EntryType.RUBRIC_PREVIEW;
                rubricEntry.identifier = rubric.getRubricId();
                dataHolder.addOverviewEntry(rubricEntry);
            }

            IssueCategory category = dataHolder.getCategoryById(entryId);
            if (!category.isNil()) {
                CategoryPreviewEntry categoryEntry = new CategoryPreviewEntry();
                categoryEntry.entryType = OverviewEntry.EntryType.CATEGORY_PREVIEW;
                categoryEntry.identifier = category.getCategoryId();
                dataHolder.addOverviewEntry(categoryEntry);
            }

            // Ids with no key in the overview object add only the preview entries above. A key
            // whose "type" is missing makes getString throw.
            if (overviewObject.has(entryId)) {
                JSONObject entry = overviewObject.getJSONObject(entryId);

                // Unknown type strings map to NONE and fall through to the empty case, so they add
                // nothing. Every other case ends with addPropertiesToEntry, which both sets the
                // common fields and adds the entry to the holder.
                switch (getEntryTypeByName(entry.getString("type"))) {
                    case A_LA_UNE:
                        ALaUneEntry aLaUneEntry = new ALaUneEntry();
                        // "contentId" is required for this type, and getString throws if it is
                        // absent.
                        aLaUneEntry.contentId = entry.getString("contentId");
                        addPropertiesToEntry(aLaUneEntry, entry, i);
                        break;

                    case RUBRIC_SHORTCUT:
                        RubricShortcutEntry rubricEntry = new RubricShortcutEntry();
                        JSONArray links = entry.optJSONArray("links");
                        for (int l = 0; l < (links == null ? 0 : links.length()); l++) {
                            rubricEntry.addShortcut(links.getString(l));
                        }
                        addPropertiesToEntry(rubricEntry, entry, i);
                        break;

                    case SUBSCRIPTION_HIGHLIGHT:
                        SubscriptionHighlightEntry subscriptionHighlightEntry = new SubscriptionHighlightEntry();
                        addPropertiesToEntry(subscriptionHighlightEntry, entry, i);
                        break;

                    case HIGHLIGHT:
                        HighlightEntry highlightEntry = new HighlightEntry();
                        highlightEntry.buttonTitle = entry.optString("buttonText");
                        // The action is required here (getString), while the other highlight
                        // fields fall back to "".
                        highlightEntry.action = UIActionParser.parseUIAction(entry.getString("action"));
                        highlightEntry.titleColor = entry.optString("titleColor");
                        highlightEntry.iconUrl = entry.optString("iconURL");
                        highlightEntry.backgroundURL = entry.optString("backgroundURL");
                        highlightEntry.backgroundColor = entry.optString("backgroundColor");
                        addPropertiesToEntry(highlightEntry, entry, i);
                        // This runs after addPropertiesToEntry, so the highlight's identifier
                        // becomes the overview id itself, such as "promo", instead of the
                        // generated "highlight_<index>".
                        highlightEntry.identifier = entryId;
                        break;

                    case BANNER:
                        BannerEntry bannerEntry = new BannerEntry();
                        bannerEntry.autoScrollPeriodInSeconds = entry.optInt("autoScrollPeriodInSeconds");
                        JSONArray slides = entry.optJSONArray("slides");
                        // A missing or non-array "slides" value gives a banner with no images.
                        // getJSONObject throws if a slide is not an object.
                        for (int l = 0; l < (slides == null ? 0 : slides.length()); l++) {
                            BannerEntry.BannerImage bannerImage = new BannerEntry.BannerImage();
                            bannerImage.fillObjectFromJSON(slides.getJSONObject(l));
                            bannerEntry.addBannerImageEntry(bannerImage);
                        }
                        addPropertiesToEntry(bannerEntry, entry, i);
                        break;

                    case ASSOCIATED_APPLICATIONS:
                        AssociatedApplicationsEntry associatedAppsEntry = new AssociatedApplicationsEntry();
                        JSONArray applications = entry.optJSONArray("apps");
                        for (int l = 0; l < (applications == null ? 0 : applications.length()); l++) {
                            JSONObject application = applications.getJSONObject(l);
                            AssociatedApplication associatedApp = new AssociatedApplication();
                            associatedApp.label = application.optString("name");
                            associatedApp.description = application.optString("description");
                            // Each associated application must carry an action string, because
                            // getString throws without one. Its name, description and icon are
                            // optional.
                            associatedApp.action = UIActionParser.parseUIAction(application.getString("action"));
                            associatedApp.iconURL = application.optString("iconURL");
                            associatedAppsEntry.addAssociatedApplication(associatedApp);
                        }
                        addPropertiesToEntry(associatedAppsEntry, entry, i);
                        break;

                    case RSS_FEED:
                        RssFeedEntry rssFeedEntry = new RssFeedEntry();

                        rssFeedEntry.protectionAlgoType = ProtectionAlgoType.parseName(entry.optString("protectionAlgorithm"));
                        rssFeedEntry.articleFreePreviewAvailable = (entry.optInt("articlePreviewAvailable") == 1);

                        JSONArray feeds = entry.optJSONArray("xmlFiles");
                        // The null check keeps any list the entry already has and creates one only
                        // when needed, so the add calls below never hit a null list.
                        if (rssFeedEntry.feedUrls == null) {
                            rssFeedEntry.feedUrls = new ArrayList<>();
                        }
                        if (feeds != null) {
                            for (int l = 0; l < feeds.length(); l++) {
                                String feedUrl = feeds.optString(l);
                                // Empty feed URLs are skipped, so the emptiness test below counts
                                // only usable URLs.
                                if (!Utils.isEmptyString(feedUrl)) {
                                    rssFeedEntry.feedUrls.add(feedUrl);
                                }
                            }
                        }

                        rssFeedEntry.tagName = entry.optString("overrideCategoryWithName");
                        // When "overrideCategoryWithName" is absent or empty, the tag name falls
                        // back to "category".
                        if (Utils.isEmptyString(rssFeedEntry.tagName)) {
                            rssFeedEntry.tagName = "category";
                        }
                        rssFeedEntry.orientation = Orientation.parseName(entry.optString("orientation"));

                        // An "rss" entry whose xmlFiles yields no feed URL has nothing to show and
                        // is skipped without being added.
                        if (rssFeedEntry.feedUrls.isEmpty()) break;
                        addPropertiesToEntry(rssFeedEntry, entry, i);
                        // The identifier is the first non-empty feed URL.
                        rssFeedEntry.identifier = rssFeedEntry.feedUrls.get(0);
                        break;

                    case WEB_LINKS:
                        WebLinksEntry webLinksEntry = new WebLinksEntry();
                        JSONArray linksArray = entry.optJSONArray("links");
                        for (int l = 0; l < (linksArray == null ? 0 : linksArray.length()); l++) {
                            JSONObject linkObject = linksArray.getJSONObject(l);
                            WebLink webLink = new WebLink();
                            webLink.label = linkObject.optString("name");
                            webLink.iconURL = linkObject.optString("iconURL");
                            // Unlike highlights and associated apps, a web link's action is
                            // optional: optString passes "" to the action parser when it is
                            // missing.
                            webLink.action = UIActionParser.parseUIAction(linkObject.optString("action"));
                            webLink.protectionAlgoType = ProtectionAlgoType.parseName(linkObject.optString("protectionAlgorithm"));
                            webLinksEntry.addWebLink(webLink);
                        }
                        addPropertiesToEntry(webLinksEntry, entry, i);
                        break;

                    case INFO:
                        InfoEntry infoEntry = new InfoEntry();
                        infoEntry.description = entry.optString("description");
                        // The info entry's action is optional too; a missing key passes "" to
                        // UIActionParser.
                        infoEntry.action = UIActionParser.parseUIAction(entry.optString("action"));
                        infoEntry.buttonTitle = entry.optString("buttonText");
                        infoEntry.backgroundURL = entry.optString("backgroundURL");
                        addPropertiesToEntry(infoEntry, entry, i);
                        break;


                    case CATALOG:
                        CatalogEntry catalogEntry = new CatalogEntry();

                        catalogEntry.title = entry.optString("title");
                        // The title is hidden only when "hideTitleOnOverview" is exactly 1;
                        // addPropertiesToEntry later sets the same title again if the key exists.
                        catalogEntry.hideTitle = (entry.optInt("hideTitleOnOverview") == 1);
                        catalogEntry.color = entry.optString("color");
                        catalogEntry.imageUrl = entry.optString("imageURL");

                        // "entriesOrder" is required for a catalog: getJSONArray throws when it is
                        // missing or not an array.
                        JSONArray entriesOrderJson = entry.getJSONArray("entriesOrder");
                        catalogEntry.entriesOrder = new ArrayList<>();
                        for (int k = 0; k < entriesOrderJson.length(); k++) {
                            catalogEntry.entriesOrder.add(entriesOrderJson.getString(k));
                        }

                        // When "entriesData" is absent, the field is left as the new CatalogEntry
                        // had it.
                        if (entry.has("entriesData")) {
                            catalogEntry.entriesData = entry.getJSONObject("entriesData");
                        }

                        addPropertiesToEntry(catalogEntry, entry, i);
                        break;


                    case SAS_BANNER:
                        SASBannerEntry sasBannerEntry = new SASBannerEntry();
                        // Both ad placement keys are required; getInt and getString throw if
                        // either is missing or cannot be converted.
                        sasBannerEntry.formatId = entry.getInt("formatId");
                        sasBannerEntry.pageId = entry.getString("pageId");
                        addPropertiesToEntry(sasBannerEntry, entry, i);
                        break;

                    case NONE:
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shared tail of every overview case: it sets the type, a generated identifier and the
     * optional title, then adds the entry to the shared holder. Callers that need a different
     * identifier overwrite it after this returns.
     */
    private static void addPropertiesToEntry(OverviewEntry overviewEntry, JSONObject properties, int index) throws JSONException {
        String entryType = properties.getString("type");
        // The type is derived again from the same string the switch used, so it always matches the
        // case that built the entry.
        overviewEntry.entryType = getEntryTypeByName(entryType);
        // The identifier joins the type string and the position in OVERVIEW_ENTRIES, e.g.
        // "webLinks" at index 4 gives "webLinks_4". Locale.US keeps the digits ASCII whatever the
        // device locale is.
        overviewEntry.identifier = String.format(Locale.US, "%s_%d", entryType, index);

        // The title is only set when the key exists, so an entry without one keeps whatever title
        // it already had.
        if (properties.has("title")) {
            overviewEntry.title = properties.optString("title");
        }

        GenericMagDataHolder.getSharedInstance().addOverviewEntry(overviewEntry);
    }

    /**
     * Matches the server's type strings exactly and case-sensitively. TextUtils.equals accepts
     * null, so a null or unknown name yields NONE instead of throwing. Note that "presentation"
     * maps to INFO.
     */
    private static OverviewEntry.EntryType getEntryTypeByName(String entryType) {
        OverviewEntry.EntryType type = OverviewEntry.EntryType.NONE;

        if (TextUtils.equals(entryType, "aLaUne")) {
            type = OverviewEntry.EntryType.A_LA_UNE;
        } else if (TextUtils.equals(entryType, "rubricShortcuts")) {
            type = OverviewEntry.EntryType.RUBRIC_SHORTCUT;
        } else if (TextUtils.equals(entryType, "subscriptionHighlight")) {
            type = OverviewEntry.EntryType.SUBSCRIPTION_HIGHLIGHT;
        } else if (TextUtils.equals(entryType, "highlight")) {
            type = OverviewEntry.EntryType.HIGHLIGHT;
        } else if (TextUtils.equals(entryType, "banner")) {
            type = OverviewEntry.EntryType.BANNER;
        } else if (TextUtils.equals(entryType, "associatedApplications")) {
            type = OverviewEntry.EntryType.ASSOCIATED_APPLICATIONS;
        } else if (TextUtils.equals(entryType, "sasBanner")) {
            type = OverviewEntry.EntryType.SAS_BANNER;
        } else if (TextUtils.equals(entryType, "rss")) {
            type = OverviewEntry.EntryType.RSS_FEED;
        } else if (TextUtils.equals(entryType, "webLinks")) {
            type = OverviewEntry.EntryType.WEB_LINKS;
        } else if (TextUtils.equals(entryType, "presentation")) {
            type = OverviewEntry.EntryType.INFO;
        } else if (TextUtils.equals(entryType, "catalog")) {
            type = OverviewEntry.EntryType.CATALOG;
        }

        return type;
    }

    private static void parseRssFeedParameters(JSONObject displayParams) throws JSONException {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();

        // Clearing first means a response without any feed key removes the feeds from the previous
        // one.
        dataHolder.clearRssFeedsList();

        // Key precedence is "rvfRSS", then "mciRSS", then "rss". For example, a display with both
        // "mciRSS" and "rss" uses "mciRSS" only. The choice uses has(), so a "rvfRSS" key set to
        // null still wins and makes the method return with no feeds.
        String rssKey = "rvfRSS";
        if (!displayParams.has("rvfRSS")) {
            rssKey = "mciRSS";
            if (!displayParams.has("mciRSS")) {
                rssKey = "rss";
            }
        }

        if (!displayParams.has(rssKey) || displayParams.isNull(rssKey)) {
            return;
        }

        JSONArray rssFeeds = displayParams.optJSONArray(rssKey);
        if (rssFeeds == null) {
            return;
        }

        // getJSONObject throws if a feed element is not an object, which aborts the rest of the
        // display parsing.
        for (int i = 0; i < rssFeeds.length(); i++) {
            JSONObject rssFeed = rssFeeds.getJSONObject(i);
            RssFeed feed = new RssFeed();
            feed.fillObjectFromJSON(rssFeed);
            dataHolder.addRssFeed(feed);
        }
    }

    /**
     * Both nodes are tried in turn, and each one that is present clears the protected URL list
     * first. With both present, only the "mciSearch" URL remains; with neither present, the list
     * is not touched and keeps its earlier contents.
     */
    private static void parseMCParameters(JSONObject displayParams) throws JSONException {
        parseParametersForNodeName(displayParams, "rvfSearch");
        parseParametersForNodeName(displayParams, "mciSearch");
    }

    private static void parseParametersForNodeName(JSONObject displayParams, String node) throws JSONException {
        if (displayParams.has(node)) {
            GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
            dataHolder.clearProtectedUrlList();
            JSONObject searchNode = displayParams.getJSONObject(node);
            // Both "url" and "protectionAlgorithm" are required in a search node; getString throws
            // if either is missing.
            dataHolder.addProtectedUrl(searchNode.getString("url"), searchNode.getString("protectionAlgorithm"));
        }
    }

    private static void parsePlusSectionParameters(JSONObject displayParams) throws JSONException {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();

        JSONArray plusCategories = displayParams.optJSONArray("more");

        // The list is cleared whether or not "more" is present. A missing or non-array value
        // therefore leaves the plus section empty.
        dataHolder.clearPlusSectionCategoryList();

        if (plusCategories != null) {
            for (int i = 0; i < plusCategories.length(); i++) {
                JSONObject catObj = plusCategories.getJSONObject(i);
                PlusSectionCategory category = new PlusSectionCategory(catObj.getString("categoryName"));

                // Each category needs an "entries" array and each entry needs an "action" string;
                // getJSONArray or getString throws otherwise. The array is looked up again on
                // every pass, but the result is the same each time.
                for (int k = 0; k < catObj.getJSONArray("entries").length(); k++) {
                    JSONObject jsonLink = catObj.getJSONArray("entries").getJSONObject(k);
                    PlusSectionCategory.PlusSectionMenuItem link = new PlusSectionCategory.PlusSectionMenuItem();
                    link.title = jsonLink.optString("title");
                    link.iconUrl = jsonLink.optString("iconURL");
                    link.action = UIActionParser.parseUIAction(jsonLink.getString("action"));
                    category.addLink(link);
                }
                dataHolder.addPlusSectionCategory(category);
            }
        }
    }

    private static void parseAboutSectionParameters(JSONObject displayParams) throws JSONException {
        // When "about" is absent, the three about fields keep their earlier values. A value that
        // is not an object makes getJSONObject throw.
        if (displayParams.has("about")) {

            JSONObject about = displayParams.getJSONObject("about");

            AppParameters.ABOUT_VIEW_LOGO_URL = about.optString("logoUrl");
            AppParameters.ABOUT_VIEW_DESCRIPTION = about.optString("description");
            AppParameters.ABOUT_VIEW_SIGNATURE_URL = about.optString("signatureUrl");
        }
    }
}
