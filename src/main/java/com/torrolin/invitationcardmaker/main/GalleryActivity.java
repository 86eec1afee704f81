/*
 * Chooses pictures or videos for GalleryFragment from a boolean extra that defaults to false, so
 * an intent without "forVideos" opens the picture gallery.
 */
package com.torrolin.invitationcardmaker.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.designer.GalleryFragment;

/**
 * Saved pictures or, with the extra "forVideos", saved videos: hosts GalleryFragment.
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // android.R.id.content places the fragment in the activity's root view, so the screen
            // needs no layout file of its own.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, GalleryFragment.newInstance(getIntent().getBooleanExtra("forVideos", false)))
                    .commit();
        }
    }
}
