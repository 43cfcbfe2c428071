package com.melvarex.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * An action of the app's own "mozzo://" scheme: its type and its parameters, parsed by UIActionParser
 * and run by UIActionManager.
 */
public class UIAction
{
	/**
	 * SKIP and NONE have no scheme of their own: SKIP maps to "skip", and NONE falls to "none".
	 */
	public enum UIActionType {
		OPEN_AUDIO_PLAYER, OPEN_STORE_SUBSCRIPTION, OPEN_EDITOR_SUBSCRIPTION, OPEN_CORPORATE_SIGN_IN, OPEN_SEARCH_VIEW,
		OPEN_WEB_PAGE_EXTERNALLY, OPEN_WEB_PAGE_INTERNALLY, OPEN_SETTINGS_VIEW, CONTACT_SUPPORT, OPEN_CONSENT_VIEW,
		OPEN_CREDITS_VIEW, OPEN_ISSUE_VIEW, OPEN_WEB_ARTICLE, OPEN_BOOKMARKS_VIEW, OPEN_APPLICATION, RESTORE_PURCHASES,
		SEND_MAIL, RESET_DATA, PURCHASE_ARTICLE, OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION, OPEN_AUDIO_PLAYLIST,
		OPEN_RUBRIC_VIEW, OPEN_CATALOG_VIEW, SKIP, NONE;

		/** The name that stands after "mozzo://"; a type that takes parameters ends with "?". */
		public static String getName(UIActionType type) {
			// The switch is the only mapping from type to scheme text. A new type needs a case
			// here, or it is written as "none".
			switch (type) {
				case OPEN_AUDIO_PLAYER: return "open_audio_player?";
				case OPEN_STORE_SUBSCRIPTION: return "open_store_subscription_view";
				case OPEN_EDITOR_SUBSCRIPTION: return "open_editor_subscription_view";
				case OPEN_CORPORATE_SIGN_IN: return "open_corporate_sign_in_view?";
				case OPEN_SEARCH_VIEW: return "open_search_view";
				case OPEN_WEB_PAGE_EXTERNALLY: return "open_web_page_externally?";
				case OPEN_WEB_PAGE_INTERNALLY: return "open_web_page_internally?";
				case OPEN_SETTINGS_VIEW: return "open_settings_view";
				case CONTACT_SUPPORT: return "contact_support";
				case OPEN_CONSENT_VIEW: return "open_consent_view";
				case OPEN_CREDITS_VIEW: return "open_credits_view";
				case OPEN_ISSUE_VIEW: return "open_issue_view?";
				case OPEN_WEB_ARTICLE: return "open_web_article?";
				case OPEN_BOOKMARKS_VIEW: return "open_bookmarks_view";
				case OPEN_APPLICATION: return "open_application?";
				case RESTORE_PURCHASES: return "restore_purchases";
				case SEND_MAIL: return "send_mail?";
				case RESET_DATA: return "reset_data";
				case PURCHASE_ARTICLE: return "purchase_article?";
				case OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION: return "open_audio_playlist_view?";
				case OPEN_AUDIO_PLAYLIST: return "open_audio_playlist";
				case OPEN_RUBRIC_VIEW: return "open_rubric_view";
				case OPEN_CATALOG_VIEW: return "open_catalog_view";
				case SKIP: return "skip";
				// Reached by NONE and by any type without a case.
				default: return "none";
			}
		}
	}

	private final UIActionType actionType;
	/**
	 * Putting the same key twice keeps only the last value.
	 */
	private final Map<String, String> parameters = new HashMap<>();

	public UIAction(UIActionType actionType) {
		this.actionType = actionType;
	}

	public UIActionType getActionType() {
		return actionType;
	}

	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getParameterValue(String key) {
		// An absent key gives null, so callers must handle parameters the link did not carry.
		return parameters.get(key);
	}
}
