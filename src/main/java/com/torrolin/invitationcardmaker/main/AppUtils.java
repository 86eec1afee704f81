/*
 * Static state and helpers shared across screens. The screen size fields are filled lazily by
 * calculateScale when still 0 and then reused, so every stored template is scaled against the same
 * pair of values. Textures decoded by drawTexture stay in a map until clearCache or release. The
 * fonts load on first use or in init and are kept until release. The name tables are built once at
 * class load from a prefix and a count.
 */
package com.torrolin.invitationcardmaker.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torrolin.invitationcardmaker.InvitationCardMakerApplication;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.utility.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.BillingPaywall;

/**
 * App-wide static helpers: the usable screen size, fonts, panel animations, the bundled item
 * name tables and small bitmap helpers.
 */
public class AppUtils {

    /** Usable screen area (height less 105 dp), set by the start screens, read by the store. */
    public static int screenWidth, screenHeight;
    /** Ratio parts of the template CardRenderer drew last. */
    public static int sourceWidth, sourceHeight;
    /** Layout size of the template CardRenderer drew last. */
    public static int displayWidth, displayHeight;

    // Drawable names of the tileable textures; textureImages holds their thumbnails, same order.
    public static String[] textures = names("tex_", 12);
    public static String[] textureImages = names("tex_thumb_", 12);
    public static String[] backgroundImages = names("bg_", 12);

    /**
     * Each sticker set is its prefix followed by 1 to 8, for example sticker_party_1 to
     * sticker_party_8.
     */
    public static String[] mixedItems = names("sticker_mixed_", 8);
    public static String[] birthdayItems = names("sticker_birthday_", 8);
    public static String[] weddingItems = names("sticker_wedding_", 8);
    public static String[] engagementItems = names("sticker_engagement_", 8);
    public static String[] houseItems = names("sticker_house_", 8);
    public static String[] babyItems = names("sticker_baby_", 8);
    public static String[] partyItems = names("sticker_party_", 8);
    public static String[] anniversaryItems = names("sticker_anniversary_", 8);
    public static String[] collegeItems = names("sticker_college_", 8);
    public static String[] carsItems = names("sticker_cars_", 8);
    public static String[] cartoonsItems = names("sticker_cartoons_", 8);
    public static String[] decorationItems = names("sticker_decoration_", 8);
    public static String[] foodItems = names("sticker_food_", 8);
    public static String[] ribbonItems = names("sticker_ribbon_", 8);
    public static String[] shapesItems = names("sticker_shapes_", 8);
    public static String[] sportsItems = names("sticker_sports_", 8);
    public static String[] festivalItems = names("sticker_festival_", 8);
    public static String[] halloweenItems = names("sticker_halloween_", 8);
    public static String[] musicItems = names("sticker_music_", 8);
    public static String[] circleItems = names("sticker_circle_", 8);
    public static String[] loveItems = names("sticker_love_", 8);
    public static String[] natureItems = names("sticker_nature_", 8);
    public static String[] animalItems = names("sticker_animal_", 8);

    /**
     * Asset paths. createFromAsset fails if a file is missing.
     */
    private static final String HEADER_FONT = "Acumin-BdPro.otf";
    private static final String TEXT_FONT = "VERDANA.ttf";

    /**
     * Null until first use, and null again after release.
     */
    private static Typeface headerTypeface, textTypeface;
    /**
     * Keyed by drawable name. Both drawTexture and clearCache lock on this map.
     */
    private static final HashMap<String, Bitmap> textureCache = new HashMap<>();

    /**
     * Numbering starts at 1: names("bg_", 3) gives bg_1, bg_2, bg_3.
     */
    private static String[] names(String prefix, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = prefix + (i + 1);
        }
        return names;
    }

    /** Loads the fonts ahead of the screens that use them. */
    public static void init(Context context) {
        getHeaderTypeface(context);
        getTextTypeface(context);
    }

    /** Drops the fonts and the cached textures. */
    public static void release() {
        // Later getter calls load the fonts from assets again.
        headerTypeface = null;
        textTypeface = null;
        clearCache();
    }

    /** Frees the texture bitmaps kept by drawTexture. */
    public static void clearCache() {
        synchronized (textureCache) {
            for (Bitmap bitmap : textureCache.values()) {
                // A BitmapShader made earlier still points at its texture after this, so anything
                // drawing with one must be done before the cache is cleared.
                bitmap.recycle();
            }
            textureCache.clear();
        }
    }

    /** Bold font for headers, titles, tabs and buttons. */
    public static Typeface getHeaderTypeface(Context context) {
        if (headerTypeface == null) {
            headerTypeface = Typeface.createFromAsset(context.getAssets(), HEADER_FONT);
        }
        return headerTypeface;
    }

    /** Plain font for body text. */
    public static Typeface getTextTypeface(Context context) {
        if (textTypeface == null) {
            textTypeface = Typeface.createFromAsset(context.getAssets(), TEXT_FONT);
        }
        return textTypeface;
    }

    /** Slides a panel in from the bottom. */
    public static Animation getShowAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.slide_in);
    }

    /** Slides a panel out to the bottom. */
    public static Animation getHideAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.slide_out);
    }

    /**
     * Scale factors from a card stored for a srcWidth x srcHeight screen to this screen: the
     * wRatio:hRatio card is fitted into both areas, and [0] = width ratio, [1] = height ratio.
     */
    public static float[] calculateScale(Context context, int wRatio, int hRatio, int srcWidth, int srcHeight) {
        // Display metrics are used only when nothing has set the size yet. 105 dp is taken off the
        // height, as for the size the start screens store.
        if (screenWidth == 0 || screenHeight == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = (int) (metrics.heightPixels - ImageUtils.dpToPx(context, 105.0F));
        }
        // Both areas get the largest wRatio:hRatio box, and the ratio of the two boxes is the
        // scale. For example, boxes of 720x1280 and 1080x1920 give factors of 1.5 and 1.5.
        int[] src = ImageUtils.fitSizeInts(wRatio, hRatio, srcWidth, srcHeight);
        int[] dst = ImageUtils.fitSizeInts(wRatio, hRatio, screenWidth, screenHeight);
        // src is the divisor, so a zero-size source box gives Infinity or NaN rather than an
        // exception.
        return new float[]{(float) dst[0] / (float) src[0], (float) dst[1] / (float) src[1]};
    }

    /** An integer string (a texture size) scaled by factor, truncated. */
    public static int scaleValue(String value, float factor) {
        // parseInt throws on decimals or empty text. ("80", 1.5f) gives 120, and ("75", 1.5f)
        // gives 112, from 112.5.
        return (int) (Integer.parseInt(value) * factor);
    }

    /**
     * Comma-separated "x,y,x,y..." bounds with every x scaled by widthFactor and every y by
     * heightFactor, written with the given number of decimals.
     */
    public static String scaleBounds(String bounds, float widthFactor, float heightFactor, int decimals) {
        // Null and empty input are returned unchanged.
        if (bounds == null || bounds.equals("")) {
            return bounds;
        }
        String[] parts = bounds.split(",");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // Even indexes are x and odd ones are y, so the pairing depends on the list starting
            // with an x. For example, "10,20" with factors 2 and 3 gives "20,60" at 0 decimals or
            // "20.0,60.0" at 1.
            float value = Float.parseFloat(parts[i].trim()) * (i % 2 == 0 ? widthFactor : heightFactor);
            if (i > 0) {
                result.append(',');
            }
            // Locale.US keeps '.' as the decimal mark, so it can never be confused with the
            // separating commas. Math.round rounds halves up.
            result.append(decimals == 0 ? String.valueOf(Math.round(value))
                    : String.format(java.util.Locale.US, "%." + decimals + "f", value));
        }
        return result.toString();
    }

    /** The text of the named resource, e.g. ("string", "tab_color"). */
    public static String getResourceString(Context context, String type, String name) {
        // An unknown name gives 0, and getString then throws Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return context.getResources().getString(id);
    }

    /** The app's working folder DCIM/Invitation Card Maker/name (not created here). */
    public static File getAppFolder(String name) {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return new File(dcim, "Invitation Card Maker/" + name);
    }

    /** Draws the drawable into a new width x height bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // ARGB_8888 keeps the drawable's transparency. width and height must be positive, or
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole bitmap, so the drawable stretches to fill it. This also
        // changes the drawable's own bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Tiles the named drawable over target, each tile scaled to percent of its size. */
    public static void drawTexture(Context context, String drawableName, Bitmap target, int percent) {
        Bitmap texture;
        // Lookup and decode happen under the lock, so a name is decoded once even from several
        // threads. Drawing happens outside the lock.
        synchronized (textureCache) {
            texture = textureCache.get(drawableName);
            if (texture == null) {
                int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
                texture = BitmapFactory.decodeResource(context.getResources(), id);
                textureCache.put(drawableName, texture);
            }
        }
        // A percent of 0 or below means full size. 50 draws each tile at half its width and
        // height, so four times as many tiles cover the target.
        float scale = percent <= 0 ? 1f : percent / 100f;
        // REPEAT on both axes tiles the texture across the whole rect, starting at the bitmap's
        // top-left corner.
        BitmapShader shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        // Paints over the existing pixels of target, so target must be a mutable bitmap.
        new Canvas(target).drawRect(0, 0, target.getWidth(), target.getHeight(), paint);
    }

    /** Decodes the image subsampled by powers of two while it still covers maxWidth x maxHeight. */
    public static Bitmap loadFittedBitmap(Context context, Uri uri, float maxWidth, float maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and decodes no pixels.
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sample = 1;
        // Doubles the sample while the halved size still covers both limits. For example,
        // 4000x3000 with limits 1000x700 stops at 4 (1000x750), since 8 would give 500x375.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * A locked item the user chose to watch a video for: onReward runs once the rewarded ad is
     * earned. When no ad can be shown, a toast says so and nothing runs.
     */
    public static void showRewardedAd(Activity activity, final Runnable onReward) {
        // The cast requires the app's own application class.
        InvitationCardMakerApplication app = (InvitationCardMakerApplication) activity.getApplication();
        // shown is false both when there is no ad manager and when showRewardedAd reports that it
        // could not show.
        boolean shown = app.adManager != null && app.adManager.showRewardedAd(activity, 1, new BillingPaywall.Callback() {
            @Override
            public void onRewardEarned() {
                onReward.run();
            }

            @Override
            public void onPaywallFinished() {
            }
        });
        if (!shown) {
            Toast.makeText(activity, R.string.poster_no_ad, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds the file under its modification time. Files with the same time share the key's list,
     * so none of them is lost.
     */
    public static void addByModifiedTime(Map<Long, List<Uri>> files, File file) {
        // Keys are in milliseconds. A missing file has lastModified 0, so such files collect under
        // key 0.
        List<Uri> sameTime = files.get(file.lastModified());
        if (sameTime == null) {
            sameTime = new ArrayList<>();
            files.put(file.lastModified(), sameTime);
        }
        sameTime.add(Uri.fromFile(file));
    }

    /**
     * The options every list thumbnail loads with: no disk or memory cache, a tenth-size preview
     * first, no fade, and the placeholder and error art.
     */
    public static <T> RequestBuilder<T> asListThumbnail(RequestBuilder<T> request) {
        // Generic, so the same options apply to any resource type the builder loads. It returns
        // the configured builder for further chaining.
        return request.diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .thumbnail(0.1f)
                .dontAnimate()
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_error);
    }
}
