/*
 * Hosts one LocalAudioFragment in the activity's root content area and sends the back key to it
 * first. This way the fragment can step back out of a folder before the activity itself closes.
 */
package com.torrolin.invitationcardmaker.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.designer.LocalAudioFragment;

/**
 * Lets the user pick an audio file from the device through LocalAudioFragment. The fragment
 * finishes this screen with RESULT_OK, isRawFile false and the file's resourcePath, which
 * RendererActivity reads for request 598.
 */
public class AudioListActivity extends AppCompatActivity {

    /**
     * Kept so that onBackPressed asks the same fragment instance that was added whether it used
     * the key.
     */
    private LocalAudioFragment audioFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioFragment = new LocalAudioFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, audioFragment).commit();
    }

    /** Back goes from a folder's files to the folder list first, and closes the screen from there. */
    @Override
    public void onBackPressed() {
        if (!audioFragment.handleBack()) {
            super.onBackPressed();
        }
    }
}
