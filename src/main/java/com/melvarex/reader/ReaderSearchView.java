/*
 * A LinearLayout search bar. onFinishInflate finds the keyword field and the results row and wires
 * the search action and the close button to a ReaderSearchViewCallback. The owner runs the search
 * when onSearchRequested fires, then calls showResults. showResults rebuilds one tappable TextView
 * per page, and each reports its page back through onResultPageClicked. setShown fades the bar in,
 * or hides it at once.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.cerveaupsycho.R;

import java.util.List;

/**
 * Search bar over the reader: a keyword field and the numbers of the pages found, the current one
 * highlighted.
 */
public class ReaderSearchView extends LinearLayout {

    private EditText keywordEditText;
    private LinearLayout resultsLayout;
    private ReaderSearchViewCallback readerSearchViewCallback;

    public interface ReaderSearchViewCallback {
        void onSearchRequested(String keyword);

        void onResultPageClicked(int pageNumber);

        void onCloseClicked();
    }

    public ReaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        keywordEditText = findViewById(R.id.search_keyword_edit_text);
        resultsLayout = findViewById(R.id.search_results_layout);
        keywordEditText.setOnEditorActionListener((TextView textView, int actionId, KeyEvent event) -> {
            // A search action that comes before a callback is set returns false and is left to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && readerSearchViewCallback != null) {
                readerSearchViewCallback.onSearchRequested(textView.getText().toString().trim());
                return true;
            }
            return false;
        });
        findViewById(R.id.search_close_button).setOnClickListener(view -> readerSearchViewCallback.onCloseClicked());
    }

    public void setReaderSearchViewCallback(ReaderSearchViewCallback readerSearchViewCallback) {
        this.readerSearchViewCallback = readerSearchViewCallback;
    }

    public void setShown(boolean shown, boolean animated) {
        // Cancels a running fade so it can't keep changing alpha after this call.
        animate().cancel();
        if (shown) {
            setVisibility(VISIBLE);
            // Alpha is set either way, so a view left half-faded shows fully when there is no
            // animation.
            setAlpha(animated ? 0f : 1f);
            if (animated) animate().alpha(1f).setDuration(300);
        } else {
            setVisibility(GONE);
        }
    }

    public boolean isSearchShown() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Page numbers are 1-based; the page shown now is highlighted.
     */
    public void showResults(String keyword, List<Integer> pageNumbers, List<Integer> currentPageNumbers) {
        keywordEditText.setText(keyword);
        // New results replace the old ones: every page view is removed first.
        resultsLayout.removeAllViews();
        for (int pageNumber : pageNumbers) {
            TextView pageView = new TextView(getContext());
            pageView.setText(getContext().getString(R.string.page_number, pageNumber));
            // Reads the padding from resources once per page view, in pixels for the current
            // screen.
            int padding = getResources().getDimensionPixelSize(R.dimen.reader_search_result_padding);
            pageView.setPadding(padding, padding, padding, padding);
            pageView.setTextColor(ContextCompat.getColor(getContext(), R.color.reader_text_color));
            // A page is selected when it is among those shown now, so both pages of a spread can
            // be highlighted. Being selected also chooses the panels color background.
            pageView.setSelected(currentPageNumbers.contains(pageNumber));
            pageView.setBackgroundColor(ContextCompat.getColor(getContext(), pageView.isSelected() ? R.color.panels_color : android.R.color.transparent));
            // Each view captures its own page number, so a tap reports it without looking up a
            // position.
            pageView.setOnClickListener(view -> readerSearchViewCallback.onResultPageClicked(pageNumber));
            resultsLayout.addView(pageView);
        }
    }

    /**
     * The views of the result pages, in order (for the highlight and the tests).
     */
    public LinearLayout getResultsLayout() {
        return resultsLayout;
    }
}
