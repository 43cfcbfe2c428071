package com.melvarex.cerveaupsycho;

import android.app.Application;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GoogleAnalyticsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application, and the app-wide store of the data that the web services deliver.
 */
public class GenericMagDataHolder extends Application {

    /** Points the app's fixed web-service base at another server when set (a system property). */
    public static final String SERVER_URL_PROPERTY = "melvarex.server.url";
    private static final String SERVER_BASE_URL = "https://server.example/api58/";

    private static GenericMagDataHolder sharedInstance;

    private RequestQueue volleyRequestQueue;
    private Executor executor;
    private boolean appStartupCompleted;

    private final Map<String, Issue> issues = new HashMap<>();
    private final List<IssueRubric> issueRubrics = new ArrayList<>();
    private final List<IssueCategory> issueCategories = new ArrayList<>();
    /** The last container JSON of each rubric and category, applied again when the feed recreates them. */
    private final Map<String, JSONObject> containersJson = new HashMap<>();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final List<StoreSubscription> storeSubscriptions = new ArrayList<>();
    private final List<OverviewEntry> overviewEntries = new ArrayList<>();
    private final List<RssFeed> rssFeeds = new ArrayList<>();
    private final Map<String, String> protectedUrls = new LinkedHashMap<>();
    private final List<PlusSectionCategory> plusSectionCategories = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        System.loadLibrary("melvarex");

        AppParameters.APP_ID = getPackageName();
        File root = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
        AppParameters.OFFLINE_FILES_PATH = new File(root, "offline").getPath();
        AppParameters.ISSUE_FILES_PATH = new File(root, "issues").getPath();
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = new File(root, "toc").getPath();
        AppParameters.RSS_FILES_PATH = new File(root, "rss").getPath();
        AppParameters.CACHE_FILES_PATH = getCacheDir().getPath();
        AppParameters.IMG_FILES_PATH = new File(root, "img").getPath();

        volleyRequestQueue = Volley.newRequestQueue(this);
        executor = Executors.newFixedThreadPool(2);
    }

    public static GenericMagDataHolder getSharedInstance() {
        return sharedInstance;
    }

    /** The URL of a fixed web service, on the server that the setting names if any. */
    public static String getServiceUrl(String url) {
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        return serverUrl == null ? url : url.replace(SERVER_BASE_URL, serverUrl);
    }

    public static String getFetchApplicationDataUrl() {
        return getServiceUrl(GenericConst.FETCH_APPLICATION_DATA_URL);
    }

    public RequestQueue getVolleyRequestQueue() {
        return volleyRequestQueue;
    }

    public Executor getExecutor() {
        return executor;
    }

    public boolean isAppStartupCompleted() {
        return appStartupCompleted;
    }

    public void setAppStartupCompleted(boolean appStartupCompleted) {
        this.appStartupCompleted = appStartupCompleted;
    }

    /** Called when the task is removed from the recent apps. */
    public void cleanupResources() {
        NotificationManagerCompat.from(this).cancelAll();
    }

    // Issues

    public void addIssue(Issue issue) {
        issues.put(issue.contentId, issue);
    }

    /** Never null: an unknown id gives a nil issue. */
    public Issue getIssueByContentId(String contentId) {
        Issue issue = contentId == null ? null : issues.get(contentId);
        return issue == null ? new Issue() : issue;
    }

    // Rubrics and categories

    public void clearIssueRubrics() {
        issueRubrics.clear();
    }

    public void addIssueRubric(IssueRubric issueRubric) {
        applyContainerJson(issueRubric);
        issueRubrics.add(issueRubric);
    }

    public List<IssueRubric> getIssueRubrics() {
        return issueRubrics;
    }

    /** Never null: an unknown id gives a nil rubric. */
    public IssueRubric getRubricById(String rubricId) {
        for (IssueRubric issueRubric : issueRubrics) {
            if (issueRubric.getRubricId().equals(rubricId)) return issueRubric;
        }
        return new IssueRubric("");
    }

    /** The first rubric that holds the issue; a nil rubric if none. */
    public IssueRubric getRubricForContentId(String contentId) {
        for (IssueRubric issueRubric : issueRubrics) {
            if (issueRubric.getContentIds().contains(contentId)) return issueRubric;
        }
        return new IssueRubric("");
    }

    public void clearIssueCategories() {
        issueCategories.clear();
    }

    public void addIssueCategory(IssueCategory issueCategory) {
        applyContainerJson(issueCategory);
        issueCategories.add(issueCategory);
    }

    public List<IssueCategory> getIssueCategories() {
        return issueCategories;
    }

    /** Never null: an unknown id gives a nil category. */
    public IssueCategory getCategoryById(String categoryId) {
        for (IssueCategory issueCategory : issueCategories) {
            if (issueCategory.getCategoryId().equals(categoryId)) return issueCategory;
        }
        return new IssueCategory("");
    }

    /** Keeps the container's JSON and fills the rubric or category that has its id. */
    public void setContainerJson(String containerId, JSONObject containerJson) throws JSONException {
        containersJson.put(containerId, containerJson);
        IssueRubric container = getRubricById(containerId);
        if (container.isNil()) container = getCategoryById(containerId);
        if (!container.isNil()) container.fillObjectFromJSON(containerJson);
    }

    private void applyContainerJson(IssueRubric container) {
        JSONObject containerJson = containersJson.get(container.getRubricId());
        if (containerJson == null) return;
        try {
            container.fillObjectFromJSON(containerJson);
        } catch (JSONException e) {
            containersJson.remove(container.getRubricId());
        }
    }

    /** Keeps the names of the tags (id to name) and returns their ids. */
    public List<String> parseTags(JSONObject tagsObject) {
        List<String> tagIds = new ArrayList<>();
        for (Iterator<String> keys = tagsObject.keys(); keys.hasNext(); ) {
            String tagId = keys.next();
            tags.put(tagId, tagsObject.optString(tagId));
            tagIds.add(tagId);
        }
        return tagIds;
    }

    /** The names of the known tags among the ids, by id, in the ids' order. */
    public Map<String, String> getTagsForIds(List<String> tagIds) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String tagId : tagIds) {
            if (tags.containsKey(tagId)) result.put(tagId, tags.get(tagId));
        }
        return result;
    }

    // Store subscriptions

    public void clearStoreSubscriptionsList() {
        storeSubscriptions.clear();
    }

    /** Offers that give access to the same rubrics belong to one subscription. */
    public void addStoreSubscriptionOffer(StoreSubscription.StoreSubscriptionOffer offer) {
        for (StoreSubscription storeSubscription : storeSubscriptions) {
            if (storeSubscription.getRubrics().equals(offer.rubrics)) {
                storeSubscription.getStoreSubscriptionOfferList().add(offer);
                return;
            }
        }
        StoreSubscription storeSubscription = new StoreSubscription();
        storeSubscription.getStoreSubscriptionOfferList().add(offer);
        storeSubscriptions.add(storeSubscription);
    }

    public List<StoreSubscription> getStoreSubscriptions() {
        return storeSubscriptions;
    }

    // Home page

    public void clearOverviewEntries() {
        overviewEntries.clear();
    }

    public void addOverviewEntry(OverviewEntry overviewEntry) {
        overviewEntries.add(overviewEntry);
    }

    public List<OverviewEntry> getOverviewEntries() {
        return overviewEntries;
    }

    /** The entry with this identifier, or null. */
    public OverviewEntry getOverviewEntryById(String identifier) {
        for (OverviewEntry overviewEntry : overviewEntries) {
            if (identifier != null && identifier.equals(overviewEntry.identifier)) return overviewEntry;
        }
        return null;
    }

    // News feeds, search pages and the "More" tab

    public void clearRssFeedsList() {
        rssFeeds.clear();
    }

    public void addRssFeed(RssFeed rssFeed) {
        rssFeeds.add(rssFeed);
    }

    public List<RssFeed> getRssFeeds() {
        return rssFeeds;
    }

    public void clearProtectedUrlList() {
        protectedUrls.clear();
    }

    public void addProtectedUrl(String url, String protectionAlgorithm) {
        protectedUrls.put(url, protectionAlgorithm);
    }

    /** The search pages' URLs, with the name of their protection algorithm. */
    public Map<String, String> getProtectedUrls() {
        return protectedUrls;
    }

    public void clearPlusSectionCategoryList() {
        plusSectionCategories.clear();
    }

    public void addPlusSectionCategory(PlusSectionCategory plusSectionCategory) {
        plusSectionCategories.add(plusSectionCategory);
    }

    public List<PlusSectionCategory> getPlusSectionCategories() {
        return plusSectionCategories;
    }

    // The older about and applications screens

    /** The associated applications of the older applications screen, as AssociatedApplicationsJSONParser reads them. */
    public final List<AssociatedApplication> associatedApplicationsList = new ArrayList<>();
    private final List<MenuEntry> menuEntries = new ArrayList<>();
    private final GoogleAnalyticsManager googleAnalyticsManager = new GoogleAnalyticsManager();

    /** The older menu's entry for that action; an entry without a name when the menu has none. */
    public MenuEntry getMenuEntryByAction(String action) {
        for (MenuEntry menuEntry : menuEntries) {
            if (TextUtils.equals(menuEntry.action, action)) return menuEntry;
        }
        return new MenuEntry();
    }

    public GoogleAnalyticsManager getGoogleAnalyticsManager() {
        return googleAnalyticsManager;
    }
}
