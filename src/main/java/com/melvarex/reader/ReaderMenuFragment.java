/*
 * Full-screen dialog menu shown over the reader. newInstance stores which entries are enabled in
 * the fragment arguments, and onViewCreated reads them back to fill ReaderMenuView. It also looks
 * up the activity, parent layout and view controller, then attaches the callback. Each button
 * click is routed by that callback to another dialog, the search view, the activity or the view
 * controller. Confirming the options applies only the settings that changed, saves all three to
 * the default shared preferences and calls the events manager. The slide animation is removed
 * while paused and restored 500 ms after resume.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

public class ReaderMenuFragment extends AppCompatDialogFragment {

    /**
     * Argument keys used by newInstance to write the flags and by onViewCreated to read them back.
     */
    private static final String SEARCH_ENABLED = "search_enabled";
    private static final String HAS_INDEXES = "has_indexes";
    private static final String HAS_TABLE_OF_CONTENTS = "has_table_of_contents";
    private static final String HAS_REFLOW = "has_reflow";

    /**
     * Preference keys for the three reader options, written in onReaderOptionsConfirmed.
     */
    static final String NIGHT_MODE_PREF_NAME = "night_mode_activated";
    static final String TWIN_VIEW_PREF_NAME = "twin_view_activated";
    static final String SINGLE_PAGE_PREF_NAME = "single_page_activated";

    private ReaderMenuView readerMenuView;
    private ReaderParentLayout readerParentLayout;
    private ReaderEventsManager readerEventsManager;
    private ReaderDataHolder readerDataHolder;
    private ReaderViewController readerViewController;
    private SharedPreferences.Editor preferencesEditor;
    private ReaderActivity readerActivity;

    /**
     * Copied from the arguments in onViewCreated; it decides whether search opens the indexed list
     * or the inline search view.
     */
    private boolean documentHasIndexes;

    /**
     * The callback uses readerActivity, readerParentLayout, readerViewController and
     * preferencesEditor, which are all assigned in onViewCreated before the callback is attached
     * to the view, so no click can reach it earlier.
     */
    private final ReaderMenuView.ReaderMenuViewCallback readerMenuViewCallback = new ReaderMenuView.ReaderMenuViewCallback() {
        @Override
        public void onHomeButtonClicked() {
            readerActivity.finishActivity();
        }

        @Override
        public void onSearchButtonClicked() {
            // A document with indexes gets the search-list dialog; otherwise the parent layout
            // opens its own search view with animation.
            if (documentHasIndexes) {
                ReaderSearchListFragment.newInstance()
                        .show(getParentFragmentManager(), "reader_search_list_fragment");
            } else {
                readerParentLayout.openReaderSearchViewAnimated(true);
            }
            // dismissAllowingStateLoss closes the menu even after the activity state was saved,
            // where dismiss would throw.
            dismissAllowingStateLoss();
        }

        // Unlike the other navigation buttons, this one does not dismiss the menu itself.
        @Override
        public void onArticlesButtonClicked() {
            ((ReaderActivity)getActivity()).readerParentLayoutCallback.onOpenReflowButtonClicked();
        }

        @Override
        public void onBookmarksButtonClicked() {
            ReaderBookmarksFragment.newInstance()
                    .show(getParentFragmentManager(), "reader_bookmarks_fragment");
            dismissAllowingStateLoss();
        }

        @Override
        public void onTableOfContentsButtonClicked() {
            ReaderTableOfContentsFragment.newInstance()
                    .show(getParentFragmentManager(), "reader_table_of_contents_fragment");
            dismissAllowingStateLoss();
        }

        @Override
        public void onRailwayButtonClicked() {
            RailwayFragment.newInstance()
                    .show(getParentFragmentManager(), "reader_railway_fragment");
            dismissAllowingStateLoss();
        }

        @Override
        public void onToggleOptionsButtonClicked() {
            readerMenuView.displayReaderOptionsDialog(readerViewController.isNightModeActivated(), readerViewController.isTwinViewEnabled(), isSinglePageModeAvailable(), readerViewController.isSinglePageInLandscapeActivated());
        }

        // Single-page mode counts as available only when the controller allows it and the device
        // is currently in landscape; in portrait this is always false.
        private boolean isSinglePageModeAvailable() {
            return readerViewController.isSinglePageModeAvailable() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public void onReaderOptionsConfirmed(ReaderMenuView.ReaderOptions readerOptions) {
            // Each setting is applied only when it differs from the controller's current state, so
            // turning on night mode while it is already on does nothing.
            if (readerOptions.isNightModeActivated != readerViewController.isNightModeActivated()) {
                readerViewController.setNightModeActivated(readerOptions.isNightModeActivated, true);
            }
            if (readerOptions.isTwinViewActivated != readerViewController.isTwinViewEnabled()) {
                // Twin view must be switched on both the controller and the parent layout so the
                // two stay in step.
                readerViewController.setTwinViewEnabled(readerOptions.isTwinViewActivated);
                readerParentLayout.setTwinViewEnabled(readerOptions.isTwinViewActivated);
            }
            if (isSinglePageModeAvailable() && readerOptions.isSinglePageActivated != readerViewController.isSinglePageInLandscapeActivated()) {
                readerViewController.toggleSinglePageMode(true, readerOptions.isSinglePageActivated);
                // After single-page mode is toggled, the data holder's previous-page stack is
                // cleared.
                readerDataHolder.clearPreviousPageStack();
            }

            // All three values are written even when unchanged; the single-page value is stored
            // even when the mode was unavailable and not applied. apply() writes to disk
            // asynchronously.
            preferencesEditor.putBoolean(NIGHT_MODE_PREF_NAME, readerOptions.isNightModeActivated)
                    .putBoolean(TWIN_VIEW_PREF_NAME, readerOptions.isTwinViewActivated)
                    .putBoolean(SINGLE_PAGE_PREF_NAME, readerOptions.isSinglePageActivated)
                    .apply();

            readerEventsManager.tagReaderOptions(readerOptions.isNightModeActivated, readerOptions.isTwinViewActivated, readerOptions.isSinglePageActivated);

            dismissAllowingStateLoss();
        }

        @Override
        public void onCloseMenuButtonClicked() {
            dismissAllowingStateLoss();
        }
    };

    /**
     * The options are copied into the arguments Bundle, which Android restores when it re-creates
     * the fragment; that keeps the flags available in onViewCreated.
     */
    public static ReaderMenuFragment newInstance(ReaderMenuOptions readerMenuOptions) {
        ReaderMenuFragment readerMenuFragment = new ReaderMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SEARCH_ENABLED, readerMenuOptions.isSearchEnabled);
        bundle.putBoolean(HAS_INDEXES, readerMenuOptions.documentHasIndexes);
        bundle.putBoolean(HAS_TABLE_OF_CONTENTS, readerMenuOptions.hasTableOfContents);
        bundle.putBoolean(HAS_REFLOW, readerMenuOptions.hasReflow);

        readerMenuFragment.setArguments(bundle);

        return readerMenuFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before onCreateDialog builds the dialog, so it is called here rather
        // than later.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        // Both are shared instances, so the menu works on the same state as the rest of the
        // reader.
        readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_menu_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sets the window's alpha to 0.9, leaving it slightly see-through.
        requireDialog().getWindow().getAttributes().alpha = 0.9f;

        readerActivity = (ReaderActivity) requireActivity();
        readerParentLayout = readerActivity.getReaderParentLayout();
        // The cast assumes the fragment in reader_fragment_layout is a ReaderViewController.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        final Bundle arguments = requireArguments();

        // Missing flags default to false, which disables the matching entries.
        final boolean searchEnabled = arguments.getBoolean(SEARCH_ENABLED, false);
        documentHasIndexes = arguments.getBoolean(HAS_INDEXES, false);
        final boolean hasTableOfContents = arguments.getBoolean(HAS_TABLE_OF_CONTENTS, false);
        final boolean hasReflow = arguments.getBoolean(HAS_REFLOW, false);

        preferencesEditor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();

        // The cast requires the root of reader_menu_layout to be a ReaderMenuView.
        readerMenuView = (ReaderMenuView) view;
        ReaderMenuView.ReaderMenuViewAdapter readerMenuViewAdapter = new ReaderMenuView.ReaderMenuViewAdapter();
        readerMenuViewAdapter.isSearchEnabled = searchEnabled;
        readerMenuViewAdapter.isTableOfContentsEnabled = hasTableOfContents;
        readerMenuViewAdapter.isReflowEnabled = hasReflow;
        readerMenuView.fillViewWithData(readerMenuViewAdapter);
        readerMenuView.setMenuViewCallback(readerMenuViewCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The slide animation is set on the window attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Replaces the slide animation set in onCreateDialog; onResume puts it back.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // postDelayed needs a view, so nothing is scheduled when none exists.
        if (getView() == null) {
            return;
        }

        // Restore the slide animation only after a delay, so it does not play when the dialog resumes.
        requireView().postDelayed(() -> {
            // The dialog can be gone by the time the 500 ms elapse, for example after a dismiss,
            // so it is checked before use.
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }

    /**
     * Caller-filled flags passed to newInstance; any field left unset stays false.
     */
    public static class ReaderMenuOptions {
        public boolean isSearchEnabled;
        public boolean documentHasIndexes;
        public boolean hasTableOfContents;
        public boolean hasReflow;
    }
}
