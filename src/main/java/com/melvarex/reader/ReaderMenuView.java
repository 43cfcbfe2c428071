package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.melvarex.cerveaupsycho.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu: home, search, articles, bookmarks, contents, railway, options and close.
 */
public class ReaderMenuView extends LinearLayout {

    private ReaderMenuViewCallback readerMenuViewCallback;

    public static class ReaderMenuViewAdapter {
        public boolean isSearchEnabled;
        public boolean isTableOfContentsEnabled;
        public boolean isReflowEnabled;
    }

    public static class ReaderOptions {
        public boolean isNightModeActivated;
        public boolean isTwinViewActivated;
        public boolean isSinglePageActivated;
    }

    public interface ReaderMenuViewCallback {
        void onHomeButtonClicked();

        void onSearchButtonClicked();

        void onArticlesButtonClicked();

        void onBookmarksButtonClicked();

        void onTableOfContentsButtonClicked();

        void onRailwayButtonClicked();

        void onToggleOptionsButtonClicked();

        void onReaderOptionsConfirmed(ReaderOptions readerOptions);

        void onCloseMenuButtonClicked();
    }

    public ReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.menu_home_button).setOnClickListener(view -> readerMenuViewCallback.onHomeButtonClicked());
        findViewById(R.id.menu_search_button).setOnClickListener(view -> readerMenuViewCallback.onSearchButtonClicked());
        findViewById(R.id.menu_articles_button).setOnClickListener(view -> readerMenuViewCallback.onArticlesButtonClicked());
        findViewById(R.id.menu_bookmarks_button).setOnClickListener(view -> readerMenuViewCallback.onBookmarksButtonClicked());
        findViewById(R.id.menu_table_of_contents_button).setOnClickListener(view -> readerMenuViewCallback.onTableOfContentsButtonClicked());
        findViewById(R.id.menu_railway_button).setOnClickListener(view -> readerMenuViewCallback.onRailwayButtonClicked());
        findViewById(R.id.menu_options_button).setOnClickListener(view -> readerMenuViewCallback.onToggleOptionsButtonClicked());
        findViewById(R.id.menu_close_button).setOnClickListener(view -> readerMenuViewCallback.onCloseMenuButtonClicked());
    }

    public void fillViewWithData(ReaderMenuViewAdapter readerMenuViewAdapter) {
        findViewById(R.id.menu_search_button).setVisibility(readerMenuViewAdapter.isSearchEnabled ? VISIBLE : GONE);
        findViewById(R.id.menu_table_of_contents_button).setVisibility(readerMenuViewAdapter.isTableOfContentsEnabled ? VISIBLE : GONE);
        findViewById(R.id.menu_articles_button).setVisibility(readerMenuViewAdapter.isReflowEnabled ? VISIBLE : GONE);
    }

    public void setMenuViewCallback(ReaderMenuViewCallback readerMenuViewCallback) {
        this.readerMenuViewCallback = readerMenuViewCallback;
    }

    /**
     * Night mode, twin view and, when available, single page: confirmed options go to the
     * callback.
     */
    public void displayReaderOptionsDialog(boolean nightModeActivated, boolean twinViewActivated, boolean singlePageAvailable, boolean singlePageActivated) {
        List<String> labels = new ArrayList<>();
        labels.add(getContext().getString(R.string.reader_option_night_mode));
        labels.add(getContext().getString(R.string.reader_option_twin_view));
        if (singlePageAvailable) {
            labels.add(getContext().getString(R.string.reader_option_single_page));
        }
        boolean[] checked = singlePageAvailable ? new boolean[]{nightModeActivated, twinViewActivated, singlePageActivated}
                : new boolean[]{nightModeActivated, twinViewActivated};
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.reader_options)
                .setMultiChoiceItems(labels.toArray(new String[0]), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ReaderOptions readerOptions = new ReaderOptions();
                    readerOptions.isNightModeActivated = checked[0];
                    readerOptions.isTwinViewActivated = checked[1];
                    readerOptions.isSinglePageActivated = singlePageAvailable ? checked[2] : singlePageActivated;
                    readerMenuViewCallback.onReaderOptionsConfirmed(readerOptions);
                })
                .show();
    }
}
