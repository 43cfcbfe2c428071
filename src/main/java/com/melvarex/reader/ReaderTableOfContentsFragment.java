/*
 * Shows the issue's table of contents in a panel over the reader. When the view is created, it
 * asks IssueTableContentsHelper to load the contents for the activity's issue id. It then flattens
 * each theme into a header row followed by one row per article and hands the list to the view.
 * Tapping an article converts its page to a document index, sends the reader fragment there and
 * closes the panel; tapping a header does nothing.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.reader.ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * The issue's table of contents over the reader: themes and their articles; an article opens its
 * page.
 */
public class ReaderTableOfContentsFragment extends ReaderPanelFragment {

    /**
     * Flattened rows in display order, so a tapped position indexes this list directly; the list
     * is rebuilt on each load.
     */
    private final List<ReaderTableOfContentsItemViewAdapter> rows = new ArrayList<>();

    private final ReaderTableOfContentsView.ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback = position -> {
        ReaderTableOfContentsItemViewAdapter row = rows.get(position);
        if (row.isHeader) {
            return;
        }
        int pageIndex = ReaderDataHolder.getReaderDataHolder().toDocumentIndex(row.pageNumber);
        ((ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout)).goToPage(pageIndex);
        // Allowing state loss lets the panel close even after the fragment's state was saved.
        dismissAllowingStateLoss();
    };

    public static ReaderTableOfContentsFragment newInstance() {
        return new ReaderTableOfContentsFragment();
    }

    public ReaderTableOfContentsFragment() {
        super(R.layout.reader_table_of_contents_layout);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ReaderTableOfContentsView readerTableOfContentsView = (ReaderTableOfContentsView) view;
        readerTableOfContentsView.setReaderTableOfContentsViewCallback(readerTableOfContentsViewCallback);
        // The spinner stays up until the load callback has filled the rows.
        readerTableOfContentsView.setProgressVisible(true);

        IssueTableContentsHelper issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();
        issueTableContentsHelper.loadTableOfContentsForContentId(((ReaderActivity) requireActivity()).getIssueContentId(), data -> {
            // Cleared first, so a repeated callback replaces the rows instead of appending
            // duplicates.
            rows.clear();
            for (IssueTableOfContentsTheme theme : issueTableContentsHelper.getIssueTableOfContentsThemeList()) {
                ReaderTableOfContentsItemViewAdapter header = new ReaderTableOfContentsItemViewAdapter();
                header.isHeader = true;
                header.theme = theme.getTheme();
                rows.add(header);
                for (IssueTableOfContentsTheme.Article article : theme.getArticles()) {
                    ReaderTableOfContentsItemViewAdapter row = new ReaderTableOfContentsItemViewAdapter();
                    row.title = article.title;
                    row.description = article.description;
                    // Article pages are 1-based; they are stored 0-based (page 12 becomes 11), as
                    // the tap handler expects.
                    row.pageNumber = article.page - 1;
                    rows.add(row);
                }
            }
            readerTableOfContentsView.fillViewWithData(rows);
            readerTableOfContentsView.setProgressVisible(false);
        });
    }
}
