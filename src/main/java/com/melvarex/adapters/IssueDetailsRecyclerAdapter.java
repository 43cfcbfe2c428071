/*
 * Builds an issue details screen in one recycler view from a mixed list. A header adapter becomes
 * a full-height header, a String becomes a section title, and any other entry is cast to an issue
 * cover adapter and shown as a grid tile. When the progress flag is on, one loading row follows
 * the data. The row type is worked out from each entry's class in getItemViewType, and again
 * during binding, so the kind of entry decides how a row is shown, not its index.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;

import java.util.List;

public class IssueDetailsRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    /**
     * The loader type never has a data entry behind it; it is only the extra slot after the list.
     */
    private static final int VIEW_TYPE_LOADER = 3;
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_LIST_HEADER = 1;
    public static final int VIEW_TYPE_COVER = 2;

    private final List<Object> dataList;
    /**
     * Adds one trailing loading row to the count. The setter does not notify, so the caller must
     * announce that row's insertion or removal.
     */
    private boolean isProgressViewShown;
    private IssueDetailsHeaderView.HeaderViewCallback headerViewCallback;

    public IssueDetailsRecyclerAdapter(List<Object> dataList) {
        this.dataList = dataList;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        this.headerViewCallback = headerViewCallback;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemCount() {
        return dataList.size() + (isProgressViewShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the data is the loader; it is reachable only when the progress flag
        // adds it to the count.
        if (position == dataList.size()) {
            return VIEW_TYPE_LOADER;
        }

        // The header test comes before the String test, and anything matching neither is treated
        // as a cover and cast when bound.
        if (dataList.get(position) instanceof IssueDetailsHeaderView.HeaderViewAdapter) {
            return VIEW_TYPE_HEADER;
        }

        if (dataList.get(position) instanceof String) {
            return VIEW_TYPE_LIST_HEADER;
        }

        return VIEW_TYPE_COVER;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_TYPE_HEADER) {
            IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) layoutInflater.inflate(R.layout.issue_details_header_layout, parent, false);
            // Minimum height equals the list's measured height at creation, so the header fills
            // the visible area.
            issueDetailsHeaderView.setMinimumHeight(parent.getMeasuredHeight());
            return new IssueCoverView.IssueViewHolder(issueDetailsHeaderView);
        }

        if (viewType == VIEW_TYPE_LIST_HEADER) {
            View issueDetailsListHeaderView = layoutInflater.inflate(R.layout.issue_details_list_header_layout, parent, false);
            return new IssueCoverView.IssueViewHolder(issueDetailsListHeaderView);
        }

        if (viewType == VIEW_TYPE_LOADER) {
            View loadingItem = layoutInflater.inflate(R.layout.item_loading, parent, false);
            return new IssueCoverView.IssueViewHolder(loadingItem);
        }

        IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
        int measuredWidth = parent.getMeasuredWidth();
        int numColumns = parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues);
        // Tile width is 76.4 percent of one column's share of the list width, with integer
        // division first: 1080 px over 3 columns gives 360, and 360 × 76.4 / 100 = 275.04,
        // truncated to 275.
        int itemWidth = (int) ((measuredWidth / numColumns) * 76.4 / 100);
        issueCoverView.setMinimumWidth(itemWidth);
        // Height is the tile width multiplied by GenericConst.GOLDEN_RATIO, truncated to int.
        issueCoverView.setMinimumHeight((int) (itemWidth * GenericConst.GOLDEN_RATIO));
        issueCoverView.setContentCentered(true);
        return new IssueCoverView.IssueViewHolder(issueCoverView);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) holder.itemView;
            // The callback is set on every bind, so a callback set after the header was created
            // reaches it at its next bind.
            issueDetailsHeaderView.setHeaderViewCallback(headerViewCallback);
            issueDetailsHeaderView.bindAdapterToView((IssueDetailsHeaderView.HeaderViewAdapter) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_LIST_HEADER) {
            TextView headerTextView = holder.itemView.findViewById(R.id.header_text_view);
            headerTextView.setText((String) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_COVER) {
            IssueCoverView issueCoverView = holder.getIssueCoverView();

            issueCoverView.fillViewWithData((IssueCoverView.IssueCoverViewAdapter) dataList.get(position));
            // Stores the position as an Integer under view_tag_key and again as a String on the
            // cover layer, so either view can report its row.
            issueCoverView.setTag(R.string.view_tag_key, position);
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }
}
