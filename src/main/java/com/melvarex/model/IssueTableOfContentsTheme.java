package com.melvarex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One theme of an issue's table of contents and its articles, from
 * {"theme": "...", "articles": [{"title", "description", "page"}]} (page is 1-based).
 */
public class IssueTableOfContentsTheme {

    public String themeName;
    public final List<Article> articles = new ArrayList<>();

    public static class Article {
        public String title;
        public String description;
        public int page;
    }

    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        themeName = object.optString("theme");
        articles.clear();
        JSONArray articlesArray = object.optJSONArray("articles");
        for (int i = 0; articlesArray != null && i < articlesArray.length(); i++) {
            JSONObject articleObject = articlesArray.getJSONObject(i);
            Article article = new Article();
            article.title = articleObject.optString("title");
            article.description = articleObject.optString("description");
            article.page = articleObject.optInt("page");
            articles.add(article);
        }
    }
}
