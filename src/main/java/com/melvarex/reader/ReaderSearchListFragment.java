/*
 * Gets the activity's ReaderSearchViewController, runs a search when the keyboard's search action
 * fires, and fills the list with one row per page found. pageNumbers mirrors the adapter rows, so
 * a tapped position maps to its page. That page goes to goToPageNumber, then the panel closes.
 * Each search logs the keyword and replaces the previous results.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.cerveaupsycho.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search of an issue that has indexes, as a list: the pages holding the keyword; a page opens it.
 */
public class ReaderSearchListFragment extends ReaderPanelFragment {

    private final List<Integer> pageNumbers = new ArrayList<>();

    public static ReaderSearchListFragment newInstance() {
        return new ReaderSearchListFragment();
    }

    public ReaderSearchListFragment() {
        super(R.layout.reader_search_list_layout);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a ReaderActivity, or the cast throws.
        ReaderSearchViewController readerSearchViewController = ((ReaderActivity) requireActivity()).getReaderSearchViewController();
        ArrayAdapter<String> resultsAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView resultsListView = view.findViewById(R.id.search_results_list_view);
        resultsListView.setAdapter(resultsAdapter);
        resultsListView.setOnItemClickListener((parent, itemView, position, id) -> {
            readerSearchViewController.goToPageNumber(pageNumbers.get(position));
            dismissAllowingStateLoss();
        });
        EditText keywordEditText = view.findViewById(R.id.search_keyword_edit_text);
        keywordEditText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> {
            // Other editor actions return false so the field keeps its default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // The keyword is trimmed before it is logged and searched, so surrounding spaces are
            // ignored.
            String keyword = textView.getText().toString().trim();
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(keyword);
            readerSearchViewController.searchPagesForKeyword(keyword, foundPageNumbers -> {
                // Page numbers and rows are replaced together to keep positions aligned. Found
                // numbers are shown as given, with no +1 as in the bookmarks panel.
                pageNumbers.clear();
                pageNumbers.addAll(foundPageNumbers);
                resultsAdapter.clear();
                for (int pageNumber : foundPageNumbers) {
                    resultsAdapter.add(getString(R.string.page_number, pageNumber));
                }
            });
            return true;
        });
        view.findViewById(R.id.search_close_button).setOnClickListener(closeButton -> dismissAllowingStateLoss());
    }
}
