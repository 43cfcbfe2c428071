/*
 * Shows a grid of associated applications and, on a tap, opens the app or its store page. Once the
 * activity exists, it requests the app list through WebserviceProxy. On success the parser fills
 * genericMagDataHolder.associatedApplicationsList, each entry becomes an adapter added to the
 * view, and the grid is then filled. The click callback indexes that same shared list by position,
 * so grid order must match list order. Network and service errors both end in a toast, and a
 * blocked request does nothing.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.JSONParsers.AssociatedApplicationsJSONParser;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.ApplicationsView;

import org.json.JSONObject;

/**
 * Fragment that manages the view controlling all the business logic for the "Associated Applications" page
 */

public class ApplicationsScreenFragment extends ContentBaseFragment {

	private ApplicationsView applicationsView;
	private GenericMagDataHolder genericMagDataHolder;
	private GoogleAnalyticsManager googleAnalyticsManager;
	private StatisticManager statisticManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		applicationsView=(ApplicationsView) inflater.inflate(R.layout.applications_list_layout, container, false);
		return applicationsView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applicationsView.setApplicationsViewCallback(applicationsViewCallback);

		// The holder is fetched before the webservice call, because the response callback reads
		// associatedApplicationsList from it.
		genericMagDataHolder=GenericMagDataHolder.getSharedInstance();
		/**
		 * Calling the webservice for fetching a JSONObject containing information about all the associated applications
		 */
		getAssociatedApplicationsFromWebservice();

		MenuEntry menuEntry=genericMagDataHolder.getMenuEntryByAction("openAssociatedApps");
		applicationsView.setViewTitle(menuEntry.entryName);

		applicationsView.setShareButtonCallback(shareButtonCallback);

		// statisticManager and googleAnalyticsManager are kept in fields because the click
		// callback reuses them; a click before this point would find them null.
		statisticManager=StatisticManager.getStatisticManagerSingleton();
		statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("associateApplications").xityMessage("accueil_applications").xitiType(StatisticConstants.XitiType.navigation).xityLevel2(5).build());

		googleAnalyticsManager=genericMagDataHolder.getGoogleAnalyticsManager();
		googleAnalyticsManager.sendScreenNameTag("Associate Applications");
	}

	private void getAssociatedApplicationsFromWebservice(){
		// The builder asks for internal-storage saving and routes the result to
		// webserviceProxyCallback.
		WebserviceProxy webserviceProxy=new WebserviceProxy.WebserviceProxyBuilder(getActivity(), "https://apps.example/api/fetchAssociatedApps") 
				.saveToInternalStorage()
				.responseCallback(webserviceProxyCallback)
				.build();
		webserviceProxy.callWebservice();
	}


	private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback=new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(WebserviceProxy.WebserviceResult result) {
			JSONObject jsonObject = result.responseJsonObject;

			/**
			 * calling the function to parse the received JSONObject of associated applications information,
			 * the data is held in the genericMagDataHolder
			 */
			AssociatedApplicationsJSONParser.parseJson(jsonObject);

			// Entries are added in list order, so an adapter's grid position equals its index in
			// associatedApplicationsList, which onAssociatedApplicationClicked relies on.
			for(AssociatedApplication associatedApplication:genericMagDataHolder.associatedApplicationsList)
				applicationsView.addApplicationViewAdapterToList(associatedApplication.label, associatedApplication.description, associatedApplication.iconURL );

			// The grid is filled once, after all adapters are queued.
			applicationsView.fillGridWithApplicationViewAdapters();

		}

		@Override
		public void onNetworkError(WebserviceProxy.WebserviceResult result) {
			// Network errors reuse the service-error path, so both show the same toast.
			onServiceError(result);
		}

		@Override
		public void onRequestBlocked() {
		}

		@Override
		public void onServiceError(WebserviceProxy.WebserviceResult result) {
			// The response can arrive after the fragment is detached; without an activity there is
			// no context for the toast, so it is skipped.
			if(getActivity()!= null)
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failed_to_load_associated_apps), Toast.LENGTH_LONG).show();

		} 

	};

	private ApplicationsView.ApplicationsViewCallback applicationsViewCallback=new ApplicationsView.ApplicationsViewCallback() {

		@Override
		public void onAssociatedApplicationClicked(int applicationPosition) {

			AssociatedApplication associatedApplication= genericMagDataHolder.associatedApplicationsList.get(applicationPosition);
			/**
			 * Launching the application using it's packageName if it is already installed, else launching its url in play store  to download the application
			 */
			Intent associatedApplicationIntent=getActivity().getPackageManager().getLaunchIntentForPackage(associatedApplication.packageName);

			// The event is sent before the branch, so it fires for both the launch and the
			// download case.
			googleAnalyticsManager.sendEvent("Navigation", "Associate Applications", associatedApplication.description);
			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launcher activity, which selects the store branch.
			if(associatedApplicationIntent!=null){
				associatedApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("associateApplication").xityMessage("application::appName::ouverture_application").bundleId(associatedApplication.packageName).appName(associatedApplication.description).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(5).build());
			}
			else{
				// linkInStore is parsed into a view intent that any app claiming that URI can
				// handle.
				associatedApplicationIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(associatedApplication.linkInStore));
				associatedApplicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("downloadApplication").xityMessage("application::appName::lancement_application").bundleId(associatedApplication.packageName).appName(associatedApplication.description).xitiType(StatisticConstants.XitiType.navigation).xityLevel2(5).build());
			}

			// Both branches leave a non-null intent here; startActivity throws
			// ActivityNotFoundException if nothing can resolve it.
			startActivity(associatedApplicationIntent);

		}
	};

}
