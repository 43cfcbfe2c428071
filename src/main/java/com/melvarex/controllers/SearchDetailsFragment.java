/*
 * Builds a dialog listing the pages where a search found an issue's keywords, all taken from the
 * arguments given to newInstance. onCreateDialog looks the issue up in the shared data holder by
 * content id, turns each page number into a label, and on a tap opens that issue in the reader at
 * the chosen page and closes the dialog.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of one issue that the search found (1-based); a page opens the reader there, with the
 * keywords and the pages found for the reader's own search navigation.
 */
public class SearchDetailsFragment extends DialogFragment {

    /**
     * Argument keys; the pages list holds 1-based page numbers in the order they are listed.
     */
    private static final String CONTENT_ID = "contentId";
    private static final String FORMATTED_KEYWORDS = "formattedKeywords";
    private static final String FILTERED_KEYWORDS = "filteredKeywords";
    private static final String PAGES = "pages";

    public static SearchDetailsFragment newInstance(String contentId, String formattedKeywords, ArrayList<String> filteredKeywords, ArrayList<Integer> pages) {
        SearchDetailsFragment fragment = new SearchDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(CONTENT_ID, contentId);
        arguments.putString(FORMATTED_KEYWORDS, formattedKeywords);
        arguments.putStringArrayList(FILTERED_KEYWORDS, filteredKeywords);
        arguments.putIntegerArrayList(PAGES, pages);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(arguments.getString(CONTENT_ID));
        ArrayList<Integer> pages = arguments.getIntegerArrayList(PAGES);
        List<String> pageLabels = new ArrayList<>();
        // Labels follow the order of pages, so a list position indexes pages directly.
        for (int page : pages) pageLabels.add(getString(R.string.page_label, page));

        ListView listView = new ListView(requireContext());
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, pageLabels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle readerParams = new Bundle();
            // The reader takes a 0-based start page: a tap on the label for page 12 opens index
            // 11.
            readerParams.putInt("START_PAGE", pages.get(position) - 1);
            readerParams.putStringArrayList("PAGED_SEARCH_KEYWORDS", arguments.getStringArrayList(FILTERED_KEYWORDS));
            // The full page list goes with the chosen page so the reader can move between the
            // other matches.
            readerParams.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", pages);
            new ReadIssueAction(requireContext()).execute(issue, readerParams);
            // The dialog closes after the reader has been started.
            dismiss();
        });
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(issue.issueName)
                .setMessage(getResources().getQuantityString(R.plurals.pages_found_for_keywords, pages.size(), pages.size(),
                        arguments.getString(FORMATTED_KEYWORDS)))
                .setView(listView)
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
