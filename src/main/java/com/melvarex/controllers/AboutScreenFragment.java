/*
 * Shows the credits screen: it inflates the about layout into an AboutView and, once the activity
 * exists, wires the inherited share callback and titles the view from the menu entry whose action
 * is openCredits. It then may hide the developer identity, sends one navigation tag and one
 * screen-name tag, and loads HTML text into the view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.AboutView;

/**
 * Fragment that displays the View presenting credits to the developers
 */

public class AboutScreenFragment extends ContentBaseFragment{

	private AboutView aboutView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is cast to AboutView, so the layout's root element must be that view
		// type; the reference is kept for onActivityCreated.
		aboutView=(AboutView) inflater.inflate(R.layout.about_screen_layout, container, false);
		return aboutView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		aboutView.setShareButtonCallback(shareButtonCallback);
		// A menu entry with the action openCredits must exist, since its entryName is read
		// directly.
		MenuEntry menuEntry=GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("openCredits");
		aboutView.setViewTitle(menuEntry.entryName);

		// Developer identity stays visible only when IS_SIGNATURE_VISIBLE is true.
		if(!AppParameters.IS_SIGNATURE_VISIBLE)
			aboutView.hideDeveloperIdentityInformation();

		StatisticManager.getStatisticManagerSingleton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("credits").xityMessage("accueil_apropos").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(7).build());

		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Credits");

		// The HTML description is loaded only when it is neither null nor empty; otherwise the web
		// view is left untouched.
		if(!TextUtils.isEmpty(AppParameters.ABOUT_VIEW_DESCRIPTION))
			aboutView.fillWebViewWithHTML(AppParameters.ABOUT_VIEW_DESCRIPTION);

	}

}
