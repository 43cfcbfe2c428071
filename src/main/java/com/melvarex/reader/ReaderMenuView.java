/*
 * A LinearLayout that serves two menu layouts: onFinishInflate looks for the older layout's top
 * bar and wires that layout's buttons instead of the current ones. Every button forwards to the
 * ReaderMenuViewCallback. All of its methods default to doing nothing, so each host overrides only
 * what its layout uses. The listeners call the callback without a null check, so it must be set
 * before the first tap. The current menu hides search, contents and articles according to a
 * ReaderMenuViewAdapter and offers an options dialog. The older menu shows, hides and animates its
 * CheminDeFerView strip and its bookmarks list, and reports which one is shown.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu: home, search, articles, bookmarks, contents, railway, options and close.
 */
public class ReaderMenuView extends LinearLayout {

    /**
     * Set by setMenuViewCallback. Each listener reads it at tap time, so it can be set after
     * inflation as long as that happens before the first tap.
     */
    private ReaderMenuViewCallback readerMenuViewCallback;

    /**
     * Flags read by fillViewWithData; each false flag hides its button. isReflowEnabled controls
     * the articles button.
     */
    public static class ReaderMenuViewAdapter {
        public boolean isSearchEnabled;
        public boolean isTableOfContentsEnabled;
        public boolean isReflowEnabled;
    }

    /**
     * The result of the options dialog, passed to onReaderOptionsConfirmed.
     */
    public static class ReaderOptions {
        public boolean isNightModeActivated;
        public boolean isTwinViewActivated;
        public boolean isSinglePageActivated;
    }

    /**
     * The current menu's actions, then the older reader's (MuPDFActivity): each host overrides its
     * own.
     */
    public interface ReaderMenuViewCallback {
        default void onHomeButtonClicked() {
        }

        default void onSearchButtonClicked() {
        }

        default void onArticlesButtonClicked() {
        }

        default void onBookmarksButtonClicked() {
        }

        default void onTableOfContentsButtonClicked() {
        }

        default void onRailwayButtonClicked() {
        }

        default void onToggleOptionsButtonClicked() {
        }

        default void onReaderOptionsConfirmed(ReaderOptions readerOptions) {
        }

        default void onCloseMenuButtonClicked() {
        }

        default void onPreviousPageButtonClicked() {
        }

        default void onExitReaderClicked() {
        }

        default void onToggleSinglePageButtonClicked() {
        }

        default void onShowCheminDeFerButtonClicked() {
        }

        default void onPreviewClickedAtIndex(int pageIndex) {
        }

        default void onBookmarkClickedAtIndex(int pageIndex) {
        }

        default void onOpenReflowButtonClicked() {
        }
    }

    /**
     * What the older reader's menu shows, saved and restored by its activity.
     */
    public enum ShownMenuElement {
        /**
         * getShownMenuElement returns NONE when the whole menu is hidden; otherwise it returns the
         * strip, the bookmarks list or the top bar alone.
         */
        NONE, TOP_BAR_ONLY, CHEMIN_DE_FER, BOOKMARK
    }

    public ReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the older layout has menu_top_bar. Returning here avoids looking up the current
        // buttons, which that layout does not have.
        if (findViewById(R.id.menu_top_bar) != null) {
            initialiseOlderMenu();
            return;
        }
        findViewById(R.id.menu_home_button).setOnClickListener(view -> readerMenuViewCallback.onHomeButtonClicked());
        findViewById(R.id.menu_search_button).setOnClickListener(view -> readerMenuViewCallback.onSearchButtonClicked());
        findViewById(R.id.menu_articles_button).setOnClickListener(view -> readerMenuViewCallback.onArticlesButtonClicked());
        findViewById(R.id.menu_bookmarks_button).setOnClickListener(view -> readerMenuViewCallback.onBookmarksButtonClicked());
        findViewById(R.id.menu_table_of_contents_button).setOnClickListener(view -> readerMenuViewCallback.onTableOfContentsButtonClicked());
        findViewById(R.id.menu_railway_button).setOnClickListener(view -> readerMenuViewCallback.onRailwayButtonClicked());
        findViewById(R.id.menu_options_button).setOnClickListener(view -> readerMenuViewCallback.onToggleOptionsButtonClicked());
        findViewById(R.id.menu_close_button).setOnClickListener(view -> readerMenuViewCallback.onCloseMenuButtonClicked());
    }

    /**
     * Uses GONE so a hidden button takes no space in the row.
     */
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
        // Indices match the labels: 0 is night mode, 1 is twin view, and 2 is single page, present
        // only when single page is available.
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
                    // Without the single-page row, checked has only two slots, so the incoming
                    // value is passed back: singlePageAvailable false with singlePageActivated
                    // true gives true.
                    readerOptions.isSinglePageActivated = singlePageAvailable ? checked[2] : singlePageActivated;
                    readerMenuViewCallback.onReaderOptionsConfirmed(readerOptions);
                })
                .show();
    }

    // The older reader's menu (reader_layout): a top bar over a thumbnails strip or a bookmarks
    // panel, the whole menu hidden while reading.

    private void initialiseOlderMenu() {
        findViewById(R.id.menu_exit_button).setOnClickListener(view -> readerMenuViewCallback.onExitReaderClicked());
        findViewById(R.id.menu_previous_page_button).setOnClickListener(view -> readerMenuViewCallback.onPreviousPageButtonClicked());
        findViewById(R.id.menu_single_page_button).setOnClickListener(view -> readerMenuViewCallback.onToggleSinglePageButtonClicked());
        findViewById(R.id.menu_railway_button).setOnClickListener(view -> readerMenuViewCallback.onShowCheminDeFerButtonClicked());
        findViewById(R.id.menu_bookmarks_button).setOnClickListener(view -> readerMenuViewCallback.onBookmarksButtonClicked());
        findViewById(R.id.menu_reflow_button).setOnClickListener(view -> readerMenuViewCallback.onOpenReflowButtonClicked());
        // Passes the row id rather than the position, because BookmarksMenuViewController's
        // adapter returns each bookmark's page number as its id.
        getBookmarksMenuView().setOnItemClickListener((parent, view, position, id) -> readerMenuViewCallback.onBookmarkClickedAtIndex((int) id));
    }

    private CheminDeFerView getCheminDeFerView() {
        return findViewById(R.id.chemin_de_fer_view);
    }

    public ListView getBookmarksMenuView() {
        return findViewById(R.id.menu_bookmarks_list_view);
    }

    /** With the older reader's PDFPreviewPagerAdapter. */
    public void initialiseCheminDeFerView(RecyclerView.Adapter<?> pdfPreviewPagerAdapter) {
        // Gives the adapter to the strip's recycledView. Tapping a thumbnail reports its adapter
        // position through onPreviewClickedAtIndex, and long presses are ignored.
        CheminDeFerView cheminDeFerView = getCheminDeFerView();
        cheminDeFerView.recycledView.setAdapter(pdfPreviewPagerAdapter);
        cheminDeFerView.recycledView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                readerMenuViewCallback.onPreviewClickedAtIndex(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    public void showMenuAnimated(boolean animated) {
        setShownAnimated(this, true, animated, R.anim.fade_in);
    }

    /**
     * Also hides the strip and the bookmarks list, so the next showMenuAnimated shows only the top
     * bar.
     */
    public void hideMenu() {
        setVisibility(GONE);
        getCheminDeFerView().setVisibility(GONE);
        getBookmarksMenuView().setVisibility(GONE);
    }

    public boolean isMenuVisible() {
        return getVisibility() == VISIBLE;
    }

    public boolean isCheminDeFerViewShown() {
        return getCheminDeFerView().getVisibility() == VISIBLE;
    }

    public boolean isBookmarksViewShown() {
        return getBookmarksMenuView().getVisibility() == VISIBLE;
    }

    /** The strip and the bookmarks panel share the place under the top bar: one hides the other. */
    public void setCheminDeFerViewShownAnimated(boolean shown, boolean animated) {
        // Hiding the bookmarks list first keeps the two panels from showing together. Hiding the
        // strip leaves the list as it was.
        if (shown) getBookmarksMenuView().setVisibility(GONE);
        setShownAnimated(getCheminDeFerView(), shown, animated, R.anim.slide_in_bottom);
    }

    public void setBookmarksViewShownAnimated(boolean shown, boolean animated) {
        // Works like the strip setter, the other way round: showing the list hides the strip.
        if (shown) getCheminDeFerView().setVisibility(GONE);
        setShownAnimated(getBookmarksMenuView(), shown, animated, R.anim.slide_in_bottom);
    }

    public void centerPreviewAtPosition(int position) {
        getCheminDeFerView().centerCheminDeFerAtPosition(position);
    }

    public void setCoverThumbFilePath(String thumbFilePath) {
        getCheminDeFerView().setCoverThumbFilePath(thumbFilePath);
    }

    public void setSinglePageModeButtonVisible(boolean visible) {
        findViewById(R.id.menu_single_page_button).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSinglePageModeButtonActivated(boolean activated) {
        findViewById(R.id.menu_single_page_button).setActivated(activated);
    }

    public void setPreviousPageButtonVisible(boolean visible) {
        findViewById(R.id.menu_previous_page_button).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setReflowButtonShownAnimated(boolean shown) {
        setShownAnimated(findViewById(R.id.menu_reflow_button), shown, true, R.anim.fade_in);
    }

    public ShownMenuElement getShownMenuElement() {
        // The menu's own visibility is checked first, and the strip is checked before the
        // bookmarks list.
        if (!isMenuVisible()) return ShownMenuElement.NONE;
        if (isCheminDeFerViewShown()) return ShownMenuElement.CHEMIN_DE_FER;
        if (isBookmarksViewShown()) return ShownMenuElement.BOOKMARK;
        return ShownMenuElement.TOP_BAR_ONLY;
    }

    private void setShownAnimated(View view, boolean shown, boolean animated, int showAnimationId) {
        // The animation plays only when a hidden view becomes visible, so repeated show calls
        // don't restart it. Hiding is immediate.
        if (animated && shown && view.getVisibility() != VISIBLE)
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), showAnimationId));
        view.setVisibility(shown ? VISIBLE : GONE);
    }
}
