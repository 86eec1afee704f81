/*
 * Reports the current display size in pixels from the resources' display metrics.
 */
package common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

/**
 * Size of the app's display area.
 */
public class ScreenMetrics {

    public static Size getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // These metrics follow the current orientation, so width and height swap on rotation.
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}
