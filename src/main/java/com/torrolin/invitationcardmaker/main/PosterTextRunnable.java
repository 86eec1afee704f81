package com.torrolin.invitationcardmaker.main;

class PosterTextRunnable implements Runnable {
    final PosterTextTask task;

    PosterTextRunnable(PosterTextTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Changes a view, so this must run on the UI thread.
        task.textView.setText(task.activity.getResources().getString(2131820989));
    }
}
