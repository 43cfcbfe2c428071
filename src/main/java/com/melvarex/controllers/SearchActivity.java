/*
 * Runs a paged keyword search against the content search webservice and shows the matching issues
 * as covers. A request from launchSearchRequestFromOffset returns through webserviceProxyCallback,
 * which merges each page into sourceSearchResultList. processSearchResult then copies into
 * visibleSearchResultList only those results whose issue is already in the shared data holder. It
 * asks the worker fragment for the missing issues and runs again when a DataLoadedEvent arrives.
 * The indices of visibleSearchResultList serve as the adapter positions for clicks, paging and
 * download updates. On recreation the phrase, options, search id and keywords are restored and the
 * first page is requested again.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.SearchResult;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;
import com.melvarex.views.search.SearchParentLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Serves as the JSON field holding the total result count and also as the key under which that
     * count is saved.
     */
    private static final String SEARCH_RESULT_COUNT = "total";
    private static final String SEARCH_PHRASE = "search_phrase";
    private static final String SEARCH_OPTIONS = "search_options";
    /**
     * The source list holds every parsed result across pages, without duplicates. The visible list
     * holds the subset whose issue is known locally, in the same order as the covers on screen.
     */
    private List<SearchResult> visibleSearchResultList, sourceSearchResultList;
    private SearchParentLayout searchParentLayout;
    private ContentSearchView contentSearchView;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * An empty searchId marks a fresh search. The id returned by the server is sent back with
     * later pages of the same search.
     */
    private String searchId, searchPhrase;
    /**
     * Index 0 selects the search mode and index 1 the sort order; both default to 0, which means
     * AND and pertinence.
     */
    private int[] searchOptions;
    private int searchResultCount;
    /**
     * These are the keywords passed to the details fragment. They are rebuilt on each response,
     * either from the server or from the typed phrase.
     */
    private ArrayList<String> filteredKeywords;

    private final SearchParentLayout.SearchToolbarCallback searchToolbarCallback = new SearchParentLayout.SearchToolbarCallback() {
        @Override
        public void onSearchAction(String phrase) {
            searchPhrase = phrase;
            // Clearing the id makes the server start a new search, and offset 0 resets any
            // previous results first.
            searchId = "";
            launchSearchRequestFromOffset(0);
        }

        @Override
        public void onClearButtonClicked() {
            searchParentLayout.clearSearchInput();
            resetView();
        }

        @Override
        public void onOptionsButtonClicked() {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final String tag = "search_options_fragment";
            // The current options are passed in so the popup opens with them selected.
            final SearchOptionsPopup fragment = SearchOptionsPopup.newInstance(searchOptions);
            fragment.setSearchOptionsPopupCallback(searchOptionsPopupCallback);
            fragment.show(fragmentManager, tag);
        }

        @Override
        public void onBackButtonClicked() {
            Utils.hideKeyboardFromView(SearchActivity.this, searchParentLayout);
            onBackPressed();
        }
    };

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(@NonNull WebserviceProxy.WebserviceResult result) {
            // Parsing runs before the analytics tag is built, so the tag reports the count from
            // this response.
            parseJsonResponse(result.responseJsonObject);
            hideTopProgressBarIfVisible();

            final AnalyticTag searchTag = AnalyticTag.newInstance("recherche_global");
            searchTag.addParameter("mot_cl\u00e9", searchPhrase);
            searchTag.addParameter("nb_r\u00e9sultats", String.valueOf(searchResultCount));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(searchTag);

            // processSearchResult also runs for later pages, so the visible list is rebuilt from
            // all merged results each time.
            if (sourceSearchResultList.isEmpty()) showNoResultView();
            else if (!Utils.isEmptyString(searchPhrase)) processSearchResult();
        }

        private void parseJsonResponse(JSONObject responseJsonObject) {
            try {
                searchId = responseJsonObject.optString("searchId");
                // If total is missing, getInt throws and the rest of the parsing is skipped.
                // searchId has already been updated by then, and the exception is only reported.
                searchResultCount = responseJsonObject.getInt(SEARCH_RESULT_COUNT);
                AnalyticsManager.getAnalyticsManagerInstance().addSearch(searchPhrase, searchResultCount);
                parseFilteredKeywords(responseJsonObject);

                final JSONArray contentJsonArray = responseJsonObject.getJSONArray("contents");
                for (int i = 0; i < contentJsonArray.length(); i++) {
                    final JSONObject contentJsonObject = contentJsonArray.getJSONObject(i);

                    final SearchResult searchResult = new SearchResult();
                    searchResult.fillObjectFromJSON(contentJsonObject);

                    // Appending lets successive pages accumulate; a result the list already
                    // contains is not added twice.
                    if (!sourceSearchResultList.contains(searchResult))
                        sourceSearchResultList.add(searchResult);
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }

        private void parseFilteredKeywords(JSONObject responseJsonObject) throws JSONException {
            final JSONArray filteredKeywordsJsonArray = responseJsonObject.optJSONArray("filteredKeywords");
            // The list is emptied on every response so keywords from an earlier search do not
            // linger.
            if (!filteredKeywords.isEmpty()) filteredKeywords.clear();

            // Without a server list, the keywords come from the typed phrase, split according to
            // the search mode.
            if (filteredKeywordsJsonArray == null) filteredKeywords.addAll(getSearchKeywords());
            else
                for (int i = 0; i < filteredKeywordsJsonArray.length(); i++)
                    filteredKeywords.add(filteredKeywordsJsonArray.getString(i));
        }

        @Override
        public void onServiceError(@NonNull WebserviceProxy.WebserviceResult result) {
            hideTopProgressBarIfVisible();
        }

        @Override
        public void onNetworkError(@NonNull WebserviceProxy.WebserviceResult result) {
            hideTopProgressBarIfVisible();
            Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestBlocked() {
        }
    };

    /**
     * The options apply only when the input field holds a phrase, and that phrase replaces the
     * stored one before a fresh search from offset 0.
     */
    private final SearchOptionsPopup.SearchOptionsPopupCallback searchOptionsPopupCallback = searchOptions -> {
        final String phrase = searchParentLayout.getSearchPhrase();
        if (Utils.isEmptyString(phrase)) return;
        searchId = "";
        searchPhrase = phrase;
        SearchActivity.this.searchOptions = searchOptions;
        launchSearchRequestFromOffset(0);
    };

    private final ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback() {
        @Override
        public void onSearchResultClickedAtIndex(int position) {
            // Ignores a position beyond the visible list, which can be shorter than the adapter
            // right after a reset.
            if (position >= visibleSearchResultList.size()) return;
            final SearchResult searchResult = visibleSearchResultList.get(position);
            // The page list is sorted in place before its page numbers are handed to the details
            // fragment.
            Collections.sort(searchResult.getResultPageList());

            final FragmentManager fragmentManager = getSupportFragmentManager();
            final String tag = "search_detail_fragment";
            final SearchDetailsFragment fragment = SearchDetailsFragment.newInstance(searchResult.getContentId(), getFormattedSearchKeyword(), filteredKeywords, searchResult.getPagesNumberList());
            fragment.show(fragmentManager, tag);
        }

        @Override
        public void onScrollBottomReached() {
            // Paging continues while fewer results are shown than the server's total. For example,
            // with 20 visible of 53, the next request uses offset 20.
            if (visibleSearchResultList.size() < searchResultCount) {
                launchSearchRequestFromOffset(visibleSearchResultList.size());
                contentSearchView.setMoreResultsLoaderShown(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout);

        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        searchOptions = new int[2];
        sourceSearchResultList = new ArrayList<>();
        visibleSearchResultList = new ArrayList<>();
        filteredKeywords = new ArrayList<>();

        searchParentLayout = findViewById(R.id.search_root_layout);
        searchParentLayout.setSearchToolbarCallback(searchToolbarCallback);
        contentSearchView = searchParentLayout.getContentSearchView();
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);

        // This must run after the views and lists are set up, because restoring may launch a
        // request at once.
        restoreStateAfterRotation(savedInstanceState);
    }

    private void restoreStateAfterRotation(Bundle savedInstanceState) {
        // A fresh start only focuses the input. After recreation the lists are new and empty, so
        // the offset-0 request keeps the restored searchId instead of resetting it.
        if (savedInstanceState == null) {
            searchParentLayout.requestSearchInputFocus();
        } else {
            searchOptions = savedInstanceState.getIntArray(SEARCH_OPTIONS);
            searchId = savedInstanceState.getString("searchId");
            searchPhrase = savedInstanceState.getString(SEARCH_PHRASE);
            filteredKeywords = savedInstanceState.getStringArrayList("filteredKeywords");
            launchSearchRequestFromOffset(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(SEARCH_PHRASE, searchPhrase);
        savedInstanceState.putStringArrayList("filteredKeywords", filteredKeywords);
        savedInstanceState.putIntArray(SEARCH_OPTIONS, searchOptions);
        savedInstanceState.putInt(SEARCH_RESULT_COUNT, searchResultCount);
        savedInstanceState.putString("searchId", searchId);
    }

    private void launchSearchRequestFromOffset(int offset) {
        // A new search at offset 0 first clears the old results and searchId. This happens before
        // the phrase check, so clearing works even when no phrase is set.
        if (offset == 0 && !sourceSearchResultList.isEmpty()) resetView();
        if (Utils.isEmptyString(searchPhrase)) return;

        final Map<String, String> params = new HashMap<>();
        // The phrase is sent as a one-element JSON array, so the phrase memory test becomes
        // ["memory test"].
        final String searchTerms = new JSONArray(Collections.singletonList(searchPhrase)).toString();
        params.put("keywords", searchTerms);
        params.put("searchMode", getSearchModeOption());
        params.put("sortBy", getSortOption());
        if (!Utils.isEmptyString(searchId)) params.put("searchId", searchId);
        params.put("offset", String.valueOf(offset));

        new WebserviceProxy.WebserviceProxyBuilder(
                getApplicationContext(),
                AppParameters.CONTENT_SEARCH_ENGINE_URL
        )
                .withParameters(params)
                .responseCallback(webserviceProxyCallback)
                .build()
                .callWebservice();
        // The top progress bar is used only when nothing is shown yet; later pages rely on the
        // more-results loader instead.
        if (visibleSearchResultList.isEmpty()) contentSearchView.setProgressBarVisibility(true);
    }

    private List<String> getSearchKeywords() {
        final List<String> keywordsList = new ArrayList<>();
        // EQUAL mode keeps the whole phrase as a single keyword. The other modes split it on
        // spaces, so "brain memory" becomes two keywords.
        if (TextUtils.equals(getSearchModeOption(), "EQUAL"))
            keywordsList.add(searchPhrase);
        else
            keywordsList.addAll(Arrays.asList(searchPhrase.split(" ")));

        return keywordsList;
    }

    private String getSortOption() {
        // Sort option 0 maps to pertinence, and any other value maps to date.
        return searchOptions[1] == 0 ? "pertinence" : "date";
    }

    private String getSearchModeOption() {
        final String searchMode;
        // Mode 1 maps to OR and mode 2 to EQUAL; 0 and any other value fall through to AND.
        switch (searchOptions[0]) {
            case 1: {
                searchMode = "OR";
                break;
            }
            case 2: {
                searchMode = "EQUAL";
                break;
            }
            default: {
                searchMode = "AND";
            }
        }
        return searchMode;
    }

    /**
     * Empties both lists and the search id, then hides the results behind the default prompt
     * message.
     */
    private void resetView() {
        hideTopProgressBarIfVisible();
        sourceSearchResultList.clear();
        visibleSearchResultList.clear();
        searchId = "";
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.search_message));
    }

    private void hideTopProgressBarIfVisible() {
        if (contentSearchView.isProgressBarVisible()) contentSearchView.setProgressBarVisibility(false);
    }

    private void showNoResultView() {
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.no_result_found));
    }

    private void processSearchResult() {
        contentSearchView.setHeaderText(
                getResources().getQuantityString(
                        R.plurals.result_found_for_keywords,
                        searchResultCount,
                        searchResultCount,
                        getFormattedSearchKeyword()
                )
        );

        contentSearchView.setRecyclerViewVisible(true);
        contentSearchView.setSearchMessageVisibility(false);
        // The sort uses SearchResult's natural ordering. The visible list is then rebuilt from
        // scratch so that its indices follow the sorted order.
        Collections.sort(sourceSearchResultList);
        if (!visibleSearchResultList.isEmpty()) visibleSearchResultList.clear();

        final List<String> identifiersMissing = new ArrayList<>();
        final List<IssueCoverView.IssueCoverViewAdapter> partialViewAdaptersList = new ArrayList<>();
        for (SearchResult searchResult : sourceSearchResultList) {
            // A result whose issue is not yet in the data holder stays hidden and its content id
            // is queued for fetching.
            if (genericMagDataHolder.getIssueByContentId(searchResult.getContentId()).isNil()) {
                identifiersMissing.add(searchResult.getContentId());
            } else {
                visibleSearchResultList.add(searchResult);
                partialViewAdaptersList.add(getIssueCoverViewAdapterForSearchResult(searchResult));
            }
        }

        // Covers are refreshed only when every issue is known. Otherwise the worker fetch leads to
        // a DataLoadedEvent, which calls this method again.
        if (identifiersMissing.isEmpty()) {
            contentSearchView.setMoreResultsLoaderShown(false);
            contentSearchView.refreshAllAdaptersWithData(partialViewAdaptersList);
        } else {
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(identifiersMissing);
        }
    }

    private IssueCoverView.IssueCoverViewAdapter getIssueCoverViewAdapterForSearchResult(SearchResult searchResult) {
        final Issue issue = genericMagDataHolder.getIssueByContentId(searchResult.getContentId());

        final IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(issue);
        final IssueCoverView.IssueCoverViewAdapter viewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();
        // The foot text gives the number of matching pages in that issue, using the page plural.
        viewAdapter.coverFootText = getResources().getQuantityString(R.plurals.page, searchResult.getResultPageList().size(), searchResult.getResultPageList().size());
        return viewAdapter;
    }

    private String getFormattedSearchKeyword() {
        return Utils.formatStringList(getSearchKeywords());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent event) {
        // Any DataLoadedEvent hides the paging loader and rebuilds the visible results from the
        // merged list.
        contentSearchView.setMoreResultsLoaderShown(false);
        processSearchResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        // An unlock changes how covers look, so every visible cover gets a new adapter.
        refreshCovers();
    }

    private void refreshCovers() {
        final List<IssueCoverView.IssueCoverViewAdapter> viewAdapters = new ArrayList<>();
        // Adapters are built in visible-list order, so each one lines up with its result's index.
        for (int i = 0; i < visibleSearchResultList.size(); i++) {
            viewAdapters.add(getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(i)));
            contentSearchView.refreshAllAdaptersWithData(viewAdapters);
        }
    }

    /**
     * Runs on the UI thread, like the searches and resets that change visibleSearchResultList, so
     * the index found here still matches the list when the cover is updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        // Finds the first visible result that belongs to the downloaded issue; its index is the
        // cover's adapter position.
        int i = 0;
        for (; i < visibleSearchResultList.size(); i++) {
            if (TextUtils.equals(downloadEvent.getIssueContentId(), visibleSearchResultList.get(i).getContentId()))
                break;
        }
        // No visible result belongs to the downloaded issue.
        if (i >= visibleSearchResultList.size()) return;

        final IssueCoverView.IssueCoverViewAdapter searchResultCoverViewAdapterForSearchResult = getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(i));
        // The adapter is replaced first, so a cover bound later shows the new download state.
        contentSearchView.updateViewAdapterAtIndex(searchResultCoverViewAdapterForSearchResult, i);

        final IssueCoverView issueCoverView = contentSearchView.getItemViewAtIndex(i);
        // With no bound view at that index, the cover is refreshed from the updated adapter.
        // Otherwise the download event is applied straight to the existing view.
        if (issueCoverView == null) contentSearchView.refreshCoverAtIndex(i);
        else {
            final DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(downloadEvent);
            downloadEventVisitor.visit(issueCoverView);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration in onCreate, so events
        // stop once the activity is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
