/*
 * Scales and fades each ViewPager page by its distance from the centre, capped at one page width.
 */
package common;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages shrink a little and fade as they move off screen.
 */
public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Position 0 is the centred page. Pages at ±1 or beyond get the full effect: scale 0.85
        // and alpha 0.5. At 0.5 the result is scale 0.925 and alpha 0.75.
        float offset = Math.min(1f, Math.abs(position));
        float scale = 1f - 0.15f * offset;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - 0.5f * offset);
    }
}
