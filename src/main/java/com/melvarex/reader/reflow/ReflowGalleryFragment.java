package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;
import com.melvarex.reader.ReaderPanelFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * The images of an article, one under the other.
 */
public class ReflowGalleryFragment extends ReaderPanelFragment {

    private static final String IMAGES = "images";

    /**
     * Image paths are relative to the reflow folder.
     */
    public static ReflowGalleryFragment newInstance(ArrayList<String> imagePaths) {
        ReflowGalleryFragment reflowGalleryFragment = new ReflowGalleryFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(IMAGES, imagePaths);
        reflowGalleryFragment.setArguments(args);
        return reflowGalleryFragment;
    }

    public ReflowGalleryFragment() {
        super(R.layout.reflow_gallery_layout);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout imagesLayout = view.findViewById(R.id.gallery_images_layout);
        String reflowPath = ((ReflowActivity) requireActivity()).getReflowPath();
        for (String imagePath : requireArguments().getStringArrayList(IMAGES)) {
            ImageView imageView = new ImageView(requireContext());
            imageView.setAdjustViewBounds(true);
            imagesLayout.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            Glide.with(this).load(new File(reflowPath, imagePath)).into(imageView);
        }
        view.findViewById(R.id.gallery_close_button).setOnClickListener(button -> dismissAllowingStateLoss());
        return view;
    }
}
