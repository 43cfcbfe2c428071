/*
 * Shows a progress state, asks the shared table-of-contents helper to load the issue named by the
 * content id, and fills the view from the helper's theme list once the callback delivers data. The
 * layout's root must be an IssueTableContentsView, since onViewCreated casts the inflated view to
 * it. Rows are flattened into one list: a header adapter per theme followed by one adapter per
 * article.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.GenericConst;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueTableContentsItemView.IssueTableContentsItemViewAdapter;
import com.melvarex.views.cover.IssueTableContentsView;

import java.util.ArrayList;
import java.util.List;

/**
 * An issue's table of contents: a header row per theme, then its articles. The offline message
 * shows when it can't be downloaded.
 */
public class TableOfContentsFragment extends Fragment {

    public static TableOfContentsFragment newInstance(String contentId) {
        TableOfContentsFragment fragment = new TableOfContentsFragment();
        Bundle arguments = new Bundle();
        // The content id is stored under the shared GenericConst key and read back in
        // onViewCreated.
        arguments.putString(GenericConst.CONTENT_ID, contentId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_table_contents_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated root itself is cast, so the layout's top element must be this view type.
        IssueTableContentsView tableContentsView = (IssueTableContentsView) view;
        tableContentsView.setProgressVisible(true);
        IssueTableContentsHelper helper = IssueTableContentsHelper.getIssueTableContentsHelper();
        // The loaded text is only checked for emptiness; the rows are read from the helper's theme
        // list.
        helper.loadTableOfContentsForContentId(requireArguments().getString(GenericConst.CONTENT_ID), data -> {
            // Empty data shows the offline message and returns without building any rows.
            if (Utils.isEmptyString(data)) {
                tableContentsView.showOfflineMessage();
                return;
            }
            // Themes A with 2 articles and B with 1 give 5 rows: header A, its 2 articles, header
            // B, its article.
            List<IssueTableContentsItemViewAdapter> rows = new ArrayList<>();
            for (IssueTableOfContentsTheme theme : helper.getIssueTableOfContentsThemeList()) {
                IssueTableContentsItemViewAdapter header = new IssueTableContentsItemViewAdapter();
                header.isHeader = true;
                header.theme = theme.getTheme();
                rows.add(header);
                for (IssueTableOfContentsTheme.Article article : theme.getArticles()) {
                    IssueTableContentsItemViewAdapter row = new IssueTableContentsItemViewAdapter();
                    row.title = article.title;
                    row.description = article.description;
                    rows.add(row);
                }
            }
            // Progress is hidden only after the list has been filled.
            tableContentsView.fillListViewWithAdapters(rows);
            tableContentsView.setProgressVisible(false);
        });
    }
}
