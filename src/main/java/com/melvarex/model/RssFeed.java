package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news feed of the "news" tab: its title (the tab's page name) and its XML files.
 */
public class RssFeed implements JSONParcelable {

    public String title;
    public List<String> feedUrls = new ArrayList<>();
    public ProtectionAlgoType protectionAlgoType;
    /** The element whose text is an item's tag. */
    public String tagName;
    public boolean articleFreePreviewAvailable;
    /** The cells on a phone in portrait: "b" big, "s" small, or a repeated "<n>b<m>s". */
    public String cellAspectForPhone;

    @Override
    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        title = object.optString("title");
        JSONArray xmlFiles = object.optJSONArray("xmlFiles");
        for (int i = 0; i < (xmlFiles == null ? 0 : xmlFiles.length()); i++) {
            feedUrls.add(xmlFiles.getString(i));
        }
        protectionAlgoType = ProtectionAlgoType.parseName(object.optString("protectionAlgorithm"));
        tagName = object.optString("overrideCategoryWithName", "category");
        articleFreePreviewAvailable = object.optInt("articlePreviewAvailable") == 1;
        cellAspectForPhone = object.optString("cellAspectForPhone", "1b2s");
    }

    @Override
    public JSONObject parseToJSON() throws JSONException {
        return new JSONObject().put("title", title).put("xmlFiles", new JSONArray(feedUrls))
                .put("protectionAlgorithm", String.valueOf(protectionAlgoType)).put("overrideCategoryWithName", tagName)
                .put("articlePreviewAvailable", articleFreePreviewAvailable ? 1 : 0).put("cellAspectForPhone", cellAspectForPhone);
    }
}
