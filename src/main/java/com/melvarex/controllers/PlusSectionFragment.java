/*
 * Builds the "More" screen from the shared data holder's plus-section categories, flattening each
 * category into its name as a header row followed by its links as item rows, in category order. An
 * anonymous RecyclerView adapter chooses each row's layout from the row's Java type, binding
 * headers as plain text and items with a title, a Glide-loaded icon and a click listener. A click
 * puts the item's title on its action and hands the action to UIActionManager with the hosting
 * activity. Each resume records the "PLUS" screen with the analytics manager.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.cerveaupsycho.GenericMagDataHolder;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.PlusSectionCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The "More" tab: the feed's sections, each a header and its items. An item runs its action, titled
 * with the item's title.
 */
public class PlusSectionFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plus_section_layout, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(R.string.more);
        // A row is a section's name (String) or one of its items.
        List<Object> rows = new ArrayList<>();
        // The list is built once per onCreateView, so the adapter shows the categories as they
        // were when the view was created.
        for (PlusSectionCategory category : GenericMagDataHolder.getSharedInstance().getPlusSectionCategories()) {
            rows.add(category.getCategoryName());
            rows.addAll(category.getLinks());
        }
        RecyclerView recyclerView = view.findViewById(R.id.plus_section_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // The layout resource id doubles as the view type, so onCreateViewHolder can
                // inflate viewType directly; rows ["News", link, link] give one header type
                // followed by two item types.
                return rows.get(position) instanceof String ? R.layout.plus_section_header_layout : R.layout.plus_section_item_layout;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The empty anonymous subclass exists only because ViewHolder is abstract; it
                // caches no child views, so onBindViewHolder looks them up on every bind.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Looked up before the type check, so both the header and item layouts must
                // contain title_text_view.
                TextView titleTextView = holder.itemView.findViewById(R.id.title_text_view);
                if (rows.get(position) instanceof String) {
                    titleTextView.setText((String) rows.get(position));
                    return;
                }
                // Rows hold only section names and links, so any row that is not a String is cast
                // to a menu item here.
                PlusSectionCategory.PlusSectionMenuItem item = (PlusSectionCategory.PlusSectionMenuItem) rows.get(position);
                titleTextView.setText(item.title);
                Glide.with(holder.itemView).load(item.iconUrl).into((ImageView) holder.itemView.findViewById(R.id.icon_image_view));
                // The listener is set on every bind, so a recycled item view always opens the item
                // now bound to it.
                holder.itemView.setOnClickListener(v -> onMenuItemClicked(item));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        return view;
    }

    private void onMenuItemClicked(PlusSectionCategory.PlusSectionMenuItem item) {
        // The parameter goes onto the item's own action object, not a copy, so it is still there
        // on later clicks.
        UIAction action = item.action;
        // Web pages and credits take their title from this parameter.
        action.addParameter("fullscreen_fragment", item.title);
        UIActionManager.performUIAction(requireActivity(), action);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so returning to this tab logs the screen again.
        AnalyticsManager.getAnalyticsManagerInstance().addScreen("PLUS", null, null);
    }
}
