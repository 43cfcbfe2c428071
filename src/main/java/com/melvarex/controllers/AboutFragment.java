/*
 * Fills the About screen from AppParameters: logo, optional description, and either the signature
 * icon or no "developed by" line. It records an "A_PROPOS" screen view in onResume, except right
 * after a rotation. onSaveInstanceState saves the orientation, and onViewStateRestored compares it
 * with the current one to set the rotated flag. The fragment lifecycle runs onViewStateRestored
 * before onResume, so the flag is set before it is read.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.views.plus.AboutView;

public class AboutFragment extends Fragment {

    private AboutView aboutView;
    /**
     * This is true only between a state restore that saw the orientation change and the next
     * onResume.
     */
    private boolean rotated = false;
    // ------------------------------------------------------------------------------
    // Fragment lifecycle
    // ------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_layout, container, false);
        aboutView = view.findViewById(R.id.about_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);
        // An empty description leaves the view's own text in place.
        if (!Utils.isEmptyString(AppParameters.ABOUT_VIEW_DESCRIPTION))
            aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);
        if(AppParameters.IS_SIGNATURE_VISIBLE) {
            aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
        }
        else{
            aboutView.hideDevelopedByTextView();
        }
    }
    // ------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // With no rotation, for example a first launch or a return from another screen, the screen
        // is logged.
        if (!rotated)
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("A_PROPOS", null, null);
        // Clearing the flag means the next resume without a restore is logged again.
        rotated = false;
    }
    // ------------------------------------------------------------------------------
    // Life cycle
    // ------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving state of rotation
        super.onSaveInstanceState(outState);
        // This is a Configuration.ORIENTATION_* value, for example 1 for portrait and 2 for
        // landscape.
        outState.putInt("ORIENTATION",getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Saved 1 (portrait) and now 2 (landscape) gives rotated = true; a bundle without the key
        // returns 0, which also differs from any real orientation.
        if(savedInstanceState != null
                && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation )
            rotated = true;
        else
            rotated = false;
    }
}
