/*
 * Models one publication issue. fillObjectFromJSON fills it from a feed object, and parseToJSON
 * writes most fields back under the same keys so the result can be parsed again. Parsing reads the
 * cover, the PDF, the table of contents, the indexes, the enrichment and the reflow files; each
 * file's URL, name and time are taken only when its size is above zero. It also reads nested
 * supplement issues, articles, tags and reader display properties. The preview and search getters
 * combine these per-issue values with app-wide settings in AppParameters. A list of parts to
 * download is mutable state that callers add to, query and clear.
 */
package com.melvarex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity rests on contentId alone: equals and hashCode look only at it, and isNil treats an
 * empty contentId as the null object.
 */
public class Issue implements JSONParcelable, NullObject {

    /**
     * Extra store ids beyond productId; getAllProductIds returns productId first and then these in
     * feed order.
     */
    private final List<String> legacyProductIds = new ArrayList<>();
    /**
     * Preview page numbers exactly as the feed gave them; getExtractPagesList filters them by
     * preview mode and page count before use.
     */
    private final List<Integer> extractPagesList = new ArrayList<>();
    /**
     * addPartToBeDownloaded appends a part only if it is absent, while a "partsToDownload" array
     * in the JSON replaces the list as given; parseToJSON writes it back by enum name.
     */
    private final List<PartToDownload> partsToDownload = new ArrayList<>();
    private final List<Issue> supplementsList = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private final List<Article> articles = new ArrayList<>();
    /**
     * Holds only the reader display keys that addReaderProperty copies, as strings; parseToJSON
     * flattens them back into top-level keys.
     */
    private final Map<String, String> readerPropertiesMap = new HashMap<>();

    public String contentId;
    public String idForPublisher;
    public String publicationDate;
    /**
     * Derived from publicationDate through Utils on each parse and never serialized itself.
     */
    public long publicationTimestamp;
    public String issueName;
    public boolean isEnabled;
    public int pageCount;
    /**
     * Raw feed value, 0 when absent; read through getPreviewDurationInSeconds, which applies the
     * preview mode.
     */
    private int previewDurationInSeconds;
    /**
     * DEFAULT when "searchActivationStatus" is missing or unrecognised, and in that case the
     * app-wide search mode decides.
     */
    private SearchActivationState searchActivationState;
    public long issueTimestamp;
    public String productId;
    public PurchaseItemType purchaseItemType;
    public boolean isFree;
    public boolean isNotPurchasable;
    public boolean isLiberated;
    public String coverURL;
    public String coverSpareURL;
    public String coverHDURL;
    public String coverHDSpareURL;
    public long coverTimestamp;
    public long issuePreviewTimestamp;
    public long pdfSize;
    public String pdfURL;
    public String pdfSpareURL;
    /**
     * Built as contentId plus ".pdf" and set only when pdfSize is positive; it is not serialized,
     * so a re-parse rebuilds it.
     */
    public String pdfName;
    public String pdfOriginalFileName;
    public long pdfTimestamp;
    /**
     * Passed unchanged to the native getPDFKey.
     */
    public String pdfDecryptionKey;
    public long tableOfContentsSize;
    public String tableOfContentsURL;
    public String tableOfContentsSpareURL;
    public String tableOfContentsFileName;
    public long tableOfContentsTimestamp;
    /**
     * The has* flags are set only during parsing when the matching size is positive, and they are
     * not serialized. addPartToBeDownloaded relies on them when it expands ALL.
     */
    public boolean hasTableOfContents;
    public long indexesSize;
    public String indexesURL;
    public String indexesSpareURL;
    public String indexesFileName;
    public long indexesTimestamp;
    public boolean hasIndexes;
    public long enrichmentSize;
    public String enrichmentURL;
    public String enrichmentSpareURL;
    public String enrichmentFileName;
    public long enrichmentTimestamp;
    public boolean hasEnrichment;
    public long reflowSize;
    public String reflowURL;
    public String reflowSpareURL;
    public String reflowFileName;
    public long reflowTimestamp;
    public boolean hasReflow;
    public boolean isSupplement;
    public String parentContentId;
    public boolean webPreviewDisabled;
    public JSONObject readerAd;

    /**
     * Builds a new list on each call, so changing it leaves the issue untouched. productId can be
     * an empty string, because optString yields "" for a missing key.
     */
    public List<String> getAllProductIds() {
        final List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        productIds.addAll(legacyProductIds);
        return productIds;
    }

    public String getLocalStoragePath() {
        // Each issue's files sit in a directory named by contentId under the shared issue files
        // path.
        return AppParameters.ISSUE_FILES_PATH + File.separator + contentId;
    }

    /**
     * Page-based or disabled preview modes give 0. PREVIEW_BY_DURATION_FROM_CONTENT_ONLY returns
     * the feed value even when it is 0. Any other mode replaces a value of 0 or less with the app
     * default, so feed 0 gives DEFAULT_PREVIEW_DURATION_IN_SECONDS and feed 30 gives 30.
     */
    public int getPreviewDurationInSeconds() {
        if (AppParameters.PREVIEW_MODE == PreviewMode.NONE || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
            return 0;
        }
        if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY) {
            return previewDurationInSeconds;
        }
        return previewDurationInSeconds <= 0 ? AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS : previewDurationInSeconds;
    }

    /**
     * Mirrors the duration logic. Duration-based or disabled modes give an empty list, and the
     * content-only page mode uses the feed pages as they are. The other page mode falls back to
     * DEFAULT_PREVIEW_PAGES and then to an empty list.
     */
    public List<Integer> getExtractPagesList() {
        if (AppParameters.PREVIEW_MODE == PreviewMode.NONE || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION || AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY) {
            return new ArrayList<>();
        }
        final List<Integer> filteredPages;
        if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
            filteredPages = extractPagesList;
        } else {
            filteredPages = !extractPagesList.isEmpty() ? extractPagesList : AppParameters.DEFAULT_PREVIEW_PAGES != null ? AppParameters.DEFAULT_PREVIEW_PAGES : new ArrayList<>();
        }

        // Copying first keeps the removal below from changing the stored list or the shared
        // default list. With pages [1, 2, 50] and pageCount 40 the result is [1, 2]; with
        // pageCount 0 (key absent) every positive page is dropped.
        final List<Integer> allowedPages = new ArrayList<>(filteredPages);
        // remove the pages above the maximum in the page list.
        final Iterator<Integer> pageIterator = allowedPages.iterator();
        while (pageIterator.hasNext()) {
            if (pageIterator.next() > pageCount) {
                pageIterator.remove();
            }
        }
        return allowedPages;
    }

    /**
     * An explicit per-issue state always wins; only DEFAULT falls back to whether the app's
     * SEARCH_MODE is anything other than NONE.
     */
    public boolean isInReaderSearchEnabled() {
        if (searchActivationState == SearchActivationState.ENABLED) {
            return true;
        }
        if (searchActivationState == SearchActivationState.DISABLED) {
            return false;
        }
        return AppParameters.SEARCH_MODE != SearchMode.NONE;
    }

    /**
     * Returns the live list, so callers that change it change this issue's state and what
     * parseToJSON writes.
     */
    public List<Issue> getSupplementsList() {
        return supplementsList;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * ALL is never stored. It resets the list to DOCUMENT plus each optional part this issue has,
     * so it must run after parsing has set the has* flags. Any other part is appended once and its
     * order is kept.
     */
    public void addPartToBeDownloaded(final PartToDownload partToDownload) {
        if (partToDownload == PartToDownload.ALL) {
            if (!partsToDownload.isEmpty()) {
                partsToDownload.clear();
            }
            partsToDownload.add(PartToDownload.DOCUMENT);
            if (hasIndexes) {
                partsToDownload.add(PartToDownload.INDEXES);
            }
            if (hasEnrichment) {
                partsToDownload.add(PartToDownload.ENRICHMENT);
            }
            if (hasReflow) {
                partsToDownload.add(PartToDownload.REFLOW);
            }
        } else if (!partsToDownload.contains(partToDownload)) {
            partsToDownload.add(partToDownload);
        }
    }

    public boolean isPartGoingToBeDownloaded(final PartToDownload partToDownload) {
        return partsToDownload.contains(partToDownload);
    }

    public boolean hasPartsToBeDownloaded() {
        return !partsToDownload.isEmpty();
    }

    public void clearToBeDownloadedParts() {
        partsToDownload.clear();
    }

    public Map<String, String> getReaderProperties() {
        return readerPropertiesMap;
    }

    /**
     * Maps article id to the string form of its audio URL. Articles with a null id are skipped,
     * and a later article with the same id replaces the earlier entry.
     */
    public HashMap<String, String> getArticlesAudioUrls() {
        HashMap<String, String> articlesUrls = new HashMap<>();
        for(Article article : articles) {
            final String articleId = article.getArticleId();
            final String articleUrl = article.getAudioURL().toString();
            if(articleId != null && articleUrl != null) articlesUrls.put(articleId, articleUrl);
        }
        return articlesUrls;
    }

    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Implemented in native code; the public overload passes it the stored pdfDecryptionKey.
     */
    private static native String getPDFKey(final String aesKeyName);

    public String getPDFKey() {
        return getPDFKey(pdfDecryptionKey);
    }

    /**
     * Only contentId is required: getString throws JSONException when it is missing, and other
     * keys mostly fall back to 0, false or "". extractPagesList, supplementsList, tags and
     * articles are appended to, while legacy ids, parts to download and reader properties are
     * cleared before refilling.
     */
    @Override
    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        contentId = object.getString("contentId");
        idForPublisher = object.optString("code");

        publicationDate = object.optString("publicationDate");
        publicationTimestamp = Utils.getTimestampFromDateString(publicationDate);

        issueName = object.optString("name");
        // An empty or missing name is replaced by the publication date formatted back from the
        // timestamp.
        if (Utils.isEmptyString(issueName)) {
            issueName = Utils.timestampToDateString(publicationTimestamp);
        }

        // A missing "enabled" key counts as enabled; when present, only the value 1 enables, so 0
        // or 2 disable. getInt throws if the value cannot be read as a number.
        isEnabled = object.has("enabled") && object.getInt("enabled") == 1 || !object.has("enabled");
        // 0 when absent, which makes getExtractPagesList drop every positive preview page.
        pageCount = object.optInt("pagesCount");
        previewDurationInSeconds = object.optInt("previewDurationInSeconds");
        if (object.has("previewPages") && !object.isNull("previewPages")) {
            final JSONArray allowedPagesArray = object.getJSONArray("previewPages");
            for (int i = 0; i < allowedPagesArray.length(); i++) {
                extractPagesList.add(allowedPagesArray.getInt(i));
            }
        }

        searchActivationState = SearchActivationState.fromString(object.optString("searchActivationStatus"));
        issueTimestamp = object.optLong("timestamp");
        productId = object.optString("productId");
        if (object.has("legacyProductIds") && !object.isNull("legacyProductIds")) {
            legacyProductIds.clear();
            final JSONArray legacyProductIdsArray = object.getJSONArray("legacyProductIds");
            for (int i = 0; i < legacyProductIdsArray.length(); i++) {
                legacyProductIds.add(legacyProductIdsArray.getString(i));
            }
        }

        // Unknown or absent productType keeps MANAGED. "free" and "none" only set their flags and
        // leave the type at MANAGED. The flags are only ever set to true here and never reset.
        purchaseItemType = PurchaseItemType.MANAGED;
        if (object.has("productType")) {
            final String productTypeString = object.getString("productType");
            if (TextUtils.equals(productTypeString, "consumable")) {
                purchaseItemType = PurchaseItemType.CONSUMABLE;
            } else if (TextUtils.equals(productTypeString, "non-consumable")) {
                purchaseItemType = PurchaseItemType.MANAGED;
            } else if (TextUtils.equals(productTypeString, "free")) {
                isFree = true;
            } else if (TextUtils.equals(productTypeString, "none")) {
                isNotPurchasable = true;
            }
        }
        if (object.has("isLiberated")) {
            isLiberated = object.optBoolean("isLiberated");
        }
        coverURL = object.optString("coverURL");
        coverSpareURL = object.optString("coverSpareURL");
        coverHDURL = object.optString("coverHDURL");
        coverHDSpareURL = object.optString("coverHDSpareURL");
        coverTimestamp = object.optLong("coverTimestamp");
        issuePreviewTimestamp = object.optLong("previewTimestamp");
        pdfSize = object.optLong("pdfFileSize");
        // The PDF URLs, names, time and key are read only for a positive size; otherwise they keep
        // their previous values, null on a new instance.
        if (pdfSize > 0) {
            pdfURL = object.optString("documentURL");
            pdfSpareURL = object.optString("documentSpareURL");
            pdfName = String.format("%s.pdf", contentId);
            // URLUtil.guessFileName derives the name from the URL, so two URLs ending in the same
            // path segment give the same name.
            pdfOriginalFileName = URLUtil.guessFileName(pdfURL, null, null);
            pdfTimestamp = object.optLong("pdfFileTime");
            pdfDecryptionKey = object.optString("pdfDecryptionKey");

            // A missing or zero previewTimestamp takes the PDF file time, which links the
            // preview's timestamp to the PDF's.
            if (issuePreviewTimestamp == 0) {
                issuePreviewTimestamp = pdfTimestamp;
            }
        }

        // The summary, index, enrichment and reflow blocks follow the PDF pattern, and each also
        // sets its has* flag only when its size is positive.
        tableOfContentsSize = object.optLong("summaryFileSize");
        if (tableOfContentsSize > 0) {
            tableOfContentsURL = object.optString("summaryURL");
            tableOfContentsSpareURL = object.optString("summarySpareURL");
            tableOfContentsFileName = URLUtil.guessFileName(tableOfContentsURL, null, null);
            tableOfContentsTimestamp = object.optLong("summaryFileTime");
            hasTableOfContents = true;
        }

        indexesSize = object.optLong("indexFileSize");
        if (indexesSize > 0) {
            indexesURL = object.optString("indexURL");
            indexesSpareURL = object.optString("indexSpareURL");
            indexesFileName = URLUtil.guessFileName(indexesURL, null, null);
            indexesTimestamp = object.optLong("indexFileTime");
            hasIndexes = true;
        }

        enrichmentSize = object.optLong("enrichmentFileSize");
        if (enrichmentSize > 0) {
            enrichmentURL = object.optString("enrichmentURL");
            enrichmentSpareURL = object.optString("enrichmentSpareURL");
            enrichmentFileName = URLUtil.guessFileName(enrichmentURL, null, null);
            enrichmentTimestamp = object.optLong("enrichmentFileTime");
            hasEnrichment = true;
        }

        reflowSize = object.optLong("reflowFileSize");
        if (reflowSize > 0) {
            reflowURL = object.optString("reflowURL");
            reflowSpareURL = object.optString("reflowSpareURL");
            reflowFileName = URLUtil.guessFileName(reflowURL, null, null);
            reflowTimestamp = object.optLong("reflowFileTime");
            hasReflow = true;
        }

        if (object.has("isSupplement")) {
            isSupplement = object.optBoolean("isSupplement");
        }

        if (object.has("parentContentId")) {
            parentContentId = object.optString("parentContentId");
        }

        // Each supplement is parsed recursively and then forced to belong to this issue.
        // isSupplement and parentContentId are overwritten whatever the child JSON said, and a
        // free parent makes every supplement free.
        if (object.has("supplements") && !object.isNull("supplements")) {
            final JSONArray supplementsArray = object.getJSONArray("supplements");
            for (int i = 0; i < supplementsArray.length(); i++) {
                final Issue supplement = new Issue();
                supplement.fillObjectFromJSON(supplementsArray.getJSONObject(i));

                // Reporter le parametre isFree et isSupplement a la main.
                if (isFree) {
                    supplement.isFree = true;
                }
                supplement.isSupplement = true;
                supplement.parentContentId = contentId;

                supplementsList.add(supplement);
            }
        }

        // valueOf throws IllegalArgumentException for any name outside PartToDownload, which ends
        // parsing there. An "ALL" from JSON is stored as it is and not expanded.
        if (object.has("partsToDownload") && !object.isNull("partsToDownload")) {
            partsToDownload.clear();
            final JSONArray partsToDownloadArray = object.getJSONArray("partsToDownload");
            for (int i = 0; i < partsToDownloadArray.length(); i++) {
                String shortcut = partsToDownloadArray.getString(i);
                // accept the misspelled "ENRICHEMENT" value as ENRICHMENT
                if (TextUtils.equals(shortcut, "ENRICHEMENT")) shortcut = "ENRICHMENT";
                partsToDownload.add(PartToDownload.valueOf(shortcut));
            }
        }

        if (object.has("tagIds") && !object.isNull("tagIds")) {
            final JSONArray tagIdsArray = object.getJSONArray("tagIds");
            for (int i = 0; i < tagIdsArray.length(); i++) {
                tags.add(tagIdsArray.getString(i));
            }
        }

        // Article.fromJson can return null, and such entries are left out, so the list can be
        // shorter than the array.
        if (object.has("articles")) {
            final JSONArray articlesArray = object.getJSONArray("articles");
            for (int i = 0; i < articlesArray.length(); i++) {
                final Article article = Article.fromJson(articlesArray.getJSONObject(i));
                if (article != null) {
                    articles.add(article);
                }
            }
        }

        // Only the integer 1 disables the web preview; any other value or a missing key leaves it
        // false.
        if (object.has("webPreviewDisabled")) {
            webPreviewDisabled = object.optInt("webPreviewDisabled") == 1;
        }

        if (object.has("readerAd")) {
            readerAd = object.optJSONObject("readerAd");
        }

        // The map is cleared before refilling so that re-parsing drops properties the new JSON no
        // longer has.
        if (!readerPropertiesMap.isEmpty()) {
            readerPropertiesMap.clear();
        }
        addReaderProperty(object, "reflowType");
        addReaderProperty(object, "readerOrientation");
        addReaderProperty(object, "readingDirection");
        addReaderProperty(object, "zoomDisabled");
        addReaderProperty(object, "landscapeMode");
        addReaderProperty(object, "singlePageScaleMode");
        addReaderProperty(object, "pdfLinksColor");
    }

    /**
     * Empty or missing values are not stored, so an absent key means the feed gave nothing.
     * Non-string JSON values are kept as their string form.
     */
    private void addReaderProperty(final JSONObject objectJson, final String propertyName) {
        final String propertyValue = objectJson.optString(propertyName);
        if (!Utils.isEmptyString(propertyValue)) {
            readerPropertiesMap.put(propertyName, propertyValue);
        }
    }

    /**
     * Optional values are left out when they are zero, false or empty, and derived fields such as
     * pdfName, the has* flags and publicationTimestamp are not written because parsing rebuilds
     * them. On a JSONException the error is reported to analytics and null is returned.
     */
    @Override
    public JSONObject parseToJSON() {
        try {
            final JSONObject objectJson = new JSONObject();
            objectJson.put("contentId", contentId);
            if (!Utils.isEmptyString(idForPublisher)) {
                objectJson.put("code", idForPublisher);
            }
            objectJson.put("publicationDate", publicationDate);
            objectJson.put("name", issueName);
            // Written as 1 or 0 to match the parse rule, so false survives a round trip instead of
            // defaulting to enabled.
            objectJson.put("enabled", isEnabled ? 1 : 0);
            if (pageCount > 0) {
                objectJson.put("pagesCount", pageCount);
            }
            if (previewDurationInSeconds > 0) {
                objectJson.put("previewDurationInSeconds", previewDurationInSeconds);
            }
            if (!extractPagesList.isEmpty()) {
                final JSONArray allowedPagesArray = new JSONArray();
                for (final Integer i : extractPagesList) {
                    allowedPagesArray.put(i.intValue());
                }
                objectJson.put("previewPages", allowedPagesArray);
            }
            // DEFAULT is left out so that it parses back as DEFAULT, since toString would give "".
            if (searchActivationState != SearchActivationState.DEFAULT) {
                objectJson.put("searchActivationStatus", SearchActivationState.toString(searchActivationState));
            }
            objectJson.put("timestamp", issueTimestamp);
            objectJson.put("productId", productId);
            if (!legacyProductIds.isEmpty()) {
                final JSONArray legacyProductIdsArray = new JSONArray();
                for (final String legacyProductId : legacyProductIds) {
                    legacyProductIdsArray.put(legacyProductId);
                }
                objectJson.put("legacyProductIds", legacyProductIdsArray);
            }

            // The flags take precedence over the type. An issue with isFree and CONSUMABLE writes
            // "free", and re-parsing that gives isFree with purchaseItemType MANAGED.
            if (isFree) {
                objectJson.put("productType", "free");
            } else if (isNotPurchasable) {
                objectJson.put("productType", "none");
            } else if (purchaseItemType == PurchaseItemType.MANAGED) {
                objectJson.put("productType", "non-consumable");
            } else if (purchaseItemType == PurchaseItemType.CONSUMABLE) {
                objectJson.put("productType", "consumable");
            }

            if (isLiberated) {
                objectJson.put("isLiberated", true);
            }

            objectJson.put("coverURL", coverURL);
            objectJson.put("coverSpareURL", coverSpareURL);
            objectJson.put("coverHDURL", coverHDURL);
            objectJson.put("coverHDSpareURL", coverHDSpareURL);
            objectJson.put("coverTimestamp", coverTimestamp);
            objectJson.put("previewTimestamp", issuePreviewTimestamp);
            // Sizes are always written, but URLs and times only for a positive size, so a zero
            // size parses back with those fields left unset.
            objectJson.put("pdfFileSize", pdfSize);
            if (pdfSize > 0) {
                objectJson.put("documentURL", pdfURL);
                objectJson.put("documentSpareURL", pdfSpareURL);
                objectJson.put("pdfFileTime", pdfTimestamp);
                objectJson.put("pdfDecryptionKey", pdfDecryptionKey);
            }

            objectJson.put("summaryFileSize", tableOfContentsSize);
            if (tableOfContentsSize > 0) {
                objectJson.put("summaryURL", tableOfContentsURL);
                objectJson.put("summarySpareURL", tableOfContentsSpareURL);
                objectJson.put("summaryFileTime", tableOfContentsTimestamp);
            }

            objectJson.put("indexFileSize", indexesSize);
            if (indexesSize > 0) {
                objectJson.put("indexURL", indexesURL);
                objectJson.put("indexSpareURL", indexesSpareURL);
                objectJson.put("indexFileTime", indexesTimestamp);
            }

            objectJson.put("enrichmentFileSize", enrichmentSize);
            if (enrichmentSize > 0) {
                objectJson.put("enrichmentURL", enrichmentURL);
                objectJson.put("enrichmentSpareURL", enrichmentSpareURL);
                objectJson.put("enrichmentFileTime", enrichmentTimestamp);
            }

            objectJson.put("reflowFileSize", reflowSize);
            if (reflowSize > 0) {
                objectJson.put("reflowURL", reflowURL);
                objectJson.put("reflowSpareURL", reflowSpareURL);
                objectJson.put("reflowFileTime", reflowTimestamp);
            }

            if (isSupplement) {
                objectJson.put("isSupplement", true);
            }

            if (!Utils.isEmptyString(parentContentId)) {
                objectJson.put("parentContentId", parentContentId);
            }

            if (!supplementsList.isEmpty()) {
                final JSONArray supplementsArray = new JSONArray();
                for (final Issue supplement : supplementsList) {
                    // Supplements are written recursively, and each child keeps isSupplement and
                    // parentContentId, which re-parsing overwrites anyway.
                    supplementsArray.put(supplement.parseToJSON());
                }
                objectJson.put("supplements", supplementsArray);
            }

            if (!partsToDownload.isEmpty()) {
                final JSONArray partsToDownloadArray = new JSONArray();
                for (final PartToDownload partToDownload : partsToDownload) {
                    // Written as enum names, which valueOf in fillObjectFromJSON reads back.
                    partsToDownloadArray.put(partToDownload.toString());
                }
                objectJson.put("partsToDownload", partsToDownloadArray);
            }

            if (tags != null && !tags.isEmpty()) {
                final JSONArray tagsArray = new JSONArray();
                for (final String tag : tags) {
                    tagsArray.put(tag);
                }
                objectJson.put("tagIds", tagsArray);
            }

            if (articles != null && !articles.isEmpty()) {
                final JSONArray articlesArray = new JSONArray();
                for (final Article article : articles) {
                    articlesArray.put(article.toJSON());
                }
                objectJson.put("articles", articlesArray);
            }

            // Properties go back to the top level, where addReaderProperty reads them from.
            for (final Map.Entry<String, String> entry : readerPropertiesMap.entrySet()) {
                objectJson.put(entry.getKey(), entry.getValue());
            }

            if (webPreviewDisabled) {
                objectJson.put("webPreviewDisabled", 1);
            }

            if (readerAd != null) {
                objectJson.put("readerAd", readerAd);
            }

            return objectJson;
        } catch (JSONException exception) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(exception);
            return null;
        }
    }

    @Override
    public boolean equals(final Object object) {
        // Two issues are equal when they are of the same class and have the same contentId, even
        // if every other field differs.
        return getClass() == object.getClass() && TextUtils.equals(((Issue) object).contentId, contentId);
    }

    @Override
    public int hashCode() {
        // Hashes only contentId so that it agrees with equals; a null contentId hashes to 0.
        return contentId == null ? 0 : contentId.hashCode();
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(contentId);
    }

    /**
     * Maps the feed strings "activated" and "deactivated"; any other string, including "" for a
     * missing key, becomes DEFAULT.
     */
    private enum SearchActivationState {
        ENABLED,
        DISABLED,
        DEFAULT;

        private static SearchActivationState fromString(final String stateString) {
            if (TextUtils.equals(stateString, "activated")) {
                return ENABLED;
            }
            if (TextUtils.equals(stateString, "deactivated")) {
                return DISABLED;
            }
            return DEFAULT;
        }

        private static String toString(final SearchActivationState state) {
            switch (state) {
                case ENABLED:
                    return "activated";
                case DISABLED:
                    return "deactivated";
                default:
                    return "";
            }
        }
    }

    /**
     * ALL is a request value that addPartToBeDownloaded expands into concrete parts.
     */
    public enum PartToDownload {
        DOCUMENT,
        INDEXES,
        ENRICHMENT,
        REFLOW,
        ALL
    }
}
