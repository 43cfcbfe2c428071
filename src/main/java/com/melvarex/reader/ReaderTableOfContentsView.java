/*
 * A FrameLayout that holds a vertical list of table-of-contents rows and a progress bar, and shows
 * one or the other. After inflation it sets up the list, a tap listener and an adapter built on a
 * list that this view owns; fillViewWithData swaps that list's contents and asks the adapter to
 * refresh. Taps are passed on by list position to a callback that is held only through a weak
 * reference, so whoever sets it must keep it alive or taps are dropped.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsView extends FrameLayout {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * This same instance is handed to the adapter's constructor; fillViewWithData clears and
     * refills it instead of assigning a new list.
     */
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter;

    private WeakReference<ReaderTableOfContentsViewCallback> readerTableOfContentsViewCallbackWeakReference;

    public ReaderTableOfContentsView(Context context) {
        super(context);
    }

    public ReaderTableOfContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReaderTableOfContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initializeWidgets();
    }

    private void initializeWidgets() {

        recyclerView = findViewById(R.id.recycler_view);
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Spaces the rows 10 dp apart vertically.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), EqualSpacingItemDecoration.VERTICAL));

        progressBar = findViewById(R.id.progress_bar);

        readerTableOfContentsItemViewAdapter = new ArrayList<>();
        ReaderTableOfContentsAdapter readerTableOfContentsAdapter = new ReaderTableOfContentsAdapter(readerTableOfContentsItemViewAdapter);
        recyclerView.setAdapter(readerTableOfContentsAdapter);

        // Starting with an empty reference lets the tap handler call get() without a null check on
        // the reference itself before a callback is set.
        readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter) {

        // Clear then add: an empty input leaves the list empty, and a null input makes addAll
        // throw.
        if (!this.readerTableOfContentsItemViewAdapter.isEmpty()) {
            this.readerTableOfContentsItemViewAdapter.clear();
        }

        this.readerTableOfContentsItemViewAdapter.addAll(readerTableOfContentsItemViewAdapter);

        // A full refresh, since the whole list may have changed.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int tocItemRecyclerViewPosition) {

            // The position is passed on unchanged; header rows take positions in the same list, so
            // the receiver has to map it to an article.
            if (readerTableOfContentsViewCallbackWeakReference.get() != null) {
                readerTableOfContentsViewCallbackWeakReference.get().onArticleClickedAtIndex(tocItemRecyclerViewPosition);
            }
        }

        // Long presses are ignored.
        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    public interface ReaderTableOfContentsViewCallback {

        void onArticleClickedAtIndex(int tocItemRecyclerViewPosition);
    }

    /**
     * Only a weak reference is kept, so this view does not keep the callback's owner alive.
     */
    public void setReaderTableOfContentsViewCallback(ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback) {
        readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(readerTableOfContentsViewCallback);
    }

    /**
     * Exactly one of the progress bar and the list is visible at a time.
     */
    public void setProgressVisible(boolean isVisible) {

        if (isVisible) {
            progressBar.setVisibility(VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }
    }
}
