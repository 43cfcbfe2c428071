/*
 * Feeds a RecyclerView with one ReflowArticleListItemView row per ArticleListItemViewAdapter
 * entry, binding each row by its position.
 */
package com.melvarex.reader.reflow;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewAdapter;
import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewHolder;

import java.util.List;

public class ReflowArticleListAdapter extends RecyclerView.Adapter<ArticleListItemViewHolder> {

    private final List<ArticleListItemViewAdapter> articleListItemViewAdapterList;

    /**
     * The list is kept by reference, so the caller must notify the adapter after changing it.
     */
    public ReflowArticleListAdapter(@NonNull List<ArticleListItemViewAdapter> articleListItemViewAdapterList) {
        this.articleListItemViewAdapterList = articleListItemViewAdapterList;
    }

    @Override
    public ArticleListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the row layout's root to be a ReflowArticleListItemView.
        ReflowArticleListItemView reflowArticleListItemView = (ReflowArticleListItemView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.reflow_articles_list_row_layout, parent, false);
        return new ArticleListItemViewHolder(reflowArticleListItemView);
    }

    @Override
    public void onBindViewHolder(ArticleListItemViewHolder holder, int position) {
        // fillViewWithData resets background, texts and visibilities, so a recycled row keeps
        // nothing from its previous item.
        holder.getReflowArticleListItemView().fillViewWithData(articleListItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return articleListItemViewAdapterList.size();
    }

}
