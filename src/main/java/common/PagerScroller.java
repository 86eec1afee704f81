/*
 * A Scroller with a decelerating interpolator that forces every scroll, whatever duration the
 * caller asks for, to last 600 ms, so paging animates slowly.
 */
package common;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * ViewPager scroller that turns pages more slowly (set into ViewPager.mScroller by reflection).
 */
public class PagerScroller extends Scroller {

    private static final int DURATION = 600;

    public PagerScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is ignored, so flings and programmatic page changes run equally
        // long.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
