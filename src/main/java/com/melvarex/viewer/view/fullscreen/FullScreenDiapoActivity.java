/*
 * Hosts a SlidesView as its whole content, built from intent extras for the slides, looping, marks
 * and the auto-slide delay. The start index comes from the saved state when the activity is
 * recreated and from the intent otherwise. onSaveInstanceState stores the current index under the
 * same key, so a rotation keeps the slide.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;

import com.melvarex.viewer.view.SlidesView;

import java.util.ArrayList;

/**
 * A slideshow full screen: slides "path#scaleType#legend" from "diapo_slide_list_key", started at
 * "diapo_position_key", over the enrichment's colour.
 */
public class FullScreenDiapoActivity extends Activity {

    private SlidesView slidesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        ArrayList<String> slides = intent.getStringArrayListExtra("diapo_slide_list_key");
        int position = savedInstanceState != null ? savedInstanceState.getInt("diapo_position_key")
                : intent.getIntExtra("diapo_position_key", 0);
        // A missing slide list becomes an empty one, which SlidesView leaves blank.
        slidesView = new SlidesView(this, slides != null ? slides : new ArrayList<>(),
                intent.getBooleanExtra("diapo_is_repeated_key", false),
                intent.getBooleanExtra("diapo_show_marks_key", false),
                intent.getIntExtra("diapo_auto_slide_key", 0), position);
        int backgroundColor = intent.getIntExtra("background_color_key", Color.BLACK);
        // An enrichment colour with zero alpha would leave nothing drawn behind the slides, so
        // black is used instead. Partly transparent colours are kept as given.
        slidesView.setBackgroundColor(Color.alpha(backgroundColor) == 0 ? Color.BLACK : backgroundColor);
        setContentView(slidesView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("diapo_position_key", slidesView.getPosition());
    }
}
