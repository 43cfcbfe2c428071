package com.melvarex.controllers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the details of one issue; started with the extras contentId, action_json (reader
 * parameters), categoryId and color.
 */
public class IssueDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, IssueDetailsFragment.newInstance(
                            getIntent().getStringExtra("contentId"),
                            getIntent().getStringExtra("action_json"),
                            getIntent().getStringExtra("categoryId"),
                            getIntent().getStringExtra("color")))
                    .commit();
        }
    }
}
