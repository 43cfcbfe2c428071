package com.melvarex.viewer.utils;

import android.graphics.Color;
import android.widget.ImageView;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the enrichment file into the data holder's pages:
 * {"pages":[{"page":1,"enrichments":[{"id","name","type","displayType","zone":{x,y,width,height,color},"properties":{...}}]}]}
 * with 1-based page numbers and zones in fractions of the page.
 */
public class EnrichmentJSONParser {

    public static void parseJson(JSONObject json) throws JSONException {
        JSONArray pages = json.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            DocumentPage page = new DocumentPage();
            ReaderDataHolder.getReaderDataHolder().addDocumentPageAtIndex(page, fillPage(page, pages.getJSONObject(i)));
        }
    }

    /**
     * Fills the page with its enrichments and returns its 0-based index.
     */
    public static int fillPage(DocumentPage page, JSONObject pageJson) throws JSONException {
        JSONArray enrichments = pageJson.getJSONArray("enrichments");
        for (int j = 0; j < enrichments.length(); j++)
            page.getEnrichmentList().add(parseEnrichment(enrichments.getJSONObject(j)));
        return pageJson.getInt("page") - 1;
    }

    private static Enrichment parseEnrichment(JSONObject json) throws JSONException {
        Enrichment enrichment = new Enrichment();
        enrichment.id = json.getString("id");
        enrichment.name = json.optString("name", enrichment.id);
        enrichment.enrichmentType = Enrichment.EnrichmentType.valueOf(json.getString("type"));
        enrichment.displayType = Enrichment.DisplayType.valueOf(json.optString("displayType", "PERMANENT"));

        JSONObject zone = json.getJSONObject("zone");
        Enrichment.PlacementZone placementZone = new Enrichment.PlacementZone();
        placementZone.x = (float) zone.getDouble("x");
        placementZone.y = (float) zone.getDouble("y");
        placementZone.width = (float) zone.getDouble("width");
        placementZone.height = (float) zone.getDouble("height");
        placementZone.color = zone.has("color") ? Color.parseColor(zone.getString("color")) : Color.TRANSPARENT;
        enrichment.placementZone = placementZone;

        JSONObject properties = json.optJSONObject("properties");
        if (properties == null) properties = new JSONObject();
        switch (enrichment.enrichmentType) {
            case BUTTON:
                enrichment.specificProperties = parseButton(properties);
                break;
            case SLIDESHOW:
                enrichment.specificProperties = parseSlideshow(properties);
                break;
            case VIDEO:
                VideoProperties video = new VideoProperties();
                video.source = properties.getString("source");
                video.loop = properties.optBoolean("loop");
                enrichment.specificProperties = video;
                break;
            case WEB:
                WebProperties web = new WebProperties();
                web.source = properties.getString("source");
                web.sourceType = WebProperties.SourceType.valueOf(properties.optString("sourceType", "WEB"));
                enrichment.specificProperties = web;
                break;
        }
        return enrichment;
    }

    private static ButtonProperties parseButton(JSONObject json) throws JSONException {
        ButtonProperties button = new ButtonProperties();
        button.buttonType = ButtonProperties.ButtonType.valueOf(json.optString("buttonType", "PUSH"));
        JSONArray actions = json.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject actionJson = actions.getJSONObject(i);
            ButtonProperties.ButtonAction action = new ButtonProperties.ButtonAction();
            action.buttonAction = ButtonProperties.ButtonAction.Action.valueOf(actionJson.getString("action"));
            action.slaveId = actionJson.optString("slaveId", null);
            // 1-based in the file; the reader goes to 0-based pages
            action.destinationPageNumber = actionJson.optInt("page", 1) - 1;
            action.destinationURL = actionJson.optString("url", null);
            button.buttonActionsList.add(action);
        }
        return button;
    }

    private static SlideshowProperties parseSlideshow(JSONObject json) throws JSONException {
        SlideshowProperties slideshow = new SlideshowProperties();
        slideshow.loop = json.optBoolean("loop");
        slideshow.slideMarksShown = json.optBoolean("showMarks");
        slideshow.durationBeforeAutomaticSlide = json.optInt("autoSlideDuration");
        JSONArray children = json.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            JSONObject childJson = children.getJSONObject(i);
            SlideshowProperties.SlideshowChild child = new SlideshowProperties.SlideshowChild();
            child.resource = childJson.getString("resource");
            child.scaleType = ImageView.ScaleType.valueOf(childJson.optString("scaleType", "FIT_CENTER"));
            child.legend = childJson.optString("legend", null);
            slideshow.slideshowChildrenList.add(child);
        }
        return slideshow;
    }
}
