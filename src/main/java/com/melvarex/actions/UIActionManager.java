/*
 * Turns a parsed UIAction into a screen change or side effect: performUIAction switches on the
 * action type and hands the action's string parameters to one private helper per type. Helpers
 * start an activity with extras, wrap a content fragment in a FullscreenFragment dialog shown
 * through the activity's support fragment manager, open the browser or a mail chooser, or pass the
 * work to the shared PodcastManager and WorkerFragment instances. Issue lookups and subscription
 * checks read the shared GenericMagDataHolder and SecureDataHandler instances, and the class keeps
 * no state of its own between calls.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.cerveaupsycho.BuildConfig;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.controllers.AboutFragment;
import com.melvarex.controllers.AudioPlaylistActivity;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.CatalogFragment;
import com.melvarex.controllers.ConsentFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionAvailableFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.controllers.StoreSubscriptionOwnedFragment;
import com.melvarex.controllers.WebFragment;
import com.melvarex.controllers.WebFragmentParams;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AnalyticsConst;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;

import java.util.List;
import java.util.Locale;

public class UIActionManager
{
    /**
     * A null context makes the call a no-op, but action is not checked and must be non-null.
     * Action types without a case here fall to default and do nothing. Cases that cast context to
     * AppCompatActivity, directly or inside their helper, need an activity context, or the cast
     * throws ClassCastException.
     */
    public static void performUIAction(Context context, UIAction action) {
        if (context == null) {
            return;
        }
        switch (action.getActionType()) {
            case OPEN_AUDIO_PLAYER:
                playAudio(action);
                break;
            case OPEN_STORE_SUBSCRIPTION:
                handleOpenStoreSubscription(context, action);
                break;
            case OPEN_EDITOR_SUBSCRIPTION:
                openEditorSubscription(context);
                break;
            case OPEN_CORPORATE_SIGN_IN:
                openCorporateSignIn(context, action);
                break;
            case OPEN_SEARCH_VIEW:
                openSearchView(context);
                break;
            case OPEN_WEB_PAGE_EXTERNALLY:
                openWebPageExternally(context, action);
                break;
            case OPEN_WEB_PAGE_INTERNALLY:
                openWebPageInWebView((AppCompatActivity) context, action);
                break;
            case OPEN_SETTINGS_VIEW:
                openSettingsView(context);
                break;
            case CONTACT_SUPPORT:
                sendMailToSupport(context);
                break;
            case OPEN_CREDITS_VIEW:
                openCreditsView(context, action);
                break;
            case OPEN_ISSUE_VIEW: {
                openIssueView(context, action);
                break;
            }
            case OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION:
                openAudioPlaylistFromNotification(context, action);
                break;
            case OPEN_AUDIO_PLAYLIST:
                openAudioPlaylist(context, action);
                break;
            case OPEN_RUBRIC_VIEW:
                openRubricView(context, action);
                break;
            case OPEN_CATALOG_VIEW:
                openCatalogView(context, action);
                break;
            case OPEN_CONSENT_VIEW:
                openConsentView(context);
                break;
            case OPEN_BOOKMARKS_VIEW:
                openBookmarksView(context);
                break;
            case OPEN_APPLICATION:
                openApplication(context, action);
                break;
            case SEND_MAIL:
                openSendMail(context, action);
                break;
            case RESET_DATA:
                resetData();
                break;
            case PURCHASE_ARTICLE:
                purchaseArticle(action);
                break;
            default:
                break;
        }
    }

    /**
     * The title is used as the podcast id as well as its title, so two actions with the same title
     * produce the same id; playback is then handed to the shared PodcastManager.
     */
    private static void playAudio(UIAction action) {
        String actionTitle = action.getParameterValue("title");
        String actionUrl = action.getParameterValue(GenericConst.ACTION_PARAM_URL);
        PodcastParams podcastParams = PodcastParams.newBuilder()
                .setId(actionTitle)
                .setTitle(actionTitle)
                .setAudioURL(actionUrl)
                .build();
        PodcastManager.getPodcastManager().playAudio(podcastParams);
    }

    /**
     * Both ids come straight from the action parameters, and the purchase is requested as a
     * consumable item through the shared WorkerFragment.
     */
    private static void purchaseArticle(UIAction action) {
        String articleId = action.getParameterValue("articleId");
        String productId = action.getParameterValue("productId");
        WorkerFragment.getWorkerFragment().purchaseItem(articleId, productId, PurchaseItemType.CONSUMABLE);
    }

    /**
     * Resets the timestamps of every cached issue through the shared WorkerFragment; what the true
     * flag changes is decided there.
     */
    private static void resetData() {
        WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps(true);
    }

    /**
     * The activity starts only when the lookup by contentId yields a non-nil issue; an unknown
     * contentId does nothing.
     */
    private static void openAudioPlaylist(Context context, UIAction action) {
        String contentId = action.getParameterValue("contentId");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        String color = action.getParameterValue("color");
        if (!issue.isNil()) {
            Intent intent = new Intent(context, AudioPlaylistActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task, the
            // activities above it are removed rather than a second copy being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("contentId", contentId);
            // The color extra is added only when non-empty, so the playlist receives no extra at
            // all instead of an empty string.
            if (!Utils.isEmptyString(color)) {
                intent.putExtra("color", color);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Puts the same extras as openIssueView on the issue details intent, then adds a second step
     * that starts the playlist 500 ms later. Nothing is started when the issue lookup yields nil.
     */
    private static void openAudioPlaylistFromNotification(Context context, UIAction action) {
        String contentId = action.getParameterValue("contentId");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        String actionJSON = action.getParameterValue(GenericConst.ACTION_PARAM_JSON);
        String categoryId = action.getParameterValue("categoryId");
        String color = action.getParameterValue("color");
        if (!issue.isNil()) {
            Intent intent = new Intent(context, IssueDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("contentId", contentId);
            if (!Utils.isEmptyString(actionJSON)) {
                intent.putExtra("action_json", actionJSON);
            }
            if (!Utils.isEmptyString(categoryId)) {
                intent.putExtra("categoryId", categoryId);
            }
            if (!Utils.isEmptyString(color)) {
                intent.putExtra("color", color);
            }
            context.startActivity(intent);
            // Open the playlist on top of the issue details once they are shown
            Handler handler = new Handler();
            // The Runnable captures context, contentId and color and holds them for the 500 ms
            // delay. It is never removed from the handler, so the playlist start follows the issue
            // details once the delay ends.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, AudioPlaylistActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("contentId", contentId);
                    if (!Utils.isEmptyString(color)) {
                        intent.putExtra("color", color);
                    }
                    context.startActivity(intent);
                }
            }, 500L);
        }
    }

    /**
     * Extras for the action JSON, the category id and the color are each added only when
     * non-empty; contentId is always passed.
     */
    private static void openIssueView(Context context, UIAction action) {
        String contentId = action.getParameterValue("contentId");
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
        String actionJSON = action.getParameterValue(GenericConst.ACTION_PARAM_JSON);
        String categoryIdentifier = action.getParameterValue("categoryId");
        String color = action.getParameterValue("color");
        if (!issue.isNil()) {
            Intent intent = new Intent(context, IssueDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("contentId", contentId);
            if (!Utils.isEmptyString(actionJSON)) {
                intent.putExtra("action_json", actionJSON);
            }
            if (!Utils.isEmptyString(categoryIdentifier)) {
                intent.putExtra("categoryId", categoryIdentifier);
            }
            if (!Utils.isEmptyString(color)) {
                intent.putExtra("color", color);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Chooses between the screen listing available offers and the screen for an owned subscription
     * for the rubric, then shows the chosen screen inside a FullscreenFragment built with the
     * slide animation style.
     */
    private static void handleOpenStoreSubscription(Context context, UIAction action) {
        StoreSubscriptionFragment childFragment;
        String fragmentTag;
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        String rubricId = action.getParameterValue("rubricId");
        String displayAvailableSubs = action.getParameterValue("display_available_subs");
        // Boolean.parseBoolean gives true only for the text true in any letter case; null, empty
        // or any other value gives false. Example: display_available_subs=TRUE forces the
        // available screen even for an owner, while a missing value leaves the choice to the
        // purchase check.
        boolean shouldDisplayAvailableSubscription = Boolean.parseBoolean(displayAvailableSubs);

        // Because || short-circuits, the purchase check runs only when the flag is false; the
        // owned screen appears only when a valid purchase grants the rubric.
        if (shouldDisplayAvailableSubscription || !purchasedSubscriptionGrantsRubric(secureDataHandler, rubricId)) {
            childFragment = StoreSubscriptionAvailableFragment.newInstance(rubricId);
            fragmentTag = GenericConst.STORE_SUBSCRIPTION_AVAILABLE_FRAGMENT_TAG;
        } else {
            childFragment = StoreSubscriptionOwnedFragment.newInstance(rubricId);
            fragmentTag = GenericConst.STORE_SUBSCRIPTION_OWNED_FRAGMENT_TAG;
        }

        FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
        fullscreenFragment.setChildFragment(childFragment, context.getString(R.string.subscriptions_screen_title));
        // The tag registered with the fragment manager differs between the available and owned
        // variants.
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), fragmentTag);
    }

    /**
     * Shows the editor subscription screen in a FullscreenFragment built with -1 rather than a
     * style resource.
     */
    private static void openEditorSubscription(Context context) {
        EditorSubscriptionFragment editorSubscriptionFragment = new EditorSubscriptionFragment();
        FullscreenFragment fullScreenFragment = FullscreenFragment.newInstance(-1);
        fullScreenFragment.setChildFragment(editorSubscriptionFragment, context.getString(R.string.editor_subscription_screen_title));
        fullScreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.EDITOR_SUBSCRIPTION_FRAGMENT_TAG);
    }

    /**
     * The action is not read here; the corporate sign-in screen goes into a default-constructed
     * FullscreenFragment.
     */
    private static void openCorporateSignIn(Context context, UIAction action) {
        CorporateAccountFragment corporateConnectionFragment = new CorporateAccountFragment();
        FullscreenFragment fullScreenFragment = new FullscreenFragment();
        fullScreenFragment.setChildFragment(corporateConnectionFragment, context.getString(R.string.corpo_connection_screen_title));
        fullScreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.CORPORATE_CONNECTION_FRAGMENT_TAG);
    }

    private static void openSearchView(Context context) {
        Intent searchIntent = new Intent(context, SearchActivity.class);
        context.startActivity(searchIntent);
    }

    /**
     * The link is built from the url parameter and the protection algorithm named in the action,
     * as parsed by ProtectionAlgoType.parseName. No analytics tag is sent and no consent parameter
     * is added on this path, unlike the in-app web view.
     */
    private static void openWebPageExternally(Context context, UIAction action) {
        String actionUrl = action.getParameterValue(GenericConst.ACTION_PARAM_URL);
        String protectionAlgorithm = action.getParameterValue(GenericConst.ACTION_PARAM_PROTECTION_NAME);
        ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(protectionAlgorithm);
        String url = ProtectedURLHelper.buildProtectedWebLink(actionUrl, protectionAlgoType);
        Utils.openWebPageInBrowser(context, url);
    }

    /**
     * Hidden offers and offers with no recorded purchase are skipped. The first visible offer
     * whose purchase is still valid decides the result: true when rubricId is empty, otherwise
     * whether that offer's subscription includes the rubric. Example: subscriptions A then B, both
     * purchased and valid, only B including rubric r; A is reached first, so the result is false
     * and B is never looked at. No valid purchase at all gives false.
     */
    private static boolean purchasedSubscriptionGrantsRubric(SecureDataHandler secureDataHandler, String rubricId) {
        List<StoreSubscription> storeSubscriptions = GenericMagDataHolder.getSharedInstance().getStoreSubscriptions();
        for (StoreSubscription storeSubscription : storeSubscriptions) {
            List<StoreSubscription.StoreSubscriptionOffer> offers = storeSubscription.getStoreSubscriptionOfferList();
            for (StoreSubscription.StoreSubscriptionOffer offer : offers) {
                if (!offer.visible) {
                    continue;
                }
                PurchasedSubscriptionOffer purchasedOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                if (purchasedOffer.isNil()) {
                    continue;
                }
                if (purchasedOffer.isSubscriptionStillValid()) {
                    if (Utils.isEmptyString(rubricId)) {
                        return true;
                    }
                    return storeSubscription.subscriptionIncludesRubric(rubricId);
                }
            }
        }

        return false;
    }

    /**
     * The two search identifiers are sent to displayMCSearch; any other action opens its url in a
     * WebFragment dialog. The context must also implement DialogFragmentDelegate, or the cast
     * below throws ClassCastException.
     */
    private static void openWebPageInWebView(final AppCompatActivity context, UIAction action) {
        String actionIdentifier = action.getParameterValue(GenericConst.ACTION_PARAM_IDENTIFIER);
        if (TextUtils.equals(actionIdentifier, GenericConst.ACTION_RVF_SEARCH) || TextUtils.equals(actionIdentifier, GenericConst.ACTION_MCI_SEARCH)) {
            displayMCSearch(context, actionIdentifier);
            return;
        }
        String title = action.getParameterValue(GenericConst.FULLSCREEN_FRAGMENT_TITLE);
        String url = action.getParameterValue(GenericConst.ACTION_PARAM_URL);

        // The analytics tag records the url as received, before any consent parameter is appended.
        AnalyticTag analyticTag = AnalyticTag.newInstance(AnalyticsConst.WEB_LINK_OPENED);
        analyticTag.addParameter(AnalyticsConst.URL, url);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);

        // When consent tracking is enabled in AppParameters, Utils appends the consent parameter
        // to the url before the web view gets it.
        if (AppParameters.CONSENT_TRACKING_ENABLED) {
            url = Utils.appendConsentParamToUrl(url);
        }
        // The lambda below needs an effectively final variable, and url may be reassigned above,
        // hence this copy.
        String finalUrl = url;
        String protectionAlgorithm = action.getParameterValue(GenericConst.ACTION_PARAM_PROTECTION_NAME);
        ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(protectionAlgorithm);

        // The protected link is not built here; the resolver builds it from the consent-adjusted
        // url and the parsed algorithm each time it is invoked.
        WebFragmentParams params = new WebFragmentParams.Builder()
                .withTitle(title)
                .withProtectedURLResolver(() -> {
                    return ProtectedURLHelper.buildProtectedWebLink(finalUrl, protectionAlgoType);
                })
                .build();

        WebFragment webFragment = WebFragment.newInstance(params);
        webFragment.setDialogFragmentDelegate((DialogFragmentDelegate) context);
        webFragment.show(context.getSupportFragmentManager(), GenericConst.WEB_FRAGMENT_TAG);
    }

    /**
     * Subject is the email_subject resource formatted with the app name, and the body is empty. An
     * empty to value leaves the recipient field unset, because sendMail adds it only when
     * non-empty.
     */
    private static void openSendMail(Context context, UIAction action) {
        String title = context.getString(R.string.app_name);
        String to = action.getParameterValue("to");
        sendMail(context, to, context.getString(R.string.email_subject, title), "");
    }

    private static void openSettingsView(Context context) {
        SettingsFragment settingsFragment = new SettingsFragment();
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(settingsFragment, context.getString(R.string.settings_screen_title));
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.SETTINGS_FRAGMENT_TAG);
    }

    /**
     * Gathers the Android release, manufacturer and model, locale language and country,
     * ANDROID_ID, app version name, software build number and device mode labels into the support
     * mail body.
     */
    private static void sendMailToSupport(Context context) {
        String device = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // ANDROID_ID is read through the application context's content resolver.
        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String title = context.getString(R.string.app_name);
        String version = BuildConfig.VERSION_NAME;
        String build = GenericConst.SOFTWARE_VERSION_NUMBER;
        String mozzoDeviceInfo = getMozzoDeviceInfo(context);
        // getString fills the placeholders by position, so the order of these arguments must match
        // the placeholders in the email_body resource.
        String emailBody = context.getString(R.string.email_body, title, Build.VERSION.RELEASE, device, lang, country, deviceId, version, build, mozzoDeviceInfo);

        sendMail(context, AppParameters.SUPPORT_SERVICE_EMAIL, context.getString(R.string.email_subject, title), emailBody);
    }

    /**
     * Joins the labels of the enabled device modes with " / " in a fixed order: mozzo reader, then
     * free, then test. Example: mozzo reader off, free and test on gives the free label, " / ",
     * then the test label; no mode on gives an empty string.
     */
    private static String getMozzoDeviceInfo(Context context) {
        String info = "";
        if (AppParameters.IS_MOZZO_READER_DEVICE) {
            info += context.getString(R.string.mozzo_reader_mode);
        }
        if (AppParameters.IS_FREE_DEVICE) {
            // The separator is added only when a label already precedes it, so the result never
            // starts with " / ".
            if (!info.isEmpty()) {
                info = info + " / ";
            }
            info = info + context.getString(R.string.free_reader_mode);
        }
        if (AppParameters.IS_TEST_DEVICE) {
            if (!info.isEmpty()) {
                info = info + " / ";
            }
            info += context.getString(R.string.test_mode);
        }
        return info;

    }

    /**
     * The dialog title comes from the action's fullscreen title parameter, which the parser fills
     * from title=, not from a string resource.
     */
    private static void openCreditsView(Context context, UIAction action) {
        AboutFragment aboutFragment = new AboutFragment();
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(aboutFragment, action.getParameterValue(GenericConst.FULLSCREEN_FRAGMENT_TITLE));
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.ABOUT_FRAGMENT_TAG);
    }

    /**
     * Unlike the issue helpers, containerId and color are put as extras without an emptiness
     * check.
     */
    private static void openRubricView(Context context, UIAction action) {
        Intent myIntent = new Intent(context, ContentsListActivity.class);
        myIntent.putExtra("containerId", action.getParameterValue("containerId"));
        myIntent.putExtra("color", action.getParameterValue("color"));
        context.startActivity(myIntent);
    }

    /**
     * The overview entries identifier selects what CatalogFragment shows, and the action's title
     * parameter becomes the dialog title.
     */
    private static void openCatalogView(Context context, UIAction action) {
        String title = action.getParameterValue("title");
        String overviewEntriesIdentifier = action.getParameterValue(GenericConst.ACTION_OVERVIEW_ENTRIES_IDENTIFIER);
        CatalogFragment catalogFragment = CatalogFragment.newInstance(overviewEntriesIdentifier);
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(catalogFragment, title);
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.CATALOG_FRAGMENT_TAG);
    }

    private static void openConsentView(Context context) {
        ConsentFragment consentFragment = new ConsentFragment();
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(consentFragment, context.getString(R.string.consent_screen_title));
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.CONSENT_FRAGMENT_TAG);
    }

    private static void openBookmarksView(Context context) {
        BookmarksFragment bookmarksFragment = new BookmarksFragment();
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.setChildFragment(bookmarksFragment, context.getString(R.string.bookmarks));
        fullscreenFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), GenericConst.BOOKMARKS_FRAGMENT_TAG);
    }

    /**
     * The storeUrl parameter goes to the browser as is, without the protected-link step used by
     * openWebPageExternally.
     */
    private static void openApplication(Context context, UIAction action) {
        String storeUrl = action.getParameterValue(GenericConst.ACTION_PARAM_STORE_URL);
        Utils.openWebPageInBrowser(context, storeUrl);
    }

    /**
     * Only the RVF identifier gets the rvf_search title; any other identifier gets mci_search.
     */
    private static void displayMCSearch(AppCompatActivity context, String actionIdentifier) {
        String title = TextUtils.equals(actionIdentifier, GenericConst.ACTION_RVF_SEARCH) ? context.getString(R.string.rvf_search) : context.getString(R.string.mci_search);
        MCSearchFragment fragment = new MCSearchFragment();
        FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(-1);
        fullscreenFragment.setChildFragment(fragment, title);
        fullscreenFragment.show(context.getSupportFragmentManager(), GenericConst.MC_SEARCH_FRAGMENT_TAG);
    }

    /**
     * The message/rfc822 type limits the chooser to apps that handle mail messages. If no activity
     * can take the chooser intent, ActivityNotFoundException is caught and a long toast reports
     * that no mail client exists.
     */
    private static void sendMail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // The recipient goes into EXTRA_EMAIL as a one-element array, and only when it is
        // non-empty.
        if (!Utils.isEmptyString(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }
}
