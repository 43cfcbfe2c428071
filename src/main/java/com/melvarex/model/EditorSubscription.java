/*
 * Holds one user's editor-subscription state and converts it to and from JSON: credentials, a
 * connection flag, profile and user id, an RSS access flag, dated periods tagged with rubric ids,
 * and delivered content ids. fillObjectFromJSON and parseToJSON use the same keys. The RSS flag
 * travels as 1 or 0, and optional fields and lists are written only when non-empty.
 * addSubscriptionPeriod merges rubric ids into periods matched on their start and end dates, and
 * isDateWithinEditorSubscriptionPeriod tests a date against those periods. Switching the
 * connection off through setConnectedToEditor wipes the cached lists and credentials.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription implements JSONParcelable {

    private String editorSubscriptionLogin = "";
    private String editorSubscriptionPassword = "";
    private String userId;
    private String profile;
    private boolean isConnectedToEditor;
    private final List<SubscriptionPeriod> subscriptionPeriodList = new ArrayList<>();
    private final List<String> deliveredContentIds = new ArrayList<>();
    /**
     * Starts true, but loading from JSON sets it true only when the stored value is 1, so a
     * missing key (optInt gives 0) turns it false.
     */
    private Boolean RSSArticleAccessAllowed = true;

    @Override
    public void fillObjectFromJSON(JSONObject json) {
        // Login, password and the connection flag are required. If one is missing, the exception
        // is caught and printed, fields read before it keep their new values, and everything after
        // it, lists included, keeps its old values.
        try {
            editorSubscriptionLogin = json.getString("editorSubscriptionLogin");
            editorSubscriptionPassword = json.getString("editorSubscriptionPassword");
            isConnectedToEditor = json.getBoolean("isConnectedToEditor");
            // optString yields an empty string for a missing key, so after a load profile and
            // userId are "" rather than null.
            profile = json.optString("profile");
            userId = json.optString("userId");
            int rssAccessInt = json.optInt("rssArticleAccessAllowed");
            RSSArticleAccessAllowed = rssAccessInt == 1;
            // A list is replaced only when its key is present and not null; an absent key keeps
            // the current entries. Clearing first keeps a second load of the same object from
            // doubling them.
            if (json.has("periods") && !json.isNull("periods")) {
                final JSONArray periods = json.getJSONArray("periods");
                if (!subscriptionPeriodList.isEmpty()) subscriptionPeriodList.clear();

                for (int i = 0; i < periods.length(); i++) {
                    // A period without startDate or endDate throws here, which ends the whole load
                    // in the outer catch with the periods parsed so far already added.
                    SubscriptionPeriod period = new SubscriptionPeriod();
                    period.fillObjectFromJSON(periods.getJSONObject(i));
                    subscriptionPeriodList.add(period);
                }
            }

            if (json.has("issues") && !json.isNull("issues")) {
                final JSONArray issues = json.getJSONArray("issues");
                if (!deliveredContentIds.isEmpty()) deliveredContentIds.clear();
                for (int i = 0; i < issues.length(); i++) {
                    deliveredContentIds.add(issues.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put("editorSubscriptionLogin", editorSubscriptionLogin);
            json.put("editorSubscriptionPassword", editorSubscriptionPassword);
            json.put("isConnectedToEditor", isConnectedToEditor);
            json.put("rssArticleAccessAllowed", RSSArticleAccessAllowed ? 1 : 0);
            // Profile and userId are left out when empty, so a later load through optString gives
            // "" for them again.
            if (!Utils.isEmptyString(profile))
                json.put("profile", profile);
            if (!Utils.isEmptyString(userId))
                json.put("userId", userId);
            if (!subscriptionPeriodList.isEmpty()) {
                final JSONArray periodsJsonArray = new JSONArray();
                for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
                    periodsJsonArray.put(subscriptionPeriod.parseToJSON());
                }
                json.put("periods", periodsJsonArray);
            }
            if (!deliveredContentIds.isEmpty())
                json.put("issues", new JSONArray(deliveredContentIds));

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put throws; callers then receive null instead of an object.
        return null;
    }

    /**
     * A start and end date with the rubric ids they cover; two periods count as the same when both
     * dates match, whatever their rubrics.
     */
    public static class SubscriptionPeriod implements JSONParcelable {
        private String startDate;
        private String endDate;
        private final List<String> relatedRubricsList = new ArrayList<>();

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public List<String> getRelatedRubricsList() {
            return relatedRubricsList;
        }

        @Override
        public void fillObjectFromJSON(JSONObject json) throws JSONException {
            startDate = json.getString("startDate");
            endDate = json.getString("endDate");
            // Rubric ids are appended to the current list without clearing it first.
            if (json.has("rubrics") && !json.isNull("rubrics")) {
                final JSONArray jsonArray = json.getJSONArray("rubrics");
                for (int i = 0; i < jsonArray.length(); i++) {
                    relatedRubricsList.add(jsonArray.getString(i));
                }
            }
        }

        @Override
        public JSONObject parseToJSON() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("startDate", startDate);
                jsonObject.put("endDate", endDate);

                if (!relatedRubricsList.isEmpty()) {
                    final JSONArray jsonArray = new JSONArray();
                    for (String rubricId : relatedRubricsList) {
                        jsonArray.put(rubricId);
                    }
                    jsonObject.put("rubrics", jsonArray);
                }
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            // Rubrics are ignored here on purpose for addSubscriptionPeriod, whose contains and
            // indexOf rely on this to find an existing period by dates alone; TextUtils.equals
            // also treats two null dates as equal.
            if (getClass() != o.getClass())
                return false;

            SubscriptionPeriod subsPeriod = (SubscriptionPeriod) o;
            return TextUtils.equals(subsPeriod.startDate, this.startDate) && TextUtils.equals(subsPeriod.endDate, this.endDate);
        }
    }

    public String getEditorSubscriptionLogin() {
        // Gives "" whenever Utils.isEmptyString reports the stored value empty, so callers get a
        // string back.
        return Utils.isEmptyString(editorSubscriptionLogin) ? "" : editorSubscriptionLogin;
    }

    public String getEditorSubscriptionPassword() {
        return Utils.isEmptyString(editorSubscriptionPassword) ? "" : editorSubscriptionPassword;
    }

    public void setEditorSubscriptionCredentials(String editorSubscriptionLogin, String editorSubscriptionPassword) {
        // An empty argument leaves the stored value as it is, so one credential can be changed
        // alone; only clearData resets them.
        if (!Utils.isEmptyString(editorSubscriptionLogin))
            this.editorSubscriptionLogin = editorSubscriptionLogin;
        if (!Utils.isEmptyString(editorSubscriptionPassword))
            this.editorSubscriptionPassword = editorSubscriptionPassword;
    }

    public boolean isConnectedToEditor() {
        return isConnectedToEditor;
    }

    public void setConnectedToEditor(boolean connectedToEditor) {
        isConnectedToEditor = connectedToEditor;
        // Only disconnecting wipes data; connecting again leaves whatever is cached.
        if (!connectedToEditor)
            clearData();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public Boolean isRSSArticleAccessAllowed() {
        return RSSArticleAccessAllowed;
    }

    public void setRSSArticleAccessAllowed(Boolean RSSArticleAccessAllowed) {
        this.RSSArticleAccessAllowed = RSSArticleAccessAllowed;
    }

    /**
     * Add subscription period into list.
     *
     * @param startDate The start date
     * @param endDate   The end date
     * @param rubricId  The rubric id related to period.
     * @return True if the rubric id was added to the period otherwise return false.
     */
    public boolean addSubscriptionPeriod(String startDate, String endDate, String rubricId) {
        // For example, adding dates A..B with rubric r1 creates a period [r1] and returns true;
        // A..B with r2 finds that period and makes it [r1, r2], true; A..B with r1 again returns
        // false.
        SubscriptionPeriod subscriptionPeriod = new SubscriptionPeriod();
        subscriptionPeriod.startDate = startDate;
        subscriptionPeriod.endDate = endDate;
        // The new object only serves as a search key when a period with these dates already
        // exists; the stored instance is then the one updated.
        if (subscriptionPeriodList.contains(subscriptionPeriod)) {
            int index = subscriptionPeriodList.indexOf(subscriptionPeriod);
            subscriptionPeriod = subscriptionPeriodList.get(index);
        } else
            subscriptionPeriodList.add(subscriptionPeriod);

        if (!subscriptionPeriod.relatedRubricsList.contains(rubricId)) {
            subscriptionPeriod.relatedRubricsList.add(rubricId);
            return true;
        }
        return false;
    }

    public List<SubscriptionPeriod> getAvailablePeriodsList() {
        return subscriptionPeriodList;
    }

    public List<String> getAvailableContentIdList() {
        return deliveredContentIds;
    }

    /**
     * Find in all collected subscriptions periods date interval that fit in.
     *
     * @param rubricId   The rubric id related to period.
     * @param targetDate The target date to verify.
     * @return True if period was found otherwise false.
     */
    public boolean isDateWithinEditorSubscriptionPeriod(String rubricId, String targetDate) {
        // Dates are compared as strings with inclusive bounds, which gives chronological order
        // only for formats that sort that way, such as zero-padded year-month-day; a target equal
        // to startDate compares as 0 and counts as inside. The first period carrying the rubric
        // and covering the date ends the search.
        for (SubscriptionPeriod subscriptionPeriod : subscriptionPeriodList) {
            if (subscriptionPeriod.relatedRubricsList.contains(rubricId)) {
                if (targetDate.compareTo(subscriptionPeriod.startDate) >= 0 && targetDate.compareTo(subscriptionPeriod.endDate) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Verify if content was delivered by editor subscription
     *
     * @param contentId The content id to verify.
     * @return True if content was found in editor subscription list otherwise false.
     */
    public boolean isContentDeliveredByEditorSubscription(String contentId) {
        // Matches whole strings only, through List.contains.
        return deliveredContentIds.contains(contentId);
    }

    /**
     * Copy request update content ids into local deliveredContentIds list.
     *
     * @param contentsId The content ids list.
     */
    public void addDeliveredContentIds(List<String> contentsId) {
        // The list is replaced rather than extended: old ids are dropped before the new ones are
        // added.
        if (!deliveredContentIds.isEmpty()) deliveredContentIds.clear();
        deliveredContentIds.addAll(contentsId);
    }

    /**
     * Clear all cached data except isConnectedToEditor field.
     */
    private void clearData() {
        // Profile, userId and the connection flag are kept; the RSS flag returns to its default of
        // true.
        subscriptionPeriodList.clear();
        deliveredContentIds.clear();
        editorSubscriptionLogin = "";
        editorSubscriptionPassword = "";
        RSSArticleAccessAllowed = true;
    }
}
