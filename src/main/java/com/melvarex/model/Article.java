/*
 * Models one article's audio entry: an id, a title, an audio Uri and a double time value. These
 * are set through the constructor or setters, or converted to and from JSON. fromJson reads four
 * keys and parses the URL text into a Uri. toJSON writes the same four key names back.
 */
package com.melvarex.model;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Article {

    private Uri audioURL;
    private String articleId;
    private String articleTitle;
    private double audioTime;

    public Article (String id, String title, Uri url, double time) {
        this.articleId = id;
        this.articleTitle = title;
        this.audioURL = url;
        this.audioTime = time;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public Uri getAudioURL() {
        return audioURL;
    }

    public void setAudioURL(Uri url) {
        this.audioURL = url;
    }

    public double getAudioTime() {
        return audioTime;
    }

    public void setAudioTime(double time) {
        this.audioTime = time;
    }

    /**
     * getString and getDouble throw JSONException when a key is absent, so a single missing field
     * aborts the whole parse and no Article is returned.
     */
    public static Article fromJson(JSONObject jsonObject) throws JSONException {
        String articleId = jsonObject.getString("articleId");
        String articleTitle = jsonObject.getString("title");
        String audioURL = jsonObject.getString("audioURL");
        double audioTime = jsonObject.getDouble("audioTime");
        Uri uri = Uri.parse(audioURL);
        return new Article(articleId, articleTitle, uri, audioTime);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject articleJson = new JSONObject();
        articleJson.put("articleId", articleId);
        articleJson.put("title", articleTitle);
        // Stores the Uri object itself rather than a String; it becomes text only when the JSON is
        // serialized.
        articleJson.put("audioURL", audioURL);
        // put with a double throws JSONException for NaN or infinite values, which is why this
        // method declares that exception.
        articleJson.put("audioTime", audioTime);
        return articleJson;
    }
}
