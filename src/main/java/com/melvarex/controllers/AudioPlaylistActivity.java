/*
 * Hosts an AudioPlaylistFragment for one issue, with a floating button that acts as back. The
 * contentId and color come from the launching intent on first creation and from saved state
 * afterwards, and they are saved again on each onSaveInstanceState. A new fragment built from them
 * replaces the container's content in every onCreate.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.cerveaupsycho.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AudioPlaylistActivity extends AppCompatActivity {

    private String selectedContentId;
    private String color;
    private boolean rotated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_playlist_activity);

        // A null bundle means a first launch, so the intent extras are read; on recreation, the
        // saved copies are used.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            selectedContentId = intent.getStringExtra("contentId");
            color = intent.getStringExtra("color");
        } else {
            selectedContentId = savedInstanceState.getString("contentId");
            color = savedInstanceState.getString("color");
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> onBackPressed());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is replaced on each creation, recreation included, so the displayed
        // fragment always comes from the current contentId and color.
        ft.replace(R.id.main_fragment_container, AudioPlaylistFragment.newInstance(selectedContentId, color));
        // commitAllowingStateLoss commits even if state has already been saved.
        ft.commitAllowingStateLoss();
    }

    // Life cycle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("contentId", selectedContentId);
        outState.putString("color", color);
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs between onStart and onResume, so the flag is set here and
        // then cleared by onResume.
        if (savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation)
            rotated = true;
        else
            rotated = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        rotated = false;
    }

}
