package com.melvarex.reader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Search in the issue read: the pages a search passed in (PAGED_SEARCH_KEYWORDS with the 1-based
 * PAGED_SEARCH_LOOKUP_PAGES), or the pages whose text holds a keyword typed in the reader.
 */
public class ReaderSearchViewController {

    private static final String PAGED_SEARCH_KEYWORDS = "PAGED_SEARCH_KEYWORDS";
    private static final String PAGED_SEARCH_LOOKUP_PAGES = "PAGED_SEARCH_LOOKUP_PAGES";
    private static final String FREE_SEARCH_KEYWORD = "FREE_SEARCH_KEYWORD";
    private static final String SEARCH_VIEW_SHOWN = "SEARCH_VIEW_SHOWN";

    private final ReaderSearchView readerSearchView;
    private final ReaderViewController readerViewController;
    private int pageCount;
    private ArrayList<String> pagedSearchKeywords;
    private ArrayList<Integer> resultPageNumbers;
    private String freeSearchKeyword;
    private boolean searchViewShownOnRestore;

    public ReaderSearchViewController(ReaderSearchView readerSearchView, ReaderViewController readerViewController) {
        this.readerSearchView = readerSearchView;
        this.readerViewController = readerViewController;
        readerSearchView.setReaderSearchViewCallback(new ReaderSearchView.ReaderSearchViewCallback() {
            @Override
            public void onSearchRequested(String keyword) {
                launchFreeSearch(keyword);
            }

            @Override
            public void onResultPageClicked(int pageNumber) {
                goToPageNumber(pageNumber);
            }

            @Override
            public void onCloseClicked() {
                dismissSearchView();
            }
        });
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void parseSearchDataFromBundle(Bundle bundle) {
        pagedSearchKeywords = bundle.getStringArrayList(PAGED_SEARCH_KEYWORDS);
        resultPageNumbers = bundle.getIntegerArrayList(PAGED_SEARCH_LOOKUP_PAGES);
        freeSearchKeyword = bundle.getString(FREE_SEARCH_KEYWORD);
        searchViewShownOnRestore = bundle.getBoolean(SEARCH_VIEW_SHOWN);
        if (searchViewShownOnRestore && resultPageNumbers != null) {
            showResults();
        }
    }

    public void saveSearchStateToBundle(Bundle outState) {
        outState.putStringArrayList(PAGED_SEARCH_KEYWORDS, pagedSearchKeywords);
        outState.putIntegerArrayList(PAGED_SEARCH_LOOKUP_PAGES, resultPageNumbers);
        outState.putString(FREE_SEARCH_KEYWORD, freeSearchKeyword);
        outState.putBoolean(SEARCH_VIEW_SHOWN, isSearchViewVisible());
    }

    /**
     * Shows the pages of a search passed in and opens the first of them.
     */
    public boolean launchPagedSearchIfAny() {
        if (pagedSearchKeywords == null || resultPageNumbers == null || resultPageNumbers.isEmpty()) {
            return false;
        }
        showResults();
        goToPageNumber(resultPageNumbers.get(0));
        return true;
    }

    public void launchFreeSearchIfAny() {
        if (!Utils.isEmptyString(freeSearchKeyword) && resultPageNumbers == null) {
            launchFreeSearch(freeSearchKeyword);
        }
    }

    private void launchFreeSearch(String keyword) {
        if (Utils.isEmptyString(keyword)) {
            return;
        }
        freeSearchKeyword = keyword;
        pagedSearchKeywords = null;
        ReaderEventsManager readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        if (readerEventsManager != null) {
            readerEventsManager.tagSearchKeyword(keyword);
        }
        searchPagesForKeyword(keyword, pageNumbers -> {
            resultPageNumbers = new ArrayList<>(pageNumbers);
            showResults();
        });
    }

    /**
     * Reads the text of every page of the PDF off the main thread, and gives the 1-based
     * numbers of the pages holding the keyword (case ignored) on the main thread.
     */
    public void searchPagesForKeyword(String keyword, Consumer<List<Integer>> onResult) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        String documentPath = readerDataHolder.getDocumentPath();
        // The PDF's password is the one the reader was opened with.
        String password = ((Activity) readerSearchView.getContext()).getIntent().getStringExtra("PDF_DECRYPTION_KEY");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Utils.executeTask(() -> {
            List<Integer> pageNumbers = new ArrayList<>();
            String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
            try (PDDocument document = PDDocument.load(new File(documentPath), password == null ? "" : password)) {
                PDFTextStripper textStripper = new PDFTextStripper();
                for (int page = 1; page <= document.getNumberOfPages(); page++) {
                    textStripper.setStartPage(page);
                    textStripper.setEndPage(page);
                    if (textStripper.getText(document).toLowerCase(Locale.ROOT).contains(lowerKeyword)) {
                        pageNumbers.add(page);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mainHandler.post(() -> onResult.accept(pageNumbers));
        });
    }

    private void showResults() {
        String keyword = pagedSearchKeywords != null ? TextUtils.join(" ", pagedSearchKeywords) : freeSearchKeyword;
        List<Integer> currentPageNumbers = new ArrayList<>();
        for (int pageIndex : readerViewController.getCurrentPageIndexList()) {
            currentPageNumbers.add(pageIndex + 1);
        }
        readerSearchView.showResults(keyword, resultPageNumbers, currentPageNumbers);
        readerSearchView.setShown(true, false);
    }

    /**
     * Opens a 1-based page number (real page order), mirrored for right-to-left issues.
     */
    public void goToPageNumber(int pageNumber) {
        if (pageNumber < 1 || pageNumber > pageCount) {
            return;
        }
        readerViewController.goToPage(ReaderDataHolder.getReaderDataHolder().toDocumentIndex(pageNumber - 1));
        if (isSearchViewVisible()) {
            showResults();
        }
    }

    public boolean isSearchViewVisible() {
        return readerSearchView.isSearchShown();
    }

    public void dismissSearchView() {
        readerSearchView.setShown(false, false);
    }
}
