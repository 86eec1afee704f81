/*
 * Installs an insets listener that adds system-bar and display-cutout insets to a view's padding
 * on a chosen set of sides. The view's padding is captured once, when applyInsets runs, and every
 * inset pass adds to that fixed base. reapplyInsets only triggers a new pass; it needs applyInsets
 * to have installed the listener first.
 */
package util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Pads a view for the system bars when the window draws edge to edge (API 35 and up).
 */
public class EdgeToEdgeUtils {

    /**
     * Bit flags, one per side; they are combined with | and tested with &, so any subset fits in 0
     * to 15.
     */
    public static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;

    /**
     * Adds the system-bar insets to the view's own padding on the sides in the mask (LEFT | TOP |
     * RIGHT | BOTTOM, e.g. 15 = all, 7 = all but bottom, 13 = all but top).
     */
    public static void applyInsets(View view, final int sides) {
        // The padding is read before the listener exists, so repeated inset passes start from the
        // same base instead of adding insets on top of earlier ones.
        final int left = view.getPaddingLeft(), top = view.getPaddingTop();
        final int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // Each side checks its bit; with sides = 13 (1|4|8), 13 & TOP is 0, so the top keeps
            // its base padding while left, right and bottom gain the bar sizes.
            v.setPadding(left + ((sides & LEFT) != 0 ? bars.left : 0),
                    top + ((sides & TOP) != 0 ? bars.top : 0),
                    right + ((sides & RIGHT) != 0 ? bars.right : 0),
                    bottom + ((sides & BOTTOM) != 0 ? bars.bottom : 0));
            // The insets are returned as received rather than consumed, so dispatch can still pass
            // them on to the view's children.
            return windowInsets;
        });
        // Requests a first pass right away, so the padding is applied without waiting for the next
        // inset change.
        ViewCompat.requestApplyInsets(view);
    }

    /** Asks for the insets again, e.g. after the window regained focus. */
    public static void reapplyInsets(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
