/*
 * When run, puts the text_loading string resource into the PosterTextTask's text view.
 */
package com.torrolin.invitationcardmaker.main;

import com.torrolin.invitationcardmaker.R;

class PosterTextRunnable implements Runnable {
    final PosterTextTask task;

    PosterTextRunnable(PosterTextTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.textView.setText(task.activity.getResources().getString(R.string.text_loading));
    }
}
