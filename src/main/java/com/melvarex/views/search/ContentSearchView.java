/*
 * Keeps the search results as a list of cover data holders that an inner RecyclerView adapter
 * reads. The item count is the list's size, and each row binds the holder at its position into a
 * cover view inflated from a fixed layout. refreshAllAdaptersWithData replaces the whole list and
 * redraws every row. updateViewAdapterAtIndex swaps one holder without redrawing, and
 * refreshCoverAtIndex rebinds one row from the list. Taps and reaching the bottom while scrolling
 * down are passed to a callback. Setters show or hide the header, grid, message, progress bar and
 * loader.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.cover.IssueCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * The search results: a header, a grid of the issues found, a message in place of the grid, a progress
 * bar for the first page and a loader for the next ones.
 */
public class ContentSearchView extends FrameLayout {

    public interface ContentSearchViewCallback {
        void onSearchResultClickedAtIndex(int position);

        void onScrollBottomReached();
    }

    private final List<IssueCoverView.IssueCoverViewAdapter> viewAdapters = new ArrayList<>();
    private TextView headerTextView;
    private TextView messageTextView;
    private RecyclerView recyclerView;
    private View progressBar;
    private View moreResultsLoader;
    private ContentSearchViewCallback contentSearchViewCallback;

    public ContentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerTextView = findViewById(R.id.search_header_text_view);
        messageTextView = findViewById(R.id.search_message_text_view);
        recyclerView = findViewById(R.id.search_recycler_view);
        progressBar = findViewById(R.id.search_progress_bar);
        moreResultsLoader = findViewById(R.id.more_results_loader);
        recyclerView.setAdapter(new RecyclerView.Adapter<IssueCoverView.IssueViewHolder>() {
            @NonNull
            @Override
            public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_cover_layout, parent, false);
                IssueCoverView.IssueViewHolder holder = new IssueCoverView.IssueViewHolder(view);
                // The position is read from the holder at tap time, not when the row was created,
                // because a holder is reused for other positions. During a pending change the
                // position is NO_POSITION, and the tap is dropped.
                view.setOnClickListener(v -> {
                    if (contentSearchViewCallback != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        contentSearchViewCallback.onSearchResultClickedAtIndex(holder.getAdapterPosition());
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
                holder.getIssueCoverView().fillViewWithData(viewAdapters.get(position));
            }

            @Override
            public int getItemCount() {
                return viewAdapters.size();
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Only downward scrolls that leave no room below count, so scrolling up at the
                // bottom never asks for more. onScrolled runs for each scroll step, so the
                // callback can be called several times in a row at the bottom.
                if (dy > 0 && !view.canScrollVertically(1) && contentSearchViewCallback != null)
                    contentSearchViewCallback.onScrollBottomReached();
            }
        });
    }

    public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
        this.contentSearchViewCallback = contentSearchViewCallback;
    }

    public void setMoreResultsLoaderShown(boolean shown) {
        moreResultsLoader.setVisibility(shown ? VISIBLE : GONE);
    }

    public void setProgressBarVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isProgressBarVisible() {
        return progressBar.getVisibility() == VISIBLE;
    }

    /**
     * The header and the grid always appear or disappear together.
     */
    public void setRecyclerViewVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        headerTextView.setVisibility(visibility);
        recyclerView.setVisibility(visibility);
    }

    public void setSearchMessageVisibility(boolean visible) {
        messageTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSearchMessage(String message) {
        messageTextView.setText(message);
    }

    public void setHeaderText(String text) {
        headerTextView.setText(text);
    }

    /**
     * The holders are copied into the owned list, so later additions or removals in the caller's
     * list do not reach the grid.
     */
    public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> adapters) {
        viewAdapters.clear();
        viewAdapters.addAll(adapters);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter adapter, int index) {
        // List.set throws for an index outside the current results. The row keeps its old content
        // until refreshCoverAtIndex or a full refresh rebinds it.
        viewAdapters.set(index, adapter);
    }

    /** The cover shown at that index, or null when its row is off screen. */
    public IssueCoverView getItemViewAtIndex(int index) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
        return holder == null ? null : ((IssueCoverView.IssueViewHolder) holder).getIssueCoverView();
    }

    public void refreshCoverAtIndex(int index) {
        recyclerView.getAdapter().notifyItemChanged(index);
    }
}
