package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.cerveaupsycho.R;
import com.melvarex.views.EditorSubscriptionView;

/**
 * The publisher subscription screen: sign in with the publisher's account, or sign out. The view
 * controller does the work; this fragment keeps it for the screen's life.
 */
public class EditorSubscriptionFragment extends Fragment {

    private EditorSubscriptionViewController editorSubscriptionViewController;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.editor_subscription_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editorSubscriptionViewController = new EditorSubscriptionViewController((EditorSubscriptionView) view);
        editorSubscriptionViewController.fillViewAdapterWithData();
    }
}
