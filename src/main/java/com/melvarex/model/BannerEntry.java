/*
 * Describes a banner overview entry: an auto-scroll period plus an ordered list of images. Each
 * image carries background and foreground URLs and a tap action parsed from a string. Images are
 * filled from JSON one at a time and appended through addBannerImageEntry.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BannerEntry extends OverviewEntry {
	
	public int autoScrollPeriodInSeconds;
	/**
	 * The list is final and grows in insertion order. The getter returns this same list, so
	 * changes a caller makes show up in the entry.
	 */
	private final List<BannerImage> bannerImageList = new ArrayList<BannerImage>();
	
	public void addBannerImageEntry(BannerImage bannerImage) {
		bannerImageList.add(bannerImage);
	}
	
	public List<BannerImage> getBannerImageList() {
		return bannerImageList;
	}
	
	public static class BannerImage implements JSONParcelable {
		
		private String backgroundImageUrl;
		private String foregroundImageUrl;
		private UIAction action;
		private String actionUrl;
		
		@Override
		public void fillObjectFromJSON(JSONObject jsonObject) {
			// optString yields an empty string for absent keys, so a missing URL becomes "".
			backgroundImageUrl = jsonObject.optString("backgroundImageUrl");
			foregroundImageUrl = jsonObject.optString("foregroundImageUrl");
			// Keeps the raw action string alongside the UIAction parsed from it, so both forms
			// stay available.
			actionUrl = jsonObject.optString("action");
			action = UIActionParser.parseUIAction(actionUrl);
		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject jsonObject = new JSONObject();
			return jsonObject;
		}
		
		public String getBackgroundImageUrl() {
			return backgroundImageUrl;
		}
		
		public String getForegroundImageUrl() {
			return foregroundImageUrl;
		}
		
		public UIAction getAction() {
			return action;
		}
		
		public String getActionUrl() {
			return actionUrl;
		}
	}

}
