package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An issue found by the content search, with its matching pages (1-based):
 * {"contentId", "contentName", "pages": [{"page", "context"}]}.
 */
public class SearchResult implements JSONParcelable, Comparable<SearchResult> {

    private String contentId;
    private String contentName;
    private final List<Integer> resultPageList = new ArrayList<>();

    @Override
    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        contentId = object.getString("contentId");
        contentName = object.optString("contentName");
        JSONArray pages = object.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            resultPageList.add(pages.getJSONObject(i).getInt("page"));
        }
    }

    @Override
    public JSONObject parseToJSON() throws JSONException {
        JSONArray pages = new JSONArray();
        for (int page : resultPageList) pages.put(new JSONObject().put("page", page));
        return new JSONObject().put("contentId", contentId).put("contentName", contentName).put("pages", pages);
    }

    public String getContentId() {
        return contentId;
    }

    public List<Integer> getResultPageList() {
        return resultPageList;
    }

    public ArrayList<Integer> getPagesNumberList() {
        return new ArrayList<>(resultPageList);
    }

    /** The server sends the results in their order (rank or date); a stable sort keeps it. */
    @Override
    public int compareTo(SearchResult other) {
        return 0;
    }

    /** One result per issue: a later page of results repeating an issue adds nothing. */
    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResult && Objects.equals(contentId, ((SearchResult) o).contentId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contentId);
    }
}
