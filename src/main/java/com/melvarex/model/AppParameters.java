/*
 * Holds the application's runtime configuration as public static, non-final fields, so every value
 * is shared by the whole process and any class can read or overwrite it. No field has an
 * initializer. Until something assigns them, object and list fields are null, numeric fields are 0
 * and flags are false, and readers have to cope with those defaults. The fields are grouped
 * loosely by feature: tracking ids, URLs and file paths, timing and preview values, ad settings,
 * editor and corporate login settings, consent texts, and device or application flags.
 */
package com.melvarex.model;

import java.util.List;

import org.json.JSONObject;

public class AppParameters {

    /**
     * Holds false until assigned, so code that reads it before configuration is set sees push as
     * not disabled.
     */
    public static boolean PUSH_DISABLED;

    public static String ATI_SITE_ID;
    public static String ATI_LOG;
    public static String ATI_LOG_SSL;

    /**
     * Null rather than empty until assigned, so iterating it needs a null check first.
     */
    public static List<String> OVERVIEW_ENTRIES;

    public static PreviewMode PREVIEW_MODE;
    public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION;
    public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY;
    public static SearchMode SEARCH_MODE;
    public static TagMode TAG_MODE;
    public static boolean IS_SIGNATURE_VISIBLE;

    /**
     * Both hold 0 until assigned; code that reads them before configuration is set gets a zero
     * interval.
     */
    public static int REFRESH_DATA_FREQ_IN_SECONDS;
    public static int PULL_TO_REFRESH_DATA_FREQ_IN_SECONDS;

    public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;
    /**
     * This is a list of boxed Integer values, and it is null, not empty, until assigned.
     */
    public static List<Integer> DEFAULT_PREVIEW_PAGES;

    /**
     * Kept as a raw JSON object, so whoever reads it has to extract the keys it needs.
     */
    public static JSONObject DEFAULT_READER_AD;

    public static String LANDING_SCREEN_URL;
    public static boolean LANDING_SCREEN_SKIPPABLE;
    public static LandingScreenDisplayMode LANDING_SCREEN_DISPLAY_MODE;

    public static String MOZZO_STORE_URL;
    public static String GOOGLE_BILLING_URL;

    public static String SHARE_APP_URL;
    public static String FETCH_CONTENT_URL;
    public static String FETCH_RUBRIC_LIST_URL;
    public static String OFFLINE_FILES_PATH;
    public static String ISSUE_FILES_PATH;
    public static String RSS_FILES_PATH;
    public static String CACHE_FILES_PATH;
    public static String IMG_FILES_PATH;
    public static String ISSUE_TABLE_OF_CONTENTS_PATH;
    public static String WEB_PREVIEW_TEMPLATE_URL;

    public static boolean DOWNLOAD_ON_WIFI_ONLY;

    public static String FCAD_SERVER_URL;
    public static String FCAD_INTERSTITIAL_ID;

    public static int READER_USAGE_COUNT_THRESHOLD;
    public static int READER_USAGE_MIN_TIME_INTERVAL;
    public static boolean EDITOR_SUBSCRIPTION_ENABLED;

    public static String APP_STORE_PAGE_URL;
    public static String SUPPORT_SERVICE_EMAIL;
    public static String MONITORING_URL;

    public static String SAS_BASE_URL;
    /**
     * The site id is an int while the format id is a long, so assignments from JSON need the
     * matching getter, getInt or getLong.
     */
    public static int SAS_SITE_ID;
    public static long SAS_INTERSTITIAL_FORMAT_ID;
    public static String SAS_INTERSTITIAL_PAGE_ID;
    public static int SAS_INTERSTITIAL_PAGE_COUNT;
    public static boolean SAS_HIDDEN_FOR_SUBSCRIBERS;

    public static String EDITOR_SUBSCRIPTION_URL;
    public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
    public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
    public static String EDITOR_WEB_LOGIN_URL;
    public static String EDITOR_WEB_LOGIN_BUTTON_TEXT;
    public static String EDITOR_PASSWORD_CHANGE_URL;

    public static boolean REFLOW_TEXT_TO_SPEECH_AVAILABLE;

    public static boolean ERROR_REPORTING_ACTIVATED;
    public static boolean ANALYTICS_GATHERING_ACTIVATED;

    public static String NOTIFY_SPARE_ACTIVATION_URL;
    public static String REGISTER_TO_PUSH_URL;

    public static String EMPTY_SUBSCRIPTION_MESSAGE;
    public static String SUBSCRIPTION_USAGE_INFO;

    public static String GOOGLE_PURCHASE_RESTORE_URL;

    public static boolean PARAMS_LOADED_FROM_CACHE;

    public static String PREVIEW_IMAGES_BASE_URL;
    public static String APP_ID;
	public static int READER_BACKGROUND_COLOR;
	public static List<String> SPARE_APPLIANCE_CODES;
    public static boolean DATA_TRACKING_ACTIVATED;
	public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY;
	public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;
	public static String CORPORATE_WEB_LOGIN_URL;
	public static String CORPORATE_SIGN_IN_PAGE_TITLE;
	public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
	public static boolean IGNORE_REGISTERED_PURCHASES;
	public static String SPLASHSCREEN_LOGO_URL;
	public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;
	public static String SPLASHSCREEN_BACKGROUND_URL;
	public static String ABOUT_VIEW_LOGO_URL;
	public static String ABOUT_VIEW_SIGNATURE_URL;
	public static String ABOUT_VIEW_DESCRIPTION;
	public static String LOGIN_TO_EDITOR_URL;
	public static boolean FEEDBACK_POPUP_ENABLED;
	public static boolean CONSENT_TRACKING_ENABLED;
	public static String CONSENT_FOR_TRACKING;
	public static String CONSENT_FOR_ERROR_REPORTING;
	public static String CONSENT_FOR_ANALYTICS;
	public static String CONSENT_POPUP_TEXT;
	public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;
	public static String CONTENT_SEARCH_ENGINE_URL;
	public static String CHECK_CONTENT_UPDATE_URL;
	public static String CORPORATE_PASSWORD_CHANGE_URL;
	public static String LOGIN_TO_CORPORATE_URL;
	public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;
	/**
	 * These device and application flags are independent booleans that all start false. Nothing
	 * here keeps them consistent with each other, so any combination can be set.
	 */
	public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;
	public static boolean IS_MOZZO_READER_DEVICE;
	public static boolean IS_FREE_DEVICE;
	public static boolean IS_TEST_DEVICE;
	public static boolean IS_APPLICATION_FREE;
	public static boolean IS_APPLICATION_A_CORPORATE;
}
