/*
 * Converts an action URL string into a UIAction. The action prefix is removed, the rest is tested
 * against each action type's name in a fixed order, and the first type whose name occurs anywhere
 * in it is returned. Types that carry data go through addActionParameters, which splits the text
 * on || and maps known key= segments onto action parameters; types built directly with new
 * UIAction get no parameters even if the URL has some. Text that matches no name yields a NONE
 * action.
 */
package com.melvarex.actions;

import com.melvarex.actions.UIAction.UIActionType;
import com.melvarex.model.GenericConst;

public class UIActionParser
{
	/**
	 * actionUrl must be non-null. Because contains() matches substrings and the first hit returns,
	 * a type whose name contains another type's name must be tested before that type; reordering
	 * these checks can change which type a URL parses to.
	 */
	public static UIAction parseUIAction(String actionUrl) {
		// replace removes every occurrence of the prefix, not only a leading one.
		String urlWithoutProtocolIdentifier = actionUrl.replace(GenericConst.ACTION_PREFIX, "");
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_STORE_SUBSCRIPTION))) {
			return new UIAction(UIActionType.OPEN_STORE_SUBSCRIPTION);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_EDITOR_SUBSCRIPTION))) {
			return new UIAction(UIActionType.OPEN_EDITOR_SUBSCRIPTION);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_CORPORATE_SIGN_IN))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_CORPORATE_SIGN_IN);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_SEARCH_VIEW))) {
			return new UIAction(UIActionType.OPEN_SEARCH_VIEW);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_WEB_PAGE_EXTERNALLY))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_WEB_PAGE_INTERNALLY))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_WEB_PAGE_INTERNALLY);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_SETTINGS_VIEW))) {
			return new UIAction(UIActionType.OPEN_SETTINGS_VIEW);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.CONTACT_SUPPORT))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.CONTACT_SUPPORT);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_CONSENT_VIEW))) {
			return new UIAction(UIActionType.OPEN_CONSENT_VIEW);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_CREDITS_VIEW))) {
			return new UIAction(UIActionType.OPEN_CREDITS_VIEW);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_ISSUE_VIEW))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_ISSUE_VIEW);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_WEB_ARTICLE))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_WEB_ARTICLE);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_BOOKMARKS_VIEW))) {
			return new UIAction(UIActionType.OPEN_BOOKMARKS_VIEW);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_APPLICATION))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_APPLICATION);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.RESTORE_PURCHASES))) {
			return new UIAction(UIActionType.RESTORE_PURCHASES);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.SEND_MAIL))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.SEND_MAIL);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.RESET_DATA))) {
			return new UIAction(UIActionType.RESET_DATA);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.PURCHASE_ARTICLE))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.PURCHASE_ARTICLE);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_AUDIO_PLAYER))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_AUDIO_PLAYER);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION))) {
			return generateActionWithParams(urlWithoutProtocolIdentifier, UIActionType.OPEN_AUDIO_PLAYLIST_FROM_NOTIFICATION);
		}
		if (urlWithoutProtocolIdentifier.contains(UIActionType.getName(UIActionType.SKIP))) {
			return new UIAction(UIActionType.SKIP);
		}
		// NONE has no case in performUIAction, so such an action falls to its default branch and
		// does nothing.
		return new UIAction(UIActionType.NONE);
	}

	private static UIAction generateActionWithParams(String urlWithoutProtocolIdentifier, UIActionType type) {
		UIAction action = new UIAction(type);
		addActionParameters(urlWithoutProtocolIdentifier, type, action);
		return action;
	}

	private static void addActionParameters(String urlWithoutProtocolIdentifier, UIActionType type, UIAction action) {
		String actionParameters = urlWithoutProtocolIdentifier.replace(UIActionType.getName(type), "");
		String[] actionParametersArray = actionParameters.split("\\|\\|");
		for (String parameter : actionParametersArray) {
			if (parameter.startsWith("identifier=")) {
				// replaceFirst strips only the leading key, so the value itself may contain
				// further = signs.
				String actionIdentifier = parameter.replaceFirst("identifier=", "");
				action.addParameter(GenericConst.ACTION_PARAM_IDENTIFIER, actionIdentifier);
			} else if (parameter.startsWith("url=")) {
				String actionUrl = parameter.replaceFirst("url=", "");
				action.addParameter(GenericConst.ACTION_PARAM_URL, actionUrl);
			} else if (parameter.startsWith("token=")) {
				String tokenIdentifier = parameter.replaceFirst("token=", "");
				action.addParameter("token", tokenIdentifier);
			} else if (parameter.startsWith("storeUrl=")) {
				String storeUrl = parameter.replaceFirst("storeUrl=", "");
				action.addParameter(GenericConst.ACTION_PARAM_STORE_URL, storeUrl);
			} else if (parameter.startsWith("contentId=")) {
				String contentId = parameter.replaceFirst("contentId=", "");
				action.addParameter("contentId", contentId);
			} else if (parameter.startsWith("rubricId=")) {
				String rubricId = parameter.replaceFirst("rubricId=", "");
				action.addParameter("rubricId", rubricId);
			} else if (parameter.startsWith("productId=")) {
				String productId = parameter.replaceFirst("productId=", "");
				action.addParameter("productId", productId);
			} else if (parameter.startsWith("articleId=")) {
				String articleId = parameter.replaceFirst("articleId=", "");
				action.addParameter("articleId", articleId);
			} else if (parameter.startsWith("feedUrl=")) {
				String feedUrl = parameter.replaceFirst("feedUrl=", "");
				action.addParameter("feedUrl", feedUrl);
			} else if (parameter.startsWith("articleUrl=")) {
				String articleUrl = parameter.replaceFirst("articleUrl=", "");
				action.addParameter("articleUrl", articleUrl);
			} else if (parameter.startsWith("title=")) {
				// The title is stored twice: under title, which playAudio and openCatalogView
				// read, and under the fullscreen title key, which openCreditsView and
				// openWebPageInWebView read.
				String title = parameter.replaceFirst("title=", "");
				action.addParameter("title", title);
				action.addParameter(GenericConst.FULLSCREEN_FRAGMENT_TITLE, title);
			} else if (parameter.startsWith("to=")) {
				String toEmail = parameter.replaceFirst("to=", "");
				action.addParameter("to", toEmail);
			}
		}
	}
}
