package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bumptech.glide.Glide;
import com.melvarex.cerveaupsycho.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The images of an article, one under the other.
 */
public class ReflowGalleryFragment extends AppCompatDialogFragment {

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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reflow_gallery_layout, container, false);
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
