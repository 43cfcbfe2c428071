/*
 * Holds the launch parameters of a reader document and turns its reader-ad JSON into
 * interstitials. parseParametersFromBundle fills the package-private fields from a bundle, and
 * other reader classes read those fields afterwards. loadAds depends on readerAdString, so it only
 * has ads to register after parsing. It registers each ad with the shared InterstitialManager
 * under its page number and then marks the manager as loaded.
 */
package com.melvarex.reader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.reader.ad.InterstitialData;
import com.melvarex.reader.ad.InterstitialManager;
import com.melvarex.utils.Log;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderDataHolder.ReaderOrientation;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentParams {

    String issuePrice, issueContentName, issueContentId, idForPublisher;
    String pdfDecryptionKey;
    boolean isSearchEnabled;
    boolean documentHasIndexes;
    boolean hasTableOfContents;
    boolean reflowAvailable;
    ReadIssueAction.IssuePlayMode issuePlayMode;
    String readerAdString;
    ReaderOrientation readerOrientation;
    /**
     * The empty map is replaced during parsing by whatever the bundle holds under "audio_urls",
     * which is null when that key is absent.
     */
    HashMap<String, String> articleAudioUrls = new HashMap<>();

    void parseParametersFromBundle(Context activity, final Bundle bundle) {
        issueContentId = bundle.getString("contentId");
        idForPublisher = bundle.getString("ID_FOR_PUBLISHER");
        issueContentName = bundle.getString("contentName");
        // Enum.valueOf throws when PLAY_MODE is missing or is not an exact constant name, so the
        // bundle must carry a valid mode.
        issuePlayMode = ReadIssueAction.IssuePlayMode.valueOf(bundle.getString("PLAY_MODE"));
        // Each getBoolean call returns false when its key is absent.
        isSearchEnabled = bundle.getBoolean("SEARCH_ENABLED");
        issuePrice = bundle.getString("ISSUE_PRICE");
        pdfDecryptionKey = bundle.getString("PDF_DECRYPTION_KEY");
        documentHasIndexes = bundle.getBoolean("HAS_INDEXES");
        hasTableOfContents = bundle.getBoolean("HAS_TABLE_OF_CONTENTS");
        reflowAvailable = bundle.getBoolean("HAS_REFLOW");
        readerAdString = bundle.getString("READER_AD");
        readerOrientation = parseReaderOrientationProperty(bundle.getString("readerOrientation"));
        articleAudioUrls = (HashMap<String, String>) bundle.getSerializable("audio_urls");
    }

    /**
     * "L" selects landscape only and "P" selects portrait only. Any other value, including null,
     * allows all orientations.
     */
    private ReaderOrientation parseReaderOrientationProperty(String readerOrientation) {
        if (TextUtils.equals(readerOrientation, "L"))
            return ReaderOrientation.LANDSCAPE_ONLY;
        if (TextUtils.equals(readerOrientation, "P"))
            return ReaderOrientation.PORTRAIT_ONLY;
        else
            return ReaderOrientation.ALL_AVAILABLE;
    }

    /**
     * Parses the interstitial data from the reader ad string and registers it by page
     */
    public void loadAds() {
        // Returns at once if the manager already reports loaded, so each page's ads are registered
        // once rather than on every call.
        if (InterstitialManager.getInstance().areInterstitialsLoaded())
            return;
        try {
            if (readerAdString != null && !readerAdString.isEmpty()) {
                JSONObject readerAdStringJson = new JSONObject(readerAdString);
                if (readerAdStringJson.has("contentAds")
                        && readerAdStringJson.get("contentAds") instanceof JSONArray) {
                    JSONArray contentAdsJsonArray = readerAdStringJson.getJSONArray("contentAds");
                    for (int i = 0; i < contentAdsJsonArray.length(); i++) {
                        JSONObject contentAdsJsonObject = contentAdsJsonArray.getJSONObject(i);
                        // An entry without a "page" value gets -1, and its ads are still
                        // registered under -1.
                        int pageNum = contentAdsJsonObject.optInt("page", -1);
                        if (contentAdsJsonObject.has("ads") && contentAdsJsonObject.get("ads") instanceof JSONArray) {
                            JSONArray pageAdsJsonArray = contentAdsJsonObject.getJSONArray("ads");
                            for (int j = 0; j < pageAdsJsonArray.length(); j++) {
                                JSONObject interstitialJson = pageAdsJsonArray.getJSONObject(j);
                                InterstitialData interstitialData = new InterstitialData(interstitialJson);
                                InterstitialManager.getInstance().registerInterstitial(interstitialData, pageNum);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A malformed entry stops the parse at that point, but entries already processed stay
            // registered. For example, if the second entry of "contentAds" is bad, the first
            // entry's ads are kept and the rest are skipped.
            Log.e("DocumentParams", "Error parsing reader ad: " + e.getMessage());
        }
        // Runs even when the ad string is missing or fails to parse, so later calls return early
        // without retrying.
        InterstitialManager.getInstance().interstitialsLoaded();
    }
}
