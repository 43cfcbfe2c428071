/*
 * Places a toolbar titled with the string given to newInstance above a container that holds the
 * search page as a child fragment. The title is read from the arguments, so it is set again after
 * a recreation. The child is added only on first creation.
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
 * The publisher's search tab: a title bar above the search page.
 */
public class MCSearchParentFragment extends Fragment {

    private static final String TITLE = "title";

    public static MCSearchParentFragment newInstance(String title) {
        MCSearchParentFragment fragment = new MCSearchParentFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolbar_container_layout, container, false);
        ((Toolbar) view.findViewById(R.id.toolbar)).setTitle(requireArguments().getString(TITLE));
        // This is skipped after recreation, because the child fragment manager restores the
        // existing page with its saved WebView state, and a new fragment would replace it.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.child_fragment_container, new MCSearchFragment()).commit();
        }
        return view;
    }
}
