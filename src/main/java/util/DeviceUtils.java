/*
 * Stateless static helpers. They convert dp to pixels with the display metrics, build a plain-text
 * summary of the device, OS and installed package version, and wrap a string resource in a span
 * that forces one typeface. The span sets the typeface for both measuring and drawing, so the
 * laid-out width matches the drawn text.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;

/**
 * Device facts and unit helpers.
 */
public class DeviceUtils {

    /**
     * applyDimension multiplies dp by the display density and the result is rounded to the nearest
     * pixel; at density 2.625, 16 dp gives 42 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Device, Android and app version lines for problem reports. */
    public static String getDeviceInfo(Context context) {
        // Stays empty when the package lookup fails, so the report still has an "App:" line, with
        // nothing after it.
        String app = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nApp: " + app;
    }

    /** The string resource set in the typeface. */
    public static CharSequence getStyledText(Context context, Typeface typeface, int stringRes) {
        SpannableString text = new SpannableString(context.getString(stringRes));
        text.setSpan(new TypefaceSpan(typeface), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Applied over the whole string by getStyledText; it only swaps the paint's typeface and
     * changes nothing else.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        /**
         * Also set here so that measuring uses the same glyph widths as drawing; setting it only
         * in updateDrawState could leave line breaks computed for another font.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
