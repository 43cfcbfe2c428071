/*
 * Reads one article of article mode from JSON and writes it back through JSONParcelable. Each fill
 * clears the page and image lists first, so the same object can be filled again. id is required,
 * and the texts default to empty strings.
 */
package com.melvarex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One article of an issue's article mode, an entry of reflow/reflow.json: its text is
 * reflow/html/<id>.html (or <id>_encrypt.html), its pages are 1-based, its paths relative to
 * reflow/.
 */
public class ReflowArticle implements JSONParcelable {

    public String id;
    public String title;
    public String description;
    public String thumbnail;
    public final List<Integer> pages = new ArrayList<>();
    private final ArrayList<String> images = new ArrayList<>();

    /**
     * Paths of the article's images, for its gallery.
     */
    public ArrayList<String> getAssociatedImages() {
        // Returns the live list rather than a copy, and its contents are replaced on each fill.
        return images;
    }

    @Override
    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        id = object.getString("id");
        title = object.optString("title");
        description = object.optString("description");
        thumbnail = object.optString("thumbnail");
        // Clearing first makes a new fill replace the old pages rather than add to them. getInt
        // throws JSONException when a page entry is not a number.
        pages.clear();
        JSONArray pagesArray = object.optJSONArray("pages");
        for (int i = 0; pagesArray != null && i < pagesArray.length(); i++) {
            pages.add(pagesArray.getInt(i));
        }
        images.clear();
        JSONArray imagesArray = object.optJSONArray("images");
        for (int i = 0; imagesArray != null && i < imagesArray.length(); i++) {
            Object image = imagesArray.get(i);
            // An image entry is either an object, of which only its "path" is kept, or a bare
            // value stored in its string form. parseToJSON writes back plain strings, so reading
            // that output gives the same paths.
            images.add(image instanceof JSONObject ? ((JSONObject) image).optString("path") : image.toString());
        }
    }

    @Override
    public JSONObject parseToJSON() {
        try {
            return new JSONObject().put("id", id).put("title", title).put("description", description)
                    .put("thumbnail", thumbnail).put("pages", new JSONArray(pages)).put("images", new JSONArray(images));
        } catch (JSONException e) {
            // On a JSONException the caller gets an empty object instead of an exception, which is
            // why the method declares none.
            return new JSONObject();
        }
    }
}
