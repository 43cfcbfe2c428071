package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that reads itself from, and writes itself to, JSON.
 */
public interface JSONParcelable {

    void fillObjectFromJSON(JSONObject object) throws JSONException;

    JSONObject parseToJSON() throws JSONException;
}
