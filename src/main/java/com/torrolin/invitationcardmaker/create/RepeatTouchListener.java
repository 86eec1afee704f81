/*
 * Repeats a click while a view is held down. On press it clicks once, shows the indicator and
 * schedules repeatRunnable after initialDelay. repeatRunnable then clicks every interval ms until
 * an up or cancel event hides the indicator and removes the pending callback.
 */
package com.torrolin.invitationcardmaker.create;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RepeatTouchListener implements View.OnTouchListener {
    /**
     * A Handler built with no arguments uses the constructing thread's looper, so repeats run on
     * that thread.
     */
    private Handler handler = new Handler();

    private int initialDelay;
    private final int interval;
    private final View.OnClickListener listener;
    private View pressedView;
    private ImageView indicator;

    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself before clicking; with initialDelay 400 and interval 100, clicks come
            // at 0, 400, 500, 600 ms and so on.
            handler.postDelayed(this, interval);
            listener.onClick(pressedView);
        }
    };

    /**
     * @param initialDelay The interval to wait before triggering first update.
     * @param interval     The interval between incremental updates in millis.
     * @param listener     The listener whose onClick() method will be called for each repeat.
     */
    public RepeatTouchListener(int initialDelay, int interval, ImageView indicator, View.OnClickListener listener) {
        // Only the listener is checked for null; indicator is used on every touch.
        if (listener == null)
            throw new IllegalArgumentException("null runnable");
        // Zero delays are allowed and make repeats run as soon as the handler can.
        if (initialDelay < 0 || interval < 0)
            throw new IllegalArgumentException("negative interval");

        this.initialDelay = initialDelay;
        this.interval = interval;
        this.listener = listener;
        this.indicator = indicator;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(indicator.getVisibility() == View.GONE) indicator.setVisibility(View.VISIBLE);
                // Drops any pending repeat, so a second down event does not leave two repeat
                // chains running.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, initialDelay);
                pressedView = view;
                pressedView.setPressed(true);
                listener.onClick(view);
                return true;

            // UP and CANCEL share the cleanup, which hides the indicator.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                indicator.setVisibility(View.GONE);
                handler.removeCallbacks(repeatRunnable);
                pressedView.setPressed(false);
                pressedView = null;
                return true;
        }

        // Other actions, such as move, are not consumed.
        return false;
    }
}
