package com.melvarex.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.BackButtonCallback;
import com.melvarex.views.ShareButtonCallback;

/**
 * Base class for the fragments of the fixed pages
 */

public class ContentBaseFragment extends Fragment implements BackButtonCallback{


	/**
	 * boolean value that keeps account of Toast was shown to inform the user about what to do after pressing the back button
	 */
	private boolean isToastShown=false;
	
	private Handler handler;
	
	private Toast toast;
	
	/**
	 * Returning true consumes the back press. The first press shows a toast and is consumed; a
	 * second press within 2000 ms returns false so the caller can carry on.
	 */
	@Override
	public boolean onBackButtonPressedEventHandled() {

		boolean backPressEventIsHandled=false;

		/**
		 * Displaying the toast message that appears after pressing the back button for the first time
		 */
		if(null==toast || !isToastShown){
			final String message = getResources().getString(R.string.back_toast_message);
			toast=Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);

			toast.show();
			isToastShown=true;
			
			// Created on first use and then reused, so every reset runnable goes to the same
			// handler on the looper of the calling thread.
			if(handler==null)
				handler=new Handler();
			/**
			 *	In the inner runnable the boolean value is returned to initial false
			 */
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// After 2000 ms the next back press again counts as a first press.
					isToastShown=false;

				}
			} , 2000L);

			backPressEventIsHandled= true;

		}

		return backPressEventIsHandled;

	}
	
	/**
	 * Callback passed to the view that needs to handle share event
	 */
	ShareButtonCallback shareButtonCallback=new ShareButtonCallback() {

		@Override
		public void onShareButtonPressed() {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.subject_share), getString(R.string.app_name)));
			// text_share is formatted with the app name first and SHARE_APP_URL second, in that
			// argument order.
			sharingIntent.putExtra(Intent.EXTRA_TEXT,String.format(getString(R.string.text_share),getString(R.string.app_name), AppParameters.SHARE_APP_URL));

			StatisticManager.getStatisticManagerSingleton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("shareApplication").xityMessage("partage").xitiType(StatisticConstants.XitiType.action).xityLevel2(2).build());
			
			GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendSocialNetworkTag("Share");
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.select_app_to_share)));
		}
	};
}
