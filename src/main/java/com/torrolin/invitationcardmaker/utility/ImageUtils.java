/*
 * Static helpers for drawing cards. They convert dp to pixels, fit an aspect ratio into a box,
 * pick power-of-two sample sizes, and build solid, tiled and badge bitmaps. Decoding either
 * measures bounds first or retries at smaller sizes when memory runs out. Deleting a saved design
 * reads its rows through DatabaseHandler, collects the files no other design uses, deletes the
 * rows, then deletes those files.
 */
package com.torrolin.invitationcardmaker.utility;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.TypedValue;

import com.msl.demo.view.Sticker;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Bitmap, size and file helpers.
 */
public class ImageUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The largest ratioWidth:ratioHeight box inside maxWidth x maxHeight, e.g. 2:3 in 600x600
     * gives [400, 600].
     */
    public static int[] fitSizeInts(int ratioWidth, int ratioHeight, int maxWidth, int maxHeight) {
        // Rounds each side on its own, so the result can differ from the exact ratio by up to one
        // pixel.
        float[] size = fitSize(ratioWidth, ratioHeight, maxWidth, maxHeight);
        return new int[]{Math.round(size[0]), Math.round(size[1])};
    }

    /** fitSizeInts without rounding. */
    public static float[] fitSize(int ratioWidth, int ratioHeight, int maxWidth, int maxHeight) {
        // Tries full height first. For 3:2 in 600x600 this gives 900, which is not below 600, so
        // the width-bound branch gives [600, 400].
        float width = (float) maxHeight * ratioWidth / ratioHeight;
        if (width < maxWidth) {
            return new float[]{width, maxHeight};
        }
        float height = (float) maxWidth * ratioHeight / ratioWidth;
        // The min keeps float error from pushing height past maxHeight.
        return new float[]{maxWidth, Math.min(height, maxHeight)};
    }

    /** The largest power-of-two sample size that keeps the shorter side at least minSide. */
    public static int computeMaxScale(int width, int height, int minSide) {
        // Doubles while the halved shorter side still reaches minSide. For 4000x3000 with minSide
        // 700 the shorter side is 3000: 1500 and 750 pass, 375 fails, so the result is 4.
        int shorter = Math.min(width, height);
        int sample = 1;
        while (shorter / (sample * 2) >= minSide) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap createColorBitmap(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Decodes a drawable subsampled by powers of two while it still covers reqWidth x reqHeight. */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sample = 1;
        // Both sides must stay at or above the request. For 2000x1500 with a 500x500 request, 2
        // keeps 1000x750 and 4 would give 500x375, so the sample is 2.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** The launcher icon as a watermark: 40 dp scaled by scale, at most a quarter of cardWidth. */
    public static Bitmap createLauncherBadge(Context context, int cardWidth, float scale) {
        // At density 2 and scale 1.5, 40 dp is 120 px. A 400 px card caps it at 100, so the side
        // is 100. The floor of 1 keeps createScaledBitmap from getting a zero size on tiny cards.
        int side = Math.max(1, Math.min(cardWidth / 4, (int) (dpToPx(context, 40) * scale)));
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bitmap badge = Bitmap.createScaledBitmap(icon, side, side, true);
        // createScaledBitmap can return the source itself when the size already matches, so the
        // icon is recycled only when a new bitmap came back.
        if (badge != icon) {
            icon.recycle();
        }
        return badge;
    }

    /** The drawable repeated over a new width x height bitmap. */
    public static Bitmap createTiledBitmap(Context context, int resId, int width, int height) {
        Bitmap tile = BitmapFactory.decodeResource(context.getResources(), resId);
        Paint paint = new Paint();
        // The REPEAT mode on both axes makes the tile start at the top-left and wrap as often as
        // the size needs.
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    /** Decodes the image; when memory runs out, tries again at half the size, up to 1/8. */
    public static Bitmap loadBitmapWithRetry(Uri uri, Context context) throws IOException {
        // Tries sample sizes 1, 2, 4 and 8 in turn.
        for (int sample = 1; ; sample *= 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // A fresh stream is opened for each try, because a failed decode has already consumed
            // the last one.
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                // A stream the decoder can't read gives null, which is returned as is.
                return BitmapFactory.decodeStream(in, null, options);
            } catch (OutOfMemoryError e) {
                // At 1/8 size the error is rethrown rather than shrinking further.
                if (sample >= 8) {
                    throw e;
                }
            } finally {
                // Each try's stream is closed whether it returns or throws.
                in.close();
            }
        }
    }

    /**
     * Deletes a saved design: its rows, plus its thumbnail, background image and sticker files
     * that no other design uses. Returns whether the rows were deleted.
     */
    public static boolean deleteCardImages(Context context, int templateId) {
        DatabaseHandler db = DatabaseHandler.fromContext(context);
        Template template = db.getTemplate(templateId);
        // Paths are gathered while the design's rows still exist, since its template and
        // components are read from them.
        ArrayList<String> files = new ArrayList<>();
        addIfUnshared(db, files, "THUMB_URI", template.getThumbUri(), templateId);
        addIfUnshared(db, files, "TEMP_PATH", template.getTempPath(), templateId);
        for (Sticker sticker : db.getComponents(templateId, "STICKER")) {
            String path = sticker.getStickerPath();
            // Empty and repeated paths are skipped. A sticker file is kept if countStickerUsage
            // reports any use.
            if (path != null && !path.equals("") && !files.contains(path)
                    && db.countStickerUsage(templateId, path) == 0) {
                files.add(path);
            }
        }
        // Files are removed only after the rows are gone, so a failed row delete leaves every file
        // on disk. The results of File.delete are not checked.
        if (!db.deleteTemplate(templateId)) {
            return false;
        }
        for (String path : files) {
            new File(path).delete();
        }
        return true;
    }

    private static void addIfUnshared(DatabaseHandler db, ArrayList<String> files, String column, String path, int templateId) {
        // Only values that start with "/" are treated as files. Any other value is never deleted.
        if (path == null || !path.startsWith("/")) {
            return;
        }
        SQLiteDatabase sql = db.getReadableDatabase();
        // Counts other designs whose column holds the same path. Any such row keeps the file.
        Cursor cursor = sql.rawQuery("SELECT COUNT(*) FROM TEMPLATES WHERE " + column + "=? AND TEMPLATE_ID!=?",
                new String[]{path, String.valueOf(templateId)});
        cursor.moveToFirst();
        int others = cursor.getInt(0);
        cursor.close();
        if (others == 0) {
            files.add(path);
        }
    }
}
