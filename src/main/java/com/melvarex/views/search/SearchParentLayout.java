/*
 * Finds the search field and the results view after inflation, and routes the bar's events to one
 * callback. The keyboard's search action passes the trimmed phrase, and the back, clear and
 * options buttons each call their own method. getSearchPhrase and clearSearchInput read and reset
 * the field. requestSearchInputFocus focuses it and asks for the soft keyboard.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melvarex.cerveaupsycho.R;

/**
 * The search screen: a bar with back, the phrase, clear and options buttons, above the results.
 */
public class SearchParentLayout extends LinearLayout {

    public interface SearchToolbarCallback {
        void onSearchAction(String phrase);

        void onClearButtonClicked();

        void onOptionsButtonClicked();

        void onBackButtonClicked();
    }

    private EditText searchEditText;
    private ContentSearchView contentSearchView;
    private SearchToolbarCallback searchToolbarCallback;

    public SearchParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        searchEditText = findViewById(R.id.search_edit_text);
        contentSearchView = findViewById(R.id.content_search_view);
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for other actions, or while no callback is set, leaves the event to
            // the field's default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || searchToolbarCallback == null) return false;
            searchToolbarCallback.onSearchAction(getSearchPhrase());
            return true;
        });
        // These three listeners call the callback without checking it, so it has to be set before
        // the bar can be tapped.
        findViewById(R.id.search_back_button).setOnClickListener(v -> searchToolbarCallback.onBackButtonClicked());
        findViewById(R.id.search_clear_button).setOnClickListener(v -> searchToolbarCallback.onClearButtonClicked());
        findViewById(R.id.search_options_button).setOnClickListener(v -> searchToolbarCallback.onOptionsButtonClicked());
    }

    public void setSearchToolbarCallback(SearchToolbarCallback searchToolbarCallback) {
        this.searchToolbarCallback = searchToolbarCallback;
    }

    public ContentSearchView getContentSearchView() {
        return contentSearchView;
    }

    public void clearSearchInput() {
        searchEditText.setText("");
    }

    /** The phrase typed, without its surrounding spaces. */
    public String getSearchPhrase() {
        return searchEditText.getText().toString().trim();
    }

    public void requestSearchInputFocus() {
        searchEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a hint rather than forcing it, so the system may
        // not show it.
        inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }
}
