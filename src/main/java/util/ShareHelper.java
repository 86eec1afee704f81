/*
 * Two-pass image decoding: a bounds-only pass chooses a power-of-two sample size, a second pass
 * decodes with it, and an exact rescale follows only if the result is still larger than maxSize.
 * Errors from either pass are sent to the ShareListener with a fixed tag, and the caller gets null
 * or the unscaled bitmap. The two activity-result hooks have empty bodies.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

import common.ShareListener;

/**
 * Loading and sizing of picked images, and the screens' shared activity-result hook.
 */
public class ShareHelper {

    /**
     * Shared result hook of the picker screens. No request code the app starts is handled here:
     * the screens handle their own results after this call.
     */
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode,
                                            Activity host, ShareListener listener) {
    }

    /** As handleActivityResult, for results that carry data. */
    public static void handleActivityResultData(Activity activity, int requestCode, int resultCode,
                                                Intent data, Activity host, ShareListener listener) {
    }

    /**
     * Decodes the image so that its longer side is at most maxSize. Failures go to the listener
     * and give null.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int maxSize, ShareListener listener) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so even
            // a very large image costs nothing to measure.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            // That stream has been read, so the second pass reopens the uri instead of reusing it.
            in.close();
            int sample = 1;
            // Doubles the sample while halving once more would still reach maxSize. For a 4000 px
            // side and maxSize 1000: 4000/2 = 2000 gives 2, 4000/4 = 1000 gives 4, and 4000/8 =
            // 500 stops, so the decode is about 1000 px.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            // Fresh options, so inJustDecodeBounds from the first pass is not carried into the
            // real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Power-of-two sampling is coarse. A 3000 px side with maxSize 1000 stops at sample 2
            // (3000/4 = 750 < 1000) and decodes at 1500, so it is scaled down to 1000 here. If the
            // decoder returned null, this line throws, and the catch logs it and returns null.
            if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
                bitmap = getResizedBitmap(bitmap, maxSize, maxSize, listener);
            }
            return bitmap;
        } catch (Exception e) {
            listener.logException(e, "Exception: loadBitmap");
            return null;
        }
    }

    /** The bitmap scaled, keeping its shape, to the largest size inside width x height. */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height, ShareListener listener) {
        // The smaller of the two ratios keeps the whole image inside the box. For 1200x800 into
        // 1000x1000, min(0.833, 1.25) = 0.833 gives 1000x667.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Math.max(1, …) keeps each side at least one pixel, since a very thin image could
        // otherwise round to zero.
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        try {
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } catch (OutOfMemoryError e) {
            listener.logException(e, "OutOfMemoryError: getResizedBitmap");
            return bitmap;
        }
    }
}
