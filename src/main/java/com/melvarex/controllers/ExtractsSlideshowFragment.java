/*
 * Shows extract images full screen in a horizontal ViewPager2, one page per extract. newInstance
 * copies the list into an ArrayList so it can go into the arguments bundle as a Serializable.
 * onCreateView reads it back and serves it to an inline RecyclerView adapter whose pages are plain
 * ImageViews. Glide loads each large image, shows the thumbnail request until it arrives, and
 * shows a placeholder before either.
 */
package com.melvarex.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen slideshow of an issue's extract pages: each page shows its small image until the
 * large one has loaded. A tap on a page closes it.
 */
public class ExtractsSlideshowFragment extends DialogFragment {

    /**
     * This is Serializable so that a list of these can be held in the fragment arguments and
     * restored with them after recreation.
     */
    public static class IssueExtract implements Serializable {
        final String largeUrl;
        final String thumbUrl;

        public IssueExtract(String largeUrl, String thumbUrl) {
            this.largeUrl = largeUrl;
            this.thumbUrl = thumbUrl;
        }
    }

    public static ExtractsSlideshowFragment newInstance(String contentId, List<IssueExtract> extractList) {
        ExtractsSlideshowFragment fragment = new ExtractsSlideshowFragment();
        Bundle args = new Bundle();
        args.putString("contentId", contentId);
        // The list is copied into an ArrayList because putSerializable needs a Serializable value,
        // and List is not declared as one.
        args.putSerializable("extracts", new ArrayList<>(extractList));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A black full-screen theme with no title bar, so the pages take the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These are the arguments written by newInstance. The cast is unchecked because the bundle
        // hands back a plain Serializable.
        final List<IssueExtract> extracts = (List<IssueExtract>) requireArguments().getSerializable("extracts");
        ViewPager2 viewPager = new ViewPager2(requireContext());
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                // MATCH_PARENT on both axes, because ViewPager2 requires every page to fill it.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A tap on any page closes the whole dialog, not just that page.
                imageView.setOnClickListener(view -> dismiss());
                return new RecyclerView.ViewHolder(imageView) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                IssueExtract extract = extracts.get(position);
                // Requests are bound to this fragment, so Glide cancels them when its lifecycle
                // ends. The thumbnail shows until the large image replaces it.
                Glide.with(ExtractsSlideshowFragment.this)
                        .load(extract.largeUrl)
                        .thumbnail(Glide.with(ExtractsSlideshowFragment.this).load(extract.thumbUrl))
                        .placeholder(R.drawable.cover_placeholder)
                        .into((ImageView) holder.itemView);
            }

            @Override
            public int getItemCount() {
                return extracts.size();
            }
        });
        return viewPager;
    }
}
