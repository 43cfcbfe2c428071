/*
 * Turns each entry of the JSON "pages" array into a new DocumentPage. The shared
 * EnrichmentJSONParser.fillPage fills the page, and its return value is the index under which
 * ReaderDataHolder stores it. A missing "pages" array or an entry that is not an object throws
 * JSONException.
 */
package com.melvarex.readerpdfproto.utils;

import com.melvarex.readerpdfproto.controller.ReaderDataHolder;
import com.melvarex.readerpdfproto.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the enrichment file (same format as the current reader's) into the older reader's pages.
 */
public class EnrichementsJSONParser {

    public static void parseJson(JSONObject json) throws JSONException {
        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            DocumentPage page = new DocumentPage();
            ReaderDataHolder.getReaderDataHolder().addDocumentPageAtIndex(page, EnrichmentJSONParser.fillPage(page, pages.getJSONObject(i)));
        }
    }
}
