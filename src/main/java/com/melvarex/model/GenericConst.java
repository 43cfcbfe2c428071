/*
 * Holds the constants the rest of the app shares as keys and codes: names for passed values and
 * JSON fields, preference keys, fragment tags, intent action and category names, date and time
 * patterns, subscription periodicity codes, billing and purchase codes, and the application-data
 * request address. Nothing here is computed or changed at run time. Every member is a static final
 * field set from a literal, so code that writes a key and code that reads it agree only if both
 * refer to the same constant. If two of these keys are put into the same Bundle or JSON object,
 * the later put replaces the earlier value, so a new key needs a value not already taken by
 * another constant that shares that container.
 */
package com.melvarex.model;

/**
 * Declares only static fields and no methods. The String and int fields are compile-time
 * constants, so the compiler copies their values into every class that reads them, and a changed
 * value reaches another class only after that class is recompiled.
 */
public class GenericConst {

    /**
     * The two purchase kinds are told apart by these int codes, 1 for a single in-app item and 2
     * for a subscription, so code branching on the kind should compare against the constants
     * rather than bare numbers.
     */
    public static final int PURCHASE_TYPE_IN_APP = 1;

    public static final int PURCHASE_TYPE_SUBSCRIPTION = 2;
    /**
     * Billing result codes are plain ints that overlap the purchase-type codes:
     * BILLING_ERROR_DEFAULT and PURCHASE_TYPE_IN_APP are both 1. A billing code and a purchase
     * type therefore must not be compared with each other or held in the same variable, because an
     * equality test between them can match by accident.
     */
    public static final int BILLING_ERROR_DEFAULT = 1;
    public static final int BILLING_ERROR_ALREADY_OWNED = 7;
    public static final int BILLING_NETWORK_ERROR = 11;
    public static final String OFFSET = "offset";
    /**
     * √2 = 1.4142135624, the height over the width of an ISO A sheet (297 / 210 mm for A4).
     */
    public static final double ISO_A4_RATIO = 1.4142135624;
    /**
     * (1 + √5) / 2 rounded to ten decimals; multiplying a length of 100 by it gives 161.80339887,
     * and dividing 100 by it gives about 61.8.
     */
    public static final double GOLDEN_RATIO = 1.6180339887;
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final String ANDROID = "ANDROID";

    public static final String ANDROID_VERSION = "androidVersion";

    public static final String VERSION = "version";

    /**
     * Kept as text, so ordering two versions needs a numeric compare of each dot-separated part:
     * as plain strings "5.10.0" sorts before "5.8.4", because '1' comes before '8'.
     */
    public static final String SOFTWARE_VERSION_NUMBER = "5.8.4";

    /**
     * A String.format pattern whose %s takes a file name relative to the assets root; formatting
     * it with "title.ttf" yields "fonts/title.ttf".
     */
    public static final String FONTS_ASSET_PATH = "fonts/%s";
    public static final int ISSUES_COUNT_ON_RUBRIC_PREVIEW = 12;
    public static final String ISSUE_DIR_PATH = "ISSUE_DIR_PATH";
    public static final String ISSUE_PRICE = "ISSUE_PRICE";
    public static final String ENRICHMENT_FOLDER = "enrichment";

    public static final String REFLOW_FOLDER = "reflow";

    public static final String AUDIO_SPEED = "audio_speed";

    public static final String AUDIO_MEDIA_URL = "audio_url";

    public static final String MEDIA_POSITION = "media_position";

    public static final String MEDIA_LENGTH = "media_length";

    public static final String MEDIA_STATUS = "status";

    public static final String MEDIA_IMAGE_URL = "image_url";

    public static final String SUB_TITLE = "sub_title";

    public static final String TITLE = "title";

    public static final String REFLOW_GALLEY_URL = "http://fake.launchgallery.example";

    /**
     * A lookup of a fragment by tag cannot tell apart two fragments added with the same tag. Each
     * value below must therefore stay different from every other tag in use at the same time, or
     * the lookup may return the wrong screen.
     */
    public static final String WORK_FRAGMENT_TAG = "work_fragment";
    public static final String WEB_FRAGMENT_TAG = "web_fragment";
    public static final String LANDING_SCREEN_FRAGMENT_TAG = "landing_screen_fragment";
    public static final String FULLSCREEN_FRAGMENT_TITLE = "fullscreen_fragment";
    public static final String MC_SEARCH_FRAGMENT_TAG = "mc_search_web_fragment";
    public static final String ISSUE_TABLE_OF_CONTENTS_FRAGMENT_TAG = "table_of_contents";
    public static final String CATALOG_FRAGMENT_TAG = "catalog_fragment";
    public static final String SEARCH_OPTIONS_FRAGMENT_TAG = "search_options_fragment";
    public static final String SEARCH_DETAIL_FRAGMENT_TAG = "search_detail_fragment";
    public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";
    public static final String USER_FEEDBACK_FRAGMENT_TAG = "user_feedback_fragment";
    public static final String REFLOW_GALLERY_FRAGMENT_TAG = "reflow_gallery_fragment";
    public static final String PODCAST_FRAGMENT_TAG = "podcast_fragment";
    public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
    public static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";
    public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";
    public static final String STORE_SUBSCRIPTION_AVAILABLE_FRAGMENT_TAG = "store_subscription_available_fragment";
    public static final String STORE_SUBSCRIPTION_OWNED_FRAGMENT_TAG = "store_subscription_owned_fragment";

    public static final String REFLOW_ZOOM_FACTOR = "reflow_zoom_factor";

    public static final String CORPORATE_CONNECTION_FRAGMENT_TAG = "corporate_connection_fragment";
    public static final String BOOKMARKS_FRAGMENT_TAG = "bookmarks_fragment";
    public static final String EXTRACTS_FRAGMENT_TAG = "extracts_fragment";

    public static final String INTENT_CATEGORY = "intent_category";
    public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";
    public static final String KEYWORDS = "keywords";
    /**
     * Where these names serve as keys of stored preferences, changing a value does not move
     * existing data: values saved under the old name are no longer found and the read falls back
     * to its default.
     */
    public static final String LAST_ISSUE_READ_TIMESTAMP_PREF_NAME = "last_issue_read_timestamp";

    public static final String ISSUE_READ_COUNT_PREF_NAME = "issue_read_count";

    public static final String SPLASH_SCREEN_BACKGROUND_URL_PREF_NAME = "splash_bk_url";

    public static final String SPLASH_SCREEN_LOGO_URL_PREF_NAME = "splash_logo_url";

    public static final String SPLASH_SCREEN_SIGNATURE_LOGO_URL_PREF_NAME = "splash_signature_logo_url";
    public static final String USER_FEEDBACK_SENT_PREF_NAME = "user_feedback_sent";
    public static final String IS_FREE_APP_PREF_NAME = "is_free_app";
    public static final String IS_MOZZO_READER_PREF_NAME = "mozzo_reader";
    public static final String SYSTEM_PREFS = "system_prefs";
    public static final String VERSION_CODE_PREF_NAME = "version_code";

    /**
     * Upper-case keys mostly spell their value the same as their name. REFLOW_LAST_SELECTED_PAGE
     * is the exception, as its value lacks the REFLOW_ prefix, so a text search for the prefixed
     * form will not find where the value itself appears.
     */
    public static final String PLAY_MODE = "PLAY_MODE";
    public static final String PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";
    public static final String PAGED_SEARCH_LOOKUP_PAGES = "PAGED_SEARCH_LOOKUP_PAGES";
    public static final String PAGED_SEARCH_KEYWORDS = "PAGED_SEARCH_KEYWORDS";
    public static final String REFLOW_LAST_SELECTED_PAGE = "LAST_SELECTED_PAGE";
    public static final String READER_BOOKMARKS_FRAGMENT_TAG = "reader_bookmarks_fragment";
    public static final String READER_MENU_FRAGMENT_TAG = "reader_menu_fragment";
    public static final String READER_SEARCH_LIST_FRAGMENT_TAG = "reader_search_list_fragment";
    public static final String READER_TABLE_OF_CONTENTS_FRAGMENT_TAG = "reader_table_of_contents_fragment";
    public static final String READER_SEARCH_ENABLED = "SEARCH_ENABLED";
    public static final String ERROR_CODE = "errorCode";
    public static final String READER_MODE = "readerMode";
    public static final String RANDOM = "random";
    public static final String START_PAGE = "START_PAGE";
    public static final String READING_DIRECTION = "READING_DIRECTION";
    public static final String HAS_REFLOW = "HAS_REFLOW";
    public static final String HAS_TABLE_OF_CONTENTS = "HAS_TABLE_OF_CONTENTS";
    public static final String HAS_INDEXES = "HAS_INDEXES";
    public static final String INDEXES_FILE_NAME = "indexes.idx";
    public static final String READER_RAILWAY_FRAGMENT_TAG = "reader_railway_fragment";
    public static final String REFLOW_FORCED_OPEN = "REFLOW_FORCED_OPEN";
    public static final String READER_AD = "READER_AD";
    public static final String DISPLAY_AVAILABLE_SUBS = "display_available_subs";
    public static final String DEBUG_ENVIRONMENT = "DEBUG";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String OS = "os";
    public static final String SCREEN_RESOLUTION = "screenResolution";
    /**
     * The search mode and sort values are case-sensitive text, so a check with equals must match
     * them exactly; for example "and".equals(SEARCH_MODE_AND) is false.
     */
    public static final String SEARCH_MODE_EQUAL = "EQUAL";
    public static final String SORT_BY = "sortBy";
    public static final String SORT_BY_PERTINENCE = "pertinence";
    public static final String SORT_BY_DATE = "date";
    public static final String SEARCH_MODE = "searchMode";
    public static final String SEARCH_MODE_AND = "AND";
    public static final String SEARCH_MODE_OR = "OR";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ID_FOR_PUBLISHER = "ID_FOR_PUBLISHER";
    public static final String LOCALE = "locale";
    /**
     * A SimpleDateFormat pattern with no time fields; parsing a string with it gives midnight of
     * that day in the formatter's time zone, so the same text can map to different instants on
     * devices set to different zones.
     */
    public static final String SOURCE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * In SimpleDateFormat, EEE and MMM are day and month names in the formatter's locale, so
     * parsing English feed dates needs an English locale. Here kk is the hour from 1 to 24, so
     * midnight formats as 24, while Z reads an offset of the form +0100.
     */
    public static final String RSS_DATE_FORMAT_1 = "EEE, dd MMM yyyy kk:mm:ss Z";
    /**
     * An ISO 8601 pattern: the 'T' is a literal separator and XXX reads an offset written with a
     * colon, such as +01:00, or the letter Z for a zero offset.
     */
    public static final String RSS_DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /**
     * HH runs from 00 to 23. Formatting 3725 seconds past midnight in UTC gives "01:02:05", so a
     * span of 24 hours or more wraps back to 00.
     */
    public static final String TIME_FORMAT_IN_HOURS = "HH:mm:ss";
    /**
     * Without an hour field, 3725 seconds past midnight in UTC formats as "02:05", because the
     * full hour is dropped. This pattern therefore fits only spans under one hour, and longer ones
     * need TIME_FORMAT_IN_HOURS.
     */
    public static final String TIME_FORMAT_IN_MINUTES = "mm:ss";
    public static final String PERSISTENT_DIALOG_TAG = "persistent_dialog_tag";
    public static final String CONTENT_DATE = "CONTENT_DATE";
    public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
    public static final String CURRENT_PAGE = "CURRENT_PAGE";
    public static final String RUBRICS = "rubrics";
    public static final String SEARCH_ID = "searchId";
    public static final String CONTENT_NAME = "contentName";
    public static final String CONTEXT = "context";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String CORPORATE_PROFILE = "profile";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String KIOSK_USER_TOKEN = "kioskUserToken";
    public static final String AUTO_RENEWING = "autoRenewing";
    public static final String ORDER_ID = "orderId";
    /**
     * Each periodicity code is a unit letter followed by a count: d for days, m for months and y
     * for years. So "d7" is seven days, "m3" is three months and "y1" is one year, the same as the
     * constant names state.
     */
    public static final String PERIODICITY_ONE_WEEK = "d7";
    public static final String PERIODICITY_ONE_MONTH = "m1";
    public static final String PERIODICITY_THREE_MONTHS = "m3";
    public static final String PERIODICITY_SIX_MONTHS = "m6";
    public static final String PERIODICITY_ONE_YEAR = "y1";
    public static final String PERIODICITY = "periodicity";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String TOKEN = "token";
    public static final String USER_ID = "userId";
    public static final String IN_APP_PRODUCTS = "products";
    public static final String CONTENT_ID = "contentId";
    public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String FORMER_PRODUCT_ID = "formerProductId";
    public static final String FORMER_PURCHASE_TOKEN = "formerPurchaseToken";
    public static final String CONTENT_IDS = "contentIds";
    public static final String ISSUES = "issues";
    public static final String OFFERED_ISSUES = "offeredIssues";
    /**
     * Action and category names carry the app's package-style prefix, so they do not collide with
     * names used by other apps or the platform. An intent filter must use the exact full string,
     * since matching is by plain string equality.
     */
    public static final String CATEGORY_DOWNLOAD = "com.melvarex.cerveaupsycho.category.DOWNLOAD";

    public static final String MODULE_BACKGROUND_COLOR = "moduleBackgroundColor";
    public static final String ACTION_START_DOWNLOAD = "com.melvarex.cerveaupsycho.action.START_DOWNLOAD";
    public static final String ACTION_RESUME_DOWNLOAD = "com.melvarex.cerveaupsycho.action.RESUME_DOWNLOAD";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.melvarex.cerveaupsycho.action.CANCEL_DOWNLOAD";
    public static final String ACTION_STOP_DOWNLOAD = "com.melvarex.cerveaupsycho.action.STOP_DOWNLOAD";
    public static final String CATEGORY_AUDIO_PLAYER = "com.melvarex.cerveaupsycho.category.AUDIO_PLAYER";
    public static final String CATEGORY_PODCAST = "com.melvarex.cerveaupsycho.category.PODCAST";
    public static final String CATEGORY_TTS = "com.melvarex.cerveaupsycho.category.TTS";
    public static final String CATEGORY_ACTION = "com.melvarex.cerveaupsycho.category.ACTION";
    public static final String ACTION_READ = "com.melvarex.cerveaupsycho.action.READ";
    /**
     * The text-to-speech, audio player and AUDIO_PLAYER_* actions are three separate sets of
     * strings. A receiver that registers for ACTION_AUDIO_PAUSE does not receive
     * ACTION_AUDIO_PLAYER_PAUSE, because the two values differ.
     */
    public static final String ACTION_TTS_PLAY = "com.melvarex.cerveaupsycho.tts.ACTION_PLAY";
    public static final String ACTION_TTS_PAUSE = "com.melvarex.cerveaupsycho.tts.ACTION_PAUSE";
    public static final String ACTION_TTS_STOP = "com.melvarex.cerveaupsycho.tts.ACTION_STOP";
    public static final String ACTION_AUDIO_PLAY = "com.melvarex.cerveaupsycho.audioplayer.ACTION_PLAY";
    public static final String ACTION_AUDIO_PAUSE = "com.melvarex.cerveaupsycho.audioplayer.ACTION_PAUSE";
    public static final String ACTION_AUDIO_STOP = "com.melvarex.cerveaupsycho.audioplayer.ACTION_STOP";
    public static final String ACTION_AUDIO_FORWARD = "com.melvarex.cerveaupsycho.audioplayer.ACTION_FORWARD";
    public static final String ACTION_AUDIO_REWIND = "com.melvarex.cerveaupsycho.audioplayer.ACTION_REWIND";
    public static final String ACTION_AUDIO_SET_POSITION = "com.melvarex.cerveaupsycho.audioplayer.ACTION_SET_POSITION";
    public static final String ACTION_AUDIO_SET_SPEED = "com.melvarex.cerveaupsycho.audioplayer.ACTION_SET_SPEED";
    public static final String ACTION = "action";
    public static final String ACTION_PARAM_PROTECTION_NAME = "protection_algorithm";
    public static final String ACTION_PARAM_IDENTIFIER = "action_identifier";
    public static final String ACTION_PARAM_STORE_URL = "action_store_url";
    public static final String ACTION_PARAM_JSON = "action_json";
    /**
     * Ends in "://", so it covers only the scheme part of a link. A prefix test with
     * String.startsWith is case-sensitive and does not match the same scheme written in upper
     * case.
     */
    public static final String ACTION_PREFIX = "mozzo://";
    public static final String ACTION_MCI_SEARCH = "mciSearch";
    public static final String ACTION_RVF_SEARCH = "rvfSearch";
    public static final String ACTION_AUDIO_PLAYER_PAUSE = "com.melvarex.cerveaupsycho.action.AUDIO_PLAYER_PAUSE";
    public static final String ACTION_AUDIO_PLAYER_PREV = "com.melvarex.cerveaupsycho.action.AUDIO_PLAYER_PREV";
    public static final String ACTION_AUDIO_PLAYER_NEXT = "com.melvarex.cerveaupsycho.action.AUDIO_PLAYER_NEXT";

    public static final String AUDIO_URLS = "audio_urls";

    public static final String ACTION_PLAY_NEW_AUDIO = "com.melvarex.cerveaupsycho.audioplayer.PLAY_NEW_AUDIO";

    public static final String ACTION_MAIL_TO = "to";

    public static final String ACTION_PARAM_URL = "action_url";

    public static final String ACTION_OVERVIEW_ENTRIES_IDENTIFIER = "overview_entries_identifier";

    public static final String XML_FILES = "xmlFiles";

    public static final String FILE_URL = "fileUrl";
    public static final String RUBRIC_IDS = "rubricIds";
    public static final String RUBRIC_ID = "rubricId";
    public static final String FEED_URL = "feedUrl";
    public static final String ARTICLE_URL = "articleUrl";
    public static final String ARTICLE_ID = "articleId";
    public static final String CATEGORY_ID = "categoryId";
    public static final String CONTAINER_ID = "containerId";
    public static final String ITEM_ID = "itemId";
    public static final String CATEGORY_IDS = "categoryIds";
    public static final String UUID = "uuId";
    public static final String ICON_URL = "iconURL";
    public static final String COMPILATION_TYPE = "compilationType";
    public static final String COLOR = "color";
    public static final String USER_CONSENT_POPUP_FRAGMENT_TAG = "user_consent_popup_fragment";
    public static final String BUY_POPUP_FRAGMENT_TAG = "buy_popup_fragment";
    public static final String CONSENT_FRAGMENT_TAG = "consent_fragment";
    public static final String TRACKING_CONSENT = "trackingConsent";
    public static final String MODULE_TITLE_FONT = "moduleTitleFont";

    public static final String PRODUCT_TYPE = "productType";

    public static final String ISSUE_DISPLAY_RANGE = "issueDisplayRange";

    public static final String VISIBLE = "visible";
    public static final String PROFILES = "profiles";

    public static final String SUBS_HISTORY = "subsHistory";
    public static final String IN_APP_HISTORY = "inAppsHistory";

    public static final String SIBLING_ISSUE_DISPLAYED_FROM = "siblingIssueDisplayedFrom";

    public static final String FILTERED_KEYWORDS = "filteredKeywords";
    /**
     * SERVER_NAME and prod hold the same base address, which ends in a slash, so an endpoint name
     * appended to either must not begin with one. For example, appending "fetchApplicationData"
     * gives the same text as FETCH_APPLICATION_DATA_URL.
     */
    private static final String SERVER_NAME = "https://server.example/api58/";
    private static final String prod = "https://server.example/api58/";
    private static final String preprod = "https://preprod-server.example/api58/";
    /**
     * Written out in full rather than built from SERVER_NAME, so moving to another host or API
     * path means editing this literal as well as the base addresses above it.
     */
    public static final String FETCH_APPLICATION_DATA_URL = "https://server.example/api58/fetchApplicationData";
    public static final String APP_ID_PARAM = "appId";
    public static final String REGISTRATION_ID_PARAM = "regId";

    public static final String CONTENTS_TS = "contentTs";
    public static final String CURRENT_TS = "currentTs";
    public static final String MESSAGE = "message";

    public static final String PROTECTION_ALGORITHM = "protectionAlgorithm";
}
