/*
 * Shows the two search options as radio groups, preset from the array passed to newInstance, and
 * hands a new two-element array to the callback on OK, while Cancel reports nothing. The value of
 * each option is the index of its checked button in MODE_BUTTONS or SORT_BUTTONS, so the order of
 * those arrays fixes what each number means.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melvarex.cerveaupsycho.R;

/**
 * The search options: options[0] is the mode (0 AND, 1 OR, 2 EQUAL), options[1] the sort (0 pertinence,
 * 1 date). The callback gets the chosen options when the user confirms.
 */
public class SearchOptionsPopup extends DialogFragment {

    public interface SearchOptionsPopupCallback {
        void onSearchOptionsSelected(int[] options);
    }

    private static final String OPTIONS = "options";
    /**
     * Array order is the option value, read when presetting and written back on OK, so reordering
     * changes the meaning of stored options.
     */
    private static final int[] MODE_BUTTONS = {R.id.mode_and_button, R.id.mode_or_button, R.id.mode_equal_button};
    private static final int[] SORT_BUTTONS = {R.id.sort_pertinence_button, R.id.sort_date_button};

    /**
     * A plain field, not an argument, so a re-created dialog has none until it is set again; with
     * none, OK only closes the dialog.
     */
    private SearchOptionsPopupCallback searchOptionsPopupCallback;

    public static SearchOptionsPopup newInstance(int[] options) {
        SearchOptionsPopup popup = new SearchOptionsPopup();
        Bundle arguments = new Bundle();
        arguments.putIntArray(OPTIONS, options);
        popup.setArguments(arguments);
        return popup;
    }

    public void setSearchOptionsPopupCallback(SearchOptionsPopupCallback searchOptionsPopupCallback) {
        this.searchOptionsPopupCallback = searchOptionsPopupCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int[] options = requireArguments().getIntArray(OPTIONS);
        View view = getLayoutInflater().inflate(R.layout.search_options_layout, null);
        RadioGroup modeGroup = view.findViewById(R.id.search_mode_group);
        RadioGroup sortGroup = view.findViewById(R.id.search_sort_group);
        // The mode is clamped to 0..2 so any stored value checks a button: -1 checks AND and 5
        // checks EQUAL.
        modeGroup.check(MODE_BUTTONS[Math.min(Math.max(options[0], 0), 2)]);
        // Sort 0 checks pertinence; any other value, such as 7 or -1, checks date.
        sortGroup.check(SORT_BUTTONS[options[1] == 0 ? 0 : 1]);
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.search_options)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Each option is read back as the index of its group's checked id.
                    int[] selected = {indexOf(MODE_BUTTONS, modeGroup.getCheckedRadioButtonId()),
                            indexOf(SORT_BUTTONS, sortGroup.getCheckedRadioButtonId())};
                    if (searchOptionsPopupCallback != null) searchOptionsPopupCallback.onSearchOptionsSelected(selected);
                })
                .create();
    }

    /**
     * An id not in the array, such as -1 when no button is checked, gives 0.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) if (ids[i] == id) return i;
        return 0;
    }
}
