/*
 * Shows a row of issue covers for one category, optionally followed by a single shortcut tile. The
 * cover list and the shortcut flag together set the count, and the position equal to the cover
 * count is the shortcut slot. Every tile takes its height from the list's measured height and its
 * width from that height divided by GenericConst.GOLDEN_RATIO.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;

import java.util.List;

public class CategoryPreviewRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    private static final int TYPE_COVER = 1;
    private static final int TYPE_SHORTCUT = 2;

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private ShortcutCoverView.ShortcutCoverViewAdapter shortcutCoverViewAdapter;
    private boolean isShortcutViewShown;

    public CategoryPreviewRecyclerAdapter(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setShortcutCoverViewAdapter(ShortcutCoverView.ShortcutCoverViewAdapter shortcutCoverViewAdapter) {
        this.shortcutCoverViewAdapter = shortcutCoverViewAdapter;
    }

    /**
     * Neither this setter nor setShortcutCoverViewAdapter notifies the adapter, so set both before
     * binding or call a notify method after changing them.
     */
    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just past the covers is the shortcut; when the shortcut is hidden the
        // count ends before that slot, so it never appears.
        return position == issueCoverViewAdaptersList.size() ? TYPE_SHORTCUT:TYPE_COVER;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Both conditions are checked, so a shortcut type requested while the flag is off still
        // gets a cover view.
        if (isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, parent, false);
            // Width is the parent's measured height divided by the ratio, truncated to int. A
            // parent not yet measured gives 0 for both width and height.
            shortcutCoverView.setMinimumWidth((int)(parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());

            return new ShortcutCoverView.ShortcutCoverViewHolder(shortcutCoverView);
        }

        IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
        issueCoverView.setMinimumWidth((int)(parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
        issueCoverView.setMinimumHeight(parent.getMeasuredHeight());

        return new IssueCoverView.IssueViewHolder(issueCoverView);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_COVER) {
            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(position));
            // Tags the cover layer with its row position as text, so the position can be read back
            // from that view.
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        } else if (holder.getItemViewType() == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) holder.itemView;
            // Requires setShortcutCoverViewAdapter to have been called before the shortcut row
            // binds.
            shortcutCoverView.fillViewWithData(shortcutCoverViewAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }
}
