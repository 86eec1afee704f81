/*
 * Holds an activity and a text view so that showText, callable from any thread, can hand a
 * PosterTextRunnable to runOnUiThread, which runs it on the main thread.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Activity;
import android.widget.TextView;

/**
 * Puts the editor's status text into textView on the UI thread (see PosterTextRunnable).
 */
class PosterTextTask {
    final Activity activity;
    final TextView textView;

    PosterTextTask(Activity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    void showText() {
        activity.runOnUiThread(new PosterTextRunnable(this));
    }
}
