/*
 * Wraps an inflated layout that holds a title, a share button and a RecyclerView grid of
 * applications. Callers add entries one by one with addApplicationViewAdapterToList and then call
 * fillGridWithApplicationViewAdapters, which sets an adapter that reads that same list. Entries
 * added after that appear only once the adapter is set again or told of the change. A tap on an
 * item reports its position to the callback.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The older applications screen: a title bar with a share button and a grid of the publisher's
 * applications.
 */
public class ApplicationsView extends LinearLayout {

    public interface ApplicationsViewCallback {
        void onAssociatedApplicationClicked(int applicationPosition);
    }

    /**
     * Each entry is a three-element array in a fixed order (label, description, icon URL), and
     * onBindViewHolder reads the fields by index.
     */
    private final List<String[]> applicationViewAdapters = new ArrayList<>();
    private TextView titleTextView;
    private RecyclerView gridView;
    private ShareButtonCallback shareButtonCallback;
    private ApplicationsViewCallback applicationsViewCallback;

    public ApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        gridView = findViewById(R.id.applications_grid_view);
        findViewById(R.id.share_button).setOnClickListener(v -> {
            if (shareButtonCallback != null) shareButtonCallback.onShareButtonPressed();
        });
    }

    public void setApplicationsViewCallback(ApplicationsViewCallback applicationsViewCallback) {
        this.applicationsViewCallback = applicationsViewCallback;
    }

    public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
        this.shareButtonCallback = shareButtonCallback;
    }

    public void setViewTitle(String title) {
        titleTextView.setText(title);
    }

    public void addApplicationViewAdapterToList(String label, String description, String iconUrl) {
        applicationViewAdapters.add(new String[]{label, description, iconUrl});
    }

    public void fillGridWithApplicationViewAdapters() {
        gridView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Items are inflated without being attached, because RecyclerView attaches them
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applications_item_layout, parent, false);
                // An empty ViewHolder is enough, because binding finds the item's views by id each
                // time.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String[] adapter = applicationViewAdapters.get(position);
                ((TextView) holder.itemView.findViewById(R.id.label_text_view)).setText(adapter[0]);
                ((TextView) holder.itemView.findViewById(R.id.description_text_view)).setText(adapter[1]);
                // Loading into the same ImageView replaces any earlier load for that recycled
                // item, so a stale icon does not land on a reused row.
                Glide.with(holder.itemView).load(adapter[2]).into((ImageView) holder.itemView.findViewById(R.id.icon_image_view));
                holder.itemView.setOnClickListener(v -> {
                    if (applicationsViewCallback != null)
                        applicationsViewCallback.onAssociatedApplicationClicked(holder.getAdapterPosition());
                });
            }

            @Override
            public int getItemCount() {
                return applicationViewAdapters.size();
            }
        });
    }
}
