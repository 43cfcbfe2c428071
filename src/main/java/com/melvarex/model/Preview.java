/*
 * Records how long one issue may be previewed and how much of that time has been used, and saves
 * and restores itself as JSON through JSONParcelable. Its identity rests on contentId alone, so a
 * set holds at most one preview per issue.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timed preview of one issue: its allowed duration and the seconds already read.
 */
public class Preview implements JSONParcelable {

    public String contentId;
    public int initialPreviewDuration;
    public long spentPreviewDuration;

    public Preview() {
    }

    public Preview(String contentId, int initialPreviewDuration) {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    @Override
    public void fillObjectFromJSON(JSONObject object) throws JSONException {
        // contentId is required: getString throws JSONException when it is missing. The two
        // durations fall back to 0 when absent.
        contentId = object.getString("contentId");
        initialPreviewDuration = object.optInt("initialPreviewDuration");
        spentPreviewDuration = object.optLong("spentPreviewDuration");
    }

    @Override
    public JSONObject parseToJSON() throws JSONException {
        return new JSONObject().put("contentId", contentId)
                .put("initialPreviewDuration", initialPreviewDuration)
                .put("spentPreviewDuration", spentPreviewDuration);
    }

    /**
     * One preview per issue: previews are equal when their content ids are.
     */
    @Override
    public boolean equals(Object object) {
        // TextUtils.equals treats two null ids as equal, so two previews without an id are equal,
        // whatever their durations.
        return object instanceof Preview && TextUtils.equals(contentId, ((Preview) object).contentId);
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: only contentId is hashed, and a null id hashes to 0.
        return contentId == null ? 0 : contentId.hashCode();
    }
}
