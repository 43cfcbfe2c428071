/*
 * Shows the bookmarks tab as a toolbar layout titled with the bookmarks string, with a
 * BookmarksFragment placed in its child container.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;

/**
 * The bookmarks tab: a title bar above the bookmarks.
 */
public class BookmarksParentFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolbar_container_layout, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(R.string.bookmarks);
        // When the fragment is recreated, the child fragment manager restores the existing
        // BookmarksFragment, so a new one is added only on the first creation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.child_fragment_container, new BookmarksFragment()).commit();
        }
        return view;
    }
}
