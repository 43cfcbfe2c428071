/*
 * Empties the shared holder's associated-applications list, then refills it with one entry per
 * object found under "apps". A reply without that array leaves the list empty.
 */
package com.melvarex.JSONParsers;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.model.AssociatedApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the older associated-applications service's answer,
 * {"apps": [{"name", "description", "iconURL", "packageName", "storeUrl"}]}, into the holder's list.
 */
public class AssociatedApplicationsJSONParser {

    public static void parseJson(JSONObject data) {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        genericMagDataHolder.associatedApplicationsList.clear();
        JSONArray apps = data.optJSONArray("apps");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.optJSONObject(i);
            // Entries that are not JSON objects are skipped. Missing keys give "" from optString,
            // so no field is ever null.
            if (app == null) continue;
            AssociatedApplication associatedApplication = new AssociatedApplication();
            associatedApplication.label = app.optString("name");
            associatedApplication.description = app.optString("description");
            associatedApplication.iconURL = app.optString("iconURL");
            associatedApplication.packageName = app.optString("packageName");
            associatedApplication.linkInStore = app.optString("storeUrl");
            genericMagDataHolder.associatedApplicationsList.add(associatedApplication);
        }
    }
}
