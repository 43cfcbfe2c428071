/*
 * Describes a group of issues identified by rubricId: its title, display colors, font, icon, tags,
 * an ordered list of issue content ids and a list of offered content ids. The id comes from the
 * constructor, and fillObjectFromJSON fills in the rest. After parsing, the display range is
 * capped at the number of issue ids, so it must be read only after fillObjectFromJSON has run.
 */
package com.melvarex.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and isNil depend on rubricId alone, and rubricId cannot change after construction.
 */
public class IssueRubric implements JSONParcelable, NullObject {
    private final String rubricId;
    private String rubricName;
    private int overviewIssueDisplayRange;
    private final List<String> contentIds;
    private final List<String> offeredContentIdsList;
    private int color;
    private int backgroundColor;
    private String titleFontName;
    private String iconUrl;
    private List<String> tags;

    public IssueRubric(String rubricId) {
        this.rubricId = rubricId;
        contentIds = new ArrayList<>();
        offeredContentIdsList = new ArrayList<>();
        // Both colors stay -1 unless the JSON supplies them.
        color = -1;
        backgroundColor = -1;
        iconUrl = null;
        tags = new ArrayList<>();
    }

    public String getRubricId() {
        return rubricId;
    }

    public String getRubricName() {
        return rubricName;
    }

    public int getOverviewIssueDisplayRange() {
        return overviewIssueDisplayRange;
    }

    public int getIssueCount() {
        return contentIds.size();
    }

    public List<String> getContentIds() {
        return contentIds;
    }

    public List<String> getOfferedContentIdsList() {
        return offeredContentIdsList;
    }

    public int getColor() {
        return color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTitleFontName() {
        return titleFontName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Searches issuesList, not contentIds, but stops after as many entries as this rubric has ids.
     * With 3 ids and 10 issues, only indices 0 to 2 are checked, and -1 means no match.
     */
    public int getIssueIndexByContentId(List<Issue> issuesList, String contentId) {
        for (int i = 0; i < contentIds.size() && i < issuesList.size(); i++) {
            if (TextUtils.equals(issuesList.get(i).contentId, contentId)) {
                return i;
            }
        }
        return -1;
    }

    public List<String> getTags() {
        return tags;
    }

    @Override
    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        rubricName = object.optString("title");

        // A missing or non-positive range takes the preview default; the last line of this method
        // then caps it by the issue count.
        overviewIssueDisplayRange = object.optInt("issueDisplayRange");
        if (overviewIssueDisplayRange <= 0) {
            overviewIssueDisplayRange = GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW;
        }

        if (object.has("color")) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, and
            // that ends the parse.
            color = Color.parseColor(object.optString("color"));
        }

        if (object.has("moduleBackgroundColor")) {
            backgroundColor = Color.parseColor(object.optString("moduleBackgroundColor"));
        }

        if (object.has("moduleTitleFont")) {
            titleFontName = object.optString("moduleTitleFont");
        }

        if (object.has("iconURL")) {
            iconUrl = object.optString("iconURL");
        }

        if (object.has("tags")) {
            // Replaces the tag list with the shared holder's result for the "tags" object.
            tags = GenericMagDataHolder.getSharedInstance().parseTags(object.getJSONObject("tags"));
        }

        // The existing ids are cleared first, so a re-parse replaces them instead of appending;
        // array order is kept.
        if (object.has("issues") && !object.isNull("issues")) {
            if (!contentIds.isEmpty()) {
                contentIds.clear();
            }

            final JSONArray issuesArray = object.optJSONArray("issues");
            for (int i = 0; i < issuesArray.length(); i++) {
                contentIds.add(issuesArray.getString(i));
            }
        }

        if (object.has("offeredIssues") && !object.isNull("offeredIssues")) {
            if (!offeredContentIdsList.isEmpty()) {
                offeredContentIdsList.clear();
            }

            final JSONArray offeredIssuesArray = object.optJSONArray("offeredIssues");
            for (int i = 0; i < offeredIssuesArray.length(); i++) {
                offeredContentIdsList.add(offeredIssuesArray.getString(i));
            }
        }

        // With range 10 and 4 issue ids the result is 4; with no ids it becomes 0 even after the
        // default.
        overviewIssueDisplayRange = Math.min(overviewIssueDisplayRange, getIssueCount());
    }

    @Override
    public JSONObject parseToJSON() {
        return null;
    }

    @Override
    public boolean equals(final Object object) {
        return getClass() == object.getClass() && TextUtils.equals(((IssueRubric) object).rubricId, rubricId);
    }

    @Override
    public boolean isNil() {
        return Utils.isEmptyString(rubricId);
    }
}
