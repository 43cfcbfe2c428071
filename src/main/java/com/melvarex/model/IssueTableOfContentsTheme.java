/*
 * Fills one theme and its articles from a single JSON object of an issue's summary file, and
 * writes nothing back. The articles are read in array order and appended to the list that
 * getArticles returns.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A theme of an issue's table of contents and its articles, as in the issue's summary file:
 * {"theme": "...", "articles": [{"title": "...", "description": "...", "page": 1}]}.
 */
public class IssueTableOfContentsTheme {

    public static class Article {
        public String title;
        public String description;
        public int page;
    }

    private String theme;
    private final List<Article> articles = new ArrayList<>();

    public String getTheme() {
        return theme;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        // optString returns an empty string rather than null when the key is missing, and the same
        // holds for each article's title and description.
        theme = object.optString("theme");
        JSONArray articlesArray = object.optJSONArray("articles");
        // A missing "articles" array counts as zero articles. The list is never cleared, so a
        // second fill appends to the articles of the first.
        for (int i = 0; i < (articlesArray == null ? 0 : articlesArray.length()); i++) {
            // getJSONObject throws JSONException when an element of the array is not an object.
            JSONObject articleObject = articlesArray.getJSONObject(i);
            Article article = new Article();
            article.title = articleObject.optString("title");
            article.description = articleObject.optString("description");
            // A missing or non-numeric page gives 0.
            article.page = articleObject.optInt("page");
            articles.add(article);
        }
    }
}
