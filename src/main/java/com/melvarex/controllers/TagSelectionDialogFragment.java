/*
 * Shows a multi-choice dialog of tag names and reports the chosen tag ids to its parent fragment.
 * newInstance stores ids, names and the initial selection in the arguments. onCreateDialog turns
 * them into a checked array, which the item listener keeps current and getCheckedTags reads back
 * as ids. Validate sends the checked ids, clear sends an empty list, and unsent checks survive a
 * recreation through onSaveInstanceState.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick tags among those given (id to name); the choice goes to the parent fragment,
 * a TagSelectionListener.
 */
public class TagSelectionDialogFragment extends DialogFragment {

    public interface TagSelectionListener {
        void onTagsSelected(List<String> selectedTags);
    }

    private static final String ARG_TAG_IDS = "tag_ids";
    private static final String ARG_TAG_NAMES = "tag_names";
    private static final String ARG_SELECTED = "selected_tags";
    private static final String ARG_COLOR = "color";

    private List<String> tagIds;
    private boolean[] checked;

    public static TagSelectionDialogFragment newInstance(Map<String, String> tags, List<String> selectedTags, String hexColor) {
        TagSelectionDialogFragment fragment = new TagSelectionDialogFragment();
        Bundle args = new Bundle();
        // Ids and names go in as two parallel lists, and onCreateDialog pairs them back by index,
        // so name i is shown for id i.
        args.putStringArrayList(ARG_TAG_IDS, new ArrayList<>(tags.keySet()));
        args.putStringArrayList(ARG_TAG_NAMES, new ArrayList<>(tags.values()));
        args.putStringArrayList(ARG_SELECTED, new ArrayList<>(selectedTags));
        args.putString(ARG_COLOR, hexColor);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        List<String> tagNames = args.getStringArrayList(ARG_TAG_NAMES);
        // A saved state wins over the arguments, so after a recreation the boxes show the user's
        // unsent checks, not the initial selection. Example: ids [a, b] with selected [b] give
        // checked [false, true].
        List<String> selected = savedInstanceState != null ? savedInstanceState.getStringArrayList(ARG_SELECTED) : args.getStringArrayList(ARG_SELECTED);
        tagIds = args.getStringArrayList(ARG_TAG_IDS);
        checked = new boolean[tagIds.size()];
        for (int i = 0; i < tagIds.size(); i++) {
            checked[i] = selected.contains(tagIds.get(i));
        }

        // The item listener writes each toggle into checked, the array getCheckedTags reads; each
        // button closes the dialog after sending.
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.filter)
                .setMultiChoiceItems(tagNames.toArray(new String[0]), checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.validate, (d, which) -> sendSelection(getCheckedTags()))
                .setNeutralButton(R.string.clear_filter, (d, which) -> sendSelection(new ArrayList<>()))
                .create();
        String hexColor = args.getString(ARG_COLOR);
        if (!Utils.isEmptyString(hexColor)) {
            // The buttons can be read only once the dialog shows, hence the show listener;
            // hexColor must be a form Color.parseColor accepts, such as "#3F51B5".
            dialog.setOnShowListener(d -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(hexColor));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor(hexColor));
            });
        }
        return dialog;
    }

    /**
     * Collects the ids whose box is checked, in tag order: checked [true, false, true] over [a, b,
     * c] gives [a, c].
     */
    private ArrayList<String> getCheckedTags() {
        ArrayList<String> checkedTags = new ArrayList<>();
        for (int i = 0; i < tagIds.size(); i++) {
            if (checked[i]) {
                checkedTags.add(tagIds.get(i));
            }
        }
        return checkedTags;
    }

    /**
     * The parent fragment must implement TagSelectionListener or the cast throws, and a dialog
     * with no parent fragment makes requireParentFragment throw.
     */
    private void sendSelection(ArrayList<String> selectedTags) {
        ((TagSelectionListener) requireParentFragment()).onTagsSelected(selectedTags);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key as the initial selection, which is the key onCreateDialog reads
        // back.
        outState.putStringArrayList(ARG_SELECTED, getCheckedTags());
    }
}
