/*
 * Supplies a view pager with one fragment page per associated application, each page showing the
 * application's label, description and icon and reporting taps to a shared click listener. The
 * owner sets the list and the listener on the adapter. getItem copies both into a new page
 * fragment, and instantiateItem writes them again onto the fragment the pager hands back, whether
 * new or restored. Each page inflates its item view, then fills it from its application on a later
 * main-thread message and attaches a tap handler that passes the application back through the
 * listener interface.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.views.overview.AssociatedApplicationsItemView;

import java.util.List;

public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must be set before the pager first asks for the count, since getCount, getItem and
     * instantiateItem all read it without a null check.
     */
    private List<AssociatedApplication> associatedApplicationsList;
    private AssociatedApplicationClickListener associatedApplicationClickListener;

    public ApplicationsPagerAdapter(@NonNull FragmentManager fragmentManager) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the page on screen reach the resumed
        // state; the other pages stay at most started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Only stores the reference, so the pager sees a new or changed list once notifyDataSetChanged
     * is called on this adapter.
     */
    public void setAssociatedApplicationsList(List<AssociatedApplication> associatedApplicationsList) {
        this.associatedApplicationsList = associatedApplicationsList;
    }

    public void setAssociatedApplicationClickListener(AssociatedApplicationClickListener associatedApplicationClickListener) {
        this.associatedApplicationClickListener = associatedApplicationClickListener;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Each fragment gets the listener held at the moment it is created. A listener set later
        // reaches only pages instantiated after that.
        return AssociatedApplicationFragment.newInstance(associatedApplicationsList.get(position), associatedApplicationClickListener);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A page the pager restored after a recreation was built by its no-argument constructor,
        // so it gets its application and listener here, as a page from getItem does.
        AssociatedApplicationFragment associatedApplicationFragment = (AssociatedApplicationFragment) super.instantiateItem(container, position);
        associatedApplicationFragment.associatedApplication = associatedApplicationsList.get(position);
        associatedApplicationFragment.associatedApplicationClickListener = associatedApplicationClickListener;
        return associatedApplicationFragment;
    }

    @Override
    public int getCount() {
        return associatedApplicationsList.size();
    }

    /**
     * One page of the pager. Its data comes only from fields the adapter assigns, not from saved
     * state, so it holds nothing until newInstance or instantiateItem fills them.
     */
    public static class AssociatedApplicationFragment extends Fragment {

        private AssociatedApplicationsItemView associatedApplicationsItemView;
        private AssociatedApplication associatedApplication;
        private AssociatedApplicationClickListener associatedApplicationClickListener;

        /**
         * Fields are set directly instead of through an arguments Bundle, so the application and
         * listener live only in this instance; instantiateItem sets them again on a restored page.
         */
        public static AssociatedApplicationFragment newInstance(AssociatedApplication associatedApplication, AssociatedApplicationClickListener associatedApplicationClickListener) {
            AssociatedApplicationFragment associatedApplicationFragment = new AssociatedApplicationFragment();
            associatedApplicationFragment.associatedApplication = associatedApplication;
            associatedApplicationFragment.associatedApplicationClickListener = associatedApplicationClickListener;
            return associatedApplicationFragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // attachToRoot is false because the fragment machinery adds the returned view to the
            // container itself.
            associatedApplicationsItemView = (AssociatedApplicationsItemView) inflater.inflate(R.layout.overview_associated_applications_item, container, false);
            return associatedApplicationsItemView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // The fill runs on a later main-thread message rather than during view creation, so
            // the item view stays empty until then, and the fields are read at that later moment.
            requireView().post(() -> {
                AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter = new AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter();
                associatedApplicationsItemViewAdapter.title = associatedApplication.label;
                associatedApplicationsItemViewAdapter.description = associatedApplication.description;
                associatedApplicationsItemViewAdapter.iconURL = associatedApplication.iconURL;
                // The spoken description is the access_application_description string with the
                // label as its first argument and the description as its second.
                associatedApplicationsItemViewAdapter.accessibilityDescription = view.getContext().getString(R.string.access_application_description, associatedApplication.label, associatedApplication.description);

                associatedApplicationsItemView.fillViewWithData(associatedApplicationsItemViewAdapter);
                associatedApplicationsItemView.setOnClickListener(onClickListener);
            });
        }

        /**
         * Reads both fields when tapped, not when built, so values that instantiateItem reassigns
         * take effect; a tap requires the listener to be non-null by then.
         */
        private final View.OnClickListener onClickListener = view -> associatedApplicationClickListener.onAssociatedApplicationClicked(associatedApplication);
    }

    /**
     * Callback through which pages report which application was tapped.
     */
    public interface AssociatedApplicationClickListener {
        void onAssociatedApplicationClicked(AssociatedApplication associatedApplication);
    }
}
