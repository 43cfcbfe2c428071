package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueDetailsRecyclerAdapter;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Layout displayed to see the details of an issue and its covers
 */
public class IssueDetailsLayout extends RecyclerView {

    /**
     * Interface implemented by classes wishing to be notified of layout events
     */
    public interface IssueDetailsLayoutCallback {

        /**
         * Method called when the user clicks on an item
         * @param index The index clicked
         */
        void onItemClickedAtIndex(int index);
        /**
         * Method called when the user scrolls until the bottom
         */
        void onScrollBottomReached();
    }

    private IssueDetailsRecyclerAdapter issueDetailsListAdapter;
    private GridLayoutManager gridLayoutManager;
    private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;

    // A list with the view adapters included in this view
    private List<Object> viewAdaptersList;

    /**
     * Listener for when the user is clicking on an item
     */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        // The index is the adapter position, so it also counts position 0, which getHeaderView
        // reads as the header. ShortcutCoverView extends ViewGroup and not IssueCoverView, so
        // clicks on shortcut items stop at the check below.
        @Override
        public void onItemClick(View view, int index) {
            // Only issue covers react to clicks
            if (!(view instanceof IssueCoverView)) {
                return;
            }

            // Notifies the listener
            if (issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(index);
            }
        }

        @Override
        public void onItemLongClick(View view, int index) {

        }
    };

    /**
     * Listener for when the recycler view is scrolled
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // This runs on every scroll step while the end is in view, so repeated
        // onScrollBottomReached calls are expected. They stop only once setProgressShown(true)
        // raises the flag checked first.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // We don't want to notify scroll event if the progress view is already displayed
            if (issueDetailsListAdapter.isProgressViewShown()) {
                return;
            }

            if (issueDetailsLayoutCallbackWeakReference.get() != null) {

                int childCount = gridLayoutManager.getChildCount();
                int itemCount = gridLayoutManager.getItemCount();
                // Example: 12 as first visible position, 6 attached children and 18 items gives 12
                // + 6 >= 18, so the bottom counts as reached. With no items
                // findFirstVisibleItemPosition gives -1 and the test fails.
                int firstVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Notify if we reached the bottom
                if (firstVisibleItems + childCount >= itemCount) {
                    issueDetailsLayoutCallbackWeakReference.get().onScrollBottomReached();
                }
            }
        }
    };

    public IssueDetailsLayout(Context context) {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // Every field used by the listeners and the public methods is created here. This view must
        // therefore be inflated from XML; when it is built from a constructor alone, they stay
        // null.
        super.onFinishInflate();

        // The number of columns to display
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);

        // Create an empty list that will be filled with the Adapters to be displayed
        viewAdaptersList = new ArrayList<>();

        // Set the adapter backed by the (still empty) view adapters list
        issueDetailsListAdapter = new IssueDetailsRecyclerAdapter(viewAdaptersList);
        setAdapter(issueDetailsListAdapter);

        // Setup the grid layout manager
        gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        // The lookup reads issueDetailsListAdapter, so the adapter has to exist before the first
        // layout pass. Example with 3 columns: covers sit three to a row, and every other
        // item fills a row alone.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (issueDetailsListAdapter.getItemViewType(position) == IssueDetailsRecyclerAdapter.VIEW_TYPE_COVER) { // Covers take a single column
                    return 1;
                } else { // Any other item spans the whole row
                    return columnsCount;
                }
            }
        });
        setLayoutManager(gridLayoutManager);

        // Register for scroll and click events
        addOnScrollListener(onScrollListener);
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));

        // We want some space between items
        final int gap = Utils.computeSpacingForIssueGridView(getContext());
        addItemDecoration(new EqualSpacingItemDecoration(gap, EqualSpacingItemDecoration.GRID));

        // This starts as an empty reference rather than null, so the listeners can call get()
        // before any callback has been set.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * This returns the live list backing the adapter. Callers change it in place, then call
     * appendAdaptersWithData or updateAllViews so the RecyclerView sees the change.
     */
    public List<Object> getViewAdaptersList() {
        return viewAdaptersList;
    }

    /**
     * Sets a callback for the header
     * @param headerViewCallback The callback
     */
    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        issueDetailsListAdapter.setHeaderViewCallback(headerViewCallback);
    }

    /**
     * Updates all the views in this layout
     */
    public void updateAllViews() {
        issueDetailsListAdapter.notifyDataSetChanged();
    }

    /**
     * Notifies the layout that new adapters have been appended to the view adapters list
     * @param startIndex The index where the new items have been added
     * @param newIssuesCount The new number of items added
     */
    public void appendAdaptersWithData(int startIndex, int newIssuesCount) {
        // Update the layout
        issueDetailsListAdapter.notifyItemRangeInserted(startIndex, newIssuesCount);
    }

    /**
     * Sets a callback for this IssueDetailsLayout
     * @param issueDetailsLayoutCallback The callback
     */
    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback issueDetailsLayoutCallback) {
        // The callback is held weakly, so this view does not keep its owner alive. The owner must
        // keep its own strong reference, or notifications silently stop.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(issueDetailsLayoutCallback);
    }

    /**
     * Tells the view to display or not the progress view (also called a footer by the recycler adapter)
     * @param progressShown true to show the progress view, false to hide it
     */
    public void setProgressShown(boolean progressShown) {
        // The flag is set before notifying so that the adapter already counts the progress item
        // when the RecyclerView asks for it.
        boolean progressWasShown = issueDetailsListAdapter.isProgressViewShown();
        issueDetailsListAdapter.setProgressViewShown(progressShown);

        if (progressShown) {
            // The progress item sits right after the last item of the list
            if (!isComputingLayout()) {
                // RecyclerView throws IllegalStateException when notified during a layout pass; in
                // that case only the flag changes here. Example: with 10 adapters in the list, the
                // progress item sits at position 10.
                issueDetailsListAdapter.notifyItemInserted(viewAdaptersList.size());
            }
        } else if (progressWasShown) {
            // The progress item that sat right after the last item of the list is gone
            issueDetailsListAdapter.notifyItemRemoved(viewAdaptersList.size());
        }
    }

    /**
     * Returns the header view for this layout
     * @return The header view
     */
    public IssueDetailsHeaderView getHeaderView() {
        // findViewByPosition returns null when position 0 is not attached, e.g. scrolled out of
        // view. requireNonNull only throws when no layout manager is set.
        return (IssueDetailsHeaderView) Objects.requireNonNull(getLayoutManager()).findViewByPosition(0);
    }

    /**
     * Returns the IssueCoverView at the specified index
     * @param index The index of the view
     * @return The view
     */
    public IssueCoverView getIssueCoverViewAtIndex(int index) {
        // Position 0 is the header and never a cover. Other positions still give null when their
        // view is not currently attached.
        if(index == 0) return null;
        return (IssueCoverView) Objects.requireNonNull(getLayoutManager()).findViewByPosition(index);
    }


    /**
     * Refresh the cover at a specific index.
     * @param index the index position we refresh.
     */
    public void refreshCoverAtIndex(int index) {
        issueDetailsListAdapter.notifyItemChanged(index);
    }

}
