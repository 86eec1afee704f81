/*
 * Builds one card image from a Template. render first makes a background bitmap chosen by the
 * template's profile type: a decrypted asset, a tiled texture, a flat colour, a gradient or a file
 * on storage. It then may blend a blurred copy and an overlay drawable onto it, and draws stickers
 * and text elements in ascending key order through drawSticker and drawTextElement. render sets
 * the shared fields result, canvas, scaleX and scaleY, which every later drawing step reads, so it
 * must run before drawWatermark. When cancellable, it checks its AsyncTask and the static
 * TemplateAdapter.clicked flag between stages and returns null to abandon the work.
 */
package com.torrolin.invitationcardmaker.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import app.adapter.TemplateAdapter;

import com.msl.demo.view.Sticker;
import com.msl.demo.view.StickerFilterFactory;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.JniUtils;
import com.torrolin.invitationcardmaker.utility.FilterAdjuster;
import com.torrolin.invitationcardmaker.utility.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders template card bitmaps at a given display scale.
 */
public class CardRenderer {

    /**
     * Supplies resources, assets, JNI decryption and toasts. render casts it to Activity when the
     * template's alpha is above zero, so such templates need an Activity here.
     */
    private Context context;
    /**
     * Drawing surface over result, created by render once the background exists. drawWatermark
     * reuses it, so it is null until a render call gets that far.
     */
    Canvas canvas;
    /**
     * Size of the background bitmap, recorded in render and used to lay out the overlay's square
     * destination. The 200 defaults apply only before the first render.
     */
    int baseWidth = 200, baseHeight = 200;

    /**
     * Output size in pixels. render overwrites these from the size ratio and the display percent,
     * so each call starts from whatever the previous call left.
     */
    float layoutWidth, layoutHeight;
    /**
     * Coordinate space that sticker and text positions are stored in. render may shrink it to the
     * background's ratio.
     */
    int targetWidth, targetHeight;
    /**
     * When true, task must be non-null, since every cancel check calls task.isCancelled().
     */
    boolean cancellable = false;
    AsyncTask task;
    /**
     * Holds the background and then the finished card. It is kept after render returns so
     * drawWatermark can stamp it.
     */
    Bitmap result = null;
    /**
     * Output-to-target ratio, recomputed by render. For example, a 400-pixel layout over a
     * 1000-pixel target gives 0.4.
     */
    float scaleX = 1, scaleY = 1;

    /**
     * Only stores the sizes. The float targets are truncated to int here, and nothing is drawn
     * until render.
     */
    public CardRenderer(Context context, float displayWidth, float displayHeight,
                        float targetWidth, float targetHeight,
                        AsyncTask asyncTask, boolean isCancellable) {
        this.context = context;
        this.task = asyncTask;
        this.cancellable = isCancellable;
        this.targetWidth = (int) targetWidth;
        this.targetHeight = (int) targetHeight;
        this.layoutWidth = displayWidth;
        this.layoutHeight = displayHeight;
    }

    /**
     * Delegates to the binary search in findTextSize. renderText calls it with the range 5 to
     * 1000.
     */
    private int fitTextSize(int minSize, int maxSize, String text, RectF targetRect, TextPaint tempPaint) {
        return findTextSize(minSize, maxSize, text, targetRect, tempPaint);
    }

    /**
     * Renders a template at the given display scale percentage.
     *
     * @param template       The template to render
     * @param layers         Stickers and text elements keyed by drawing order
     * @param displayPercent Scale percentage (e.g. 50 = half-size)
     * @param isPreview      True to always fit the size ratio into the target dimensions
     * @return Rendered bitmap, or null if the task was cancelled or the background could not be
     *         made, such as a Temp_Path image that fails to load
     */
    public Bitmap render(Template template, HashMap<Integer, Object> layers,
                         int displayPercent, boolean isPreview) {

        // Calculate target & display dimensions
        String sizeRatio = template.getSizeRatio();

        // Three cases follow: a non-empty ratio outside preview, an empty ratio, and a non-empty
        // ratio in preview. The ratio is colon-separated text with the background width and height
        // first. Outside preview it may also carry the layout width and height as third and fourth
        // parts.
        if (!sizeRatio.equals("") && !isPreview) {
            String[] ratioParts = sizeRatio.split(":");

            // With layout parts present, the layout size is taken directly from them and the
            // target size is left as given.
            if (ratioParts.length > 2) {
                int layoutW = Integer.parseInt(ratioParts[2]);
                int layoutH = Integer.parseInt(ratioParts[3]);
                layoutWidth = layoutW;
                layoutHeight = layoutH;
            } else {
                int bgW = Integer.parseInt(ratioParts[0]);
                int bgH = Integer.parseInt(ratioParts[1]);

                // Otherwise both the target box and the layout box are handed to
                // ImageUtils.fitSizeInts with the background's width and height, and the returned
                // pairs replace them.
                int[] adjusted = ImageUtils.fitSizeInts(bgW, bgH, targetWidth, targetHeight);
                int[] adjustedLayout = ImageUtils.fitSizeInts(bgW, bgH, (int) layoutWidth, (int) layoutHeight);
                targetWidth = adjusted[0];
                targetHeight = adjusted[1];
                layoutWidth = adjustedLayout[0];
                layoutHeight = adjustedLayout[1];
            }
            // The first two ratio parts are published as the source size in AppUtils static fields
            // for other code to read.
            AppUtils.sourceWidth = Integer.parseInt(ratioParts[0]);
            AppUtils.sourceHeight = Integer.parseInt(ratioParts[1]);
        } else if (sizeRatio.equals("")) {
            // With no ratio the layout adopts the target size, so both scale factors are 1 before
            // the percent is applied.
            layoutWidth = targetWidth;
            layoutHeight = targetHeight;
        } else if (isPreview) {
            // sizeRatio is "bgW:bgH" - calculate display dimensions
            String[] sizeRatioArr = sizeRatio.split(":");
            int width = Integer.parseInt(sizeRatioArr[0]);
            int height = Integer.parseInt(sizeRatioArr[1]);

            int[] dimArr = ImageUtils.fitSizeInts(width, height, targetWidth, targetHeight);
            int[] dimArrLayout = ImageUtils.fitSizeInts(width, height, (int) layoutWidth, (int) layoutHeight);

            targetWidth = dimArr[0];
            targetHeight = dimArr[1];
            layoutWidth = dimArrLayout[0];
            layoutHeight = dimArrLayout[1];

            AppUtils.sourceWidth = width;
            AppUtils.sourceHeight = height;
        }

        // The percent is applied after the ratio fitting. For example, a fitted layout of 800 by
        // 600 at 50 becomes 400 by 300.
        layoutWidth = layoutWidth * displayPercent / 100;
        layoutHeight = layoutHeight * displayPercent / 100;

        // Store display dimensions globally
        AppUtils.displayWidth = (int) layoutWidth;
        AppUtils.displayHeight = (int) layoutHeight;

        // Scale factor for stickers/text positioned relative to source
        scaleX = layoutWidth / targetWidth;
        scaleY = layoutHeight / targetHeight;

        // Cancel check
        if (cancellable) {
            if (task.isCancelled()) {
                return null;
            } else if (TemplateAdapter.clicked) {
                task.cancel(true);
                return null;
            }
        }

        // The whole pipeline runs under an OutOfMemoryError handler that recycles the partly built
        // card and rethrows.
        try {
            // 1. Background (encrypted)
            if (template.getProfileType().equals("Background")) {
                // The encrypted background asset is decrypted to bytes through JNI. The first
                // decode reads only the image bounds so a sample size can be chosen before the
                // full decode.
                byte[] imageFile = JniUtils.decryptResourceJNI(
                        context, template.getResourceName());

                BitmapFactory.Options tempOpts = new BitmapFactory.Options();
                tempOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageFile, 0, imageFile.length, tempOpts);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // The shorter layout side and the encoded size go to ImageUtils.computeMaxScale,
                // whose result becomes the sample size for the real decode. The decoded image is
                // then cropped to the template ratio and stretched to the exact layout size.
                int px = (int) (layoutWidth < layoutHeight ? layoutWidth : layoutHeight);
                options.inSampleSize = ImageUtils.computeMaxScale(tempOpts.outWidth, tempOpts.outHeight, px);
                tempOpts.inJustDecodeBounds = false;
                result = BitmapFactory.decodeByteArray(imageFile, 0, imageFile.length, options);
                result = cropToAspect(result, template.getSizeRatio());
                result = Bitmap.createScaledBitmap(result, (int) layoutWidth, (int) layoutHeight, true);
            }
            // 2. Texture
            else if (template.getProfileType().equals("Texture")) {
                int drawableId = context.getResources().getIdentifier(
                        template.getResourceName(), "drawable", context.getPackageName());

                // The texture size is a percent, scaled by scaleX and truncated. For example, "60"
                // with scaleX 0.5 gives 30, while text that does not parse falls back to 100
                // without scaling.
                String texPercentStr = template.getTextureSize();
                float texPercent = 100;
                try {
                    texPercent = Integer.parseInt(texPercentStr);
                    texPercent = (int) (texPercent * scaleX);
                } catch (NumberFormatException nfe) {
                    texPercent = 100;
                }

                // A blank layout-sized bitmap is filled by AppUtils.drawTexture with the named
                // resource at that percent.
                result = Bitmap.createBitmap((int) layoutWidth, (int) layoutHeight,
                        Bitmap.Config.ARGB_8888);
                AppUtils.drawTexture(
                        context, template.getResourceName(), result, (int) texPercent);
                result = Bitmap.createScaledBitmap(result, (int) layoutWidth, (int) layoutHeight, true);
            }
            // 3. Color
            else if (template.getProfileType().equals("Color")) {
                // The colour value is hex text without the leading '#'. A value that fails number
                // parsing falls back to white.
                String hexStr = template.getColorValue();
                int color;
                try {
                    color = Color.parseColor("#" + hexStr);
                } catch (NumberFormatException nfe) {
                    color = Color.WHITE;
                }
                result = ImageUtils.createColorBitmap(color, (int) layoutWidth, (int) layoutHeight);
            }
            // 4. Gradient
            else if (template.getProfileType().equals("Gradient")) {
                try {
                    // The colour value holds JSON with Orient (a GradientDrawable.Orientation
                    // constant name), Color1 and Color2 as packed ints, Type, and Prog_radius for
                    // radial gradients. A JSONException is logged and leaves result null, so
                    // render returns null.
                    JSONObject jsonObject = new JSONObject(template.getColorValue());
                    String orient = jsonObject.getString("Orient");
                    int color1 = jsonObject.getInt("Color1");
                    int color2 = jsonObject.getInt("Color2");

                    GradientDrawable gradientDrawable = new GradientDrawable(
                            GradientDrawable.Orientation.valueOf(orient),
                            new int[]{color1, color2});
                    gradientDrawable.mutate();

                    // Gives the largest box of the template ratio that fits in the layout, or the
                    // layout itself when the ratio is empty.
                    int[] dimArr = sizeForRatio(
                            (int) layoutWidth, (int) layoutHeight, template.getSizeRatio());

                    // For LINEAR, the drawable is rendered as a square whose side is the fitted
                    // width, then cropped to the ratio and stretched to the layout size.
                    if (jsonObject.getString("Type").equals("LINEAR")) {
                        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                        result = AppUtils.drawableToBitmap(
                                gradientDrawable, dimArr[0], dimArr[0]);
                        result = cropToAspect(result, template.getSizeRatio());
                        result = Bitmap.createScaledBitmap(result, (int) layoutWidth, (int) layoutHeight, true);
                    } else {
                        gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                        // The radial radius is Prog_radius percent of the shorter fitted side, in
                        // integer arithmetic. For a 400 by 600 box and Prog_radius 50, the radius
                        // is 200.
                        if (dimArr[0] > dimArr[1]) {
                            gradientDrawable.setGradientRadius(dimArr[1] * jsonObject.getInt("Prog_radius") / 100);
                        } else {
                            gradientDrawable.setGradientRadius(dimArr[0] * jsonObject.getInt("Prog_radius") / 100);
                        }
                        result = AppUtils.drawableToBitmap(
                                gradientDrawable, dimArr[0], dimArr[1]);
                        result = Bitmap.createScaledBitmap(result, (int) layoutWidth, (int) layoutHeight, true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 5. Temp_Path (image loaded from a file path)
            else if (template.getProfileType().equals("Temp_Path")) {
                // The DCIM sticker folder must exist or be creatable before the template's file is
                // read. If creation fails, a toast is shown and result stays null, so render
                // returns null.
                File appImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File appImageFolder = new File(appImageDir, ".Invitation Card Maker Stickers/category1");
                boolean createSuccess = true;
                if (!appImageFolder.exists()) {
                    createSuccess = appImageFolder.mkdirs();
                }

                if (!createSuccess) {
                    Log.d("", "Can't create directory to save image.");
                    Toast.makeText(context, context.getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                } else {
                    appImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    appImageFolder = new File(appImageDir, ".Invitation Card Maker Stickers/category1");
                    if (appImageFolder.exists()) {
                        // The image comes from the template's own file path and is read only when
                        // that file exists. A load exception is logged and leaves result null,
                        // while OutOfMemoryError is rethrown to the outer handler.
                        File appImageFile = new File(template.getFilePath());
                        if (appImageFile.exists()) {
                            Uri uri;
                            try {
                                uri = Uri.fromFile(appImageFile);
                                result = Bitmap.createScaledBitmap(
                                        AppUtils.loadFittedBitmap(context, uri, layoutWidth, layoutHeight),
                                        (int) layoutWidth, (int) layoutHeight, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                throw e;
                            }
                        }
                    }
                }
            }

            // Reaching here with result null means no background was made, so nothing further is
            // drawn.
            if (result == null) {
                return null;
            }
            // Recorded before any layer is drawn, because the overlay step sizes its destination
            // from these.
            baseWidth = result.getWidth();
            baseHeight = result.getHeight();

            // A Canvas needs a mutable bitmap, and decoded or scaled bitmaps may be immutable, so
            // an immutable one is replaced by a mutable copy.
            if (!result.isMutable()) {
                result = result.copy(result.getConfig(), true);
            }
            canvas = new Canvas(result);

            // Cancel check
            if (cancellable) {
                if (task.isCancelled()) {
                    return null;
                } else if (TemplateAdapter.clicked) {
                    task.cancel(true);
                    return null;
                }
            }

            // 6. GPU Filter
            if (template.getAlpha() > 0) {
                Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                backgroundPaint.setAlpha(template.getAlpha());
                Bitmap filtered = applyGpuFilter((Activity) context, result);
                canvas.drawBitmap(filtered, 0, 0, backgroundPaint);
                filtered.recycle();
            }

            // Cancel check
            if (cancellable) {
                if (task.isCancelled()) {
                    return null;
                } else if (TemplateAdapter.clicked) {
                    task.cancel(true);
                    return null;
                }
            }

            // 7. Overlay
            if (!template.getOverlayName().equals("") && template.getOverlayAlpha() > 0) {
                int drawableId = context.getResources().getIdentifier(
                        template.getOverlayName(), "drawable", context.getPackageName());

                Bitmap bitmap = ImageUtils.decodeSampledResource(
                        context.getResources(), drawableId, (int) layoutWidth, (int) layoutHeight);
                Paint paint = new Paint();
                paint.setAlpha(template.getOverlayAlpha());

                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                Rect source = new Rect(0, 0, bitmapWidth, bitmapHeight);
                Rect destination;
                // The destination is a square with the background's longer side, centred on the
                // shorter axis so its overflow is clipped equally. For a 400 by 600 background,
                // diff is 100 and the square spans -100 to 500 horizontally. For 600 by 400, it
                // spans -100 to 500 vertically.
                if (baseHeight > baseWidth) {
                    int diff = (baseHeight - baseWidth) / 2;
                    destination = new Rect(-diff, 0,
                            baseHeight - diff, baseHeight);
                } else {
                    int diff = (baseWidth - baseHeight) / 2;
                    destination = new Rect(0, -diff,
                            baseWidth, baseWidth - diff);
                }
                canvas.drawBitmap(bitmap, source, destination, paint);

                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            // Cancel check
            if (cancellable) {
                if (task.isCancelled()) {
                    return null;
                } else if (TemplateAdapter.clicked) {
                    task.cancel(true);
                    return null;
                }
            }

            // A true result means the task was cancelled partway through the layers, so the partly
            // drawn card is not returned.
            if (drawLayers(canvas, template, layers)) {
                return null;
            }

            // The returned bitmap is the same object as the result field, so drawWatermark can
            // still draw on it.
            return result;

        } catch (OutOfMemoryError e) {
            // The partial card is recycled and the field cleared before the error is rethrown to
            // the caller.
            e.printStackTrace();
            if (result != null) {
                result.recycle();
                result = null;
            }
            throw e;
        }
    }

    /**
     * Needs a prior render that returned a bitmap, because it reads result and draws through
     * canvas. It places the launcher badge at the bottom-right corner, inset by 2dp scaled by
     * scaleX. For example, a 400-wide card, an 80-wide badge and 3 pixels of padding give x 317.
     * The card is modified in place and returned.
     */
    public Bitmap drawWatermark() {
        Bitmap logo = ImageUtils.createLauncherBadge(context, result.getWidth(), scaleX);

        float padding = ImageUtils.dpToPx(context, 2);
        padding = padding * scaleX;

        float x = result.getWidth() - logo.getWidth() - padding;
        float y = result.getHeight() - logo.getHeight() - padding;

        canvas.drawBitmap(logo, x, y, null);
        logo.recycle();
        return result;
    }

    /**
     * Draws text/sticker layers in key order.
     *
     * @return True if the task was cancelled during layer drawing
     */
    private boolean drawLayers(Canvas canvas, Template inputTemplate,
                               HashMap<Integer, Object> layers) {
        // Keys are sorted ascending, so lower keys are drawn first and end up beneath higher ones.
        // An empty map draws nothing and reports no cancellation.
        if (layers.size() != 0) {
            List<Integer> keys = new ArrayList<>(layers.keySet());
            Collections.sort(keys);
            int keyCount = keys.size();

            for (int i = 0; i < keyCount; i++) {
                try {
                    Object obj = layers.get(keys.get(i));

                    // Each value that is not a Sticker is cast to TextElement.
                    if (obj instanceof Sticker) {
                        Sticker sticker = (Sticker) obj;
                        drawSticker(canvas, sticker.getAssetName(), sticker.getFilePath(), sticker);
                    } else {
                        drawTextElement(canvas, (TextElement) obj);
                    }

                    // Cancel check in the loop
                    if (cancellable) {
                        if (task.isCancelled()) {
                            return true;
                        } else if (TemplateAdapter.clicked) {
                            task.cancel(true);
                            return true;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        return false;
    }

    /**
     * Draws a sticker layer at scaled position/size for display.
     */
    private void drawSticker(Canvas canvas, String assetPath, String filePath, Sticker sticker) {
        // Position/size are in source-image coordinates, scale up to display coordinates
        float left = sticker.getX() * scaleX;
        float top = sticker.getY() * scaleY;
        float width = sticker.getWidth() * scaleX;
        float height = sticker.getHeight() * scaleY;

        try {
            Bitmap bitmap;

            // An empty file path means the sticker is an encrypted bundled asset decrypted through
            // JNI. Otherwise it is read from the file path on storage.
            if (filePath.equals("")) {
                byte[] tempFile;
                tempFile = JniUtils.decryptResourceJNI(
                        context, assetPath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(tempFile, 0, tempFile.length, options);
            } else {
                // As for the Temp_Path background, the DCIM sticker folder must exist or be
                // creatable. If creation fails, a toast is shown and this sticker is skipped
                // without drawing.
                File appImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File appImageFolder = new File(appImageDir, ".Invitation Card Maker Stickers/category1");
                boolean createSuccess = true;
                if (!appImageFolder.exists()) {
                    createSuccess = appImageFolder.mkdirs();
                }

                if (!createSuccess) {
                    Log.d("", "Can't create directory to save image.");
                    Toast.makeText(context, context.getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    appImageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    appImageFolder = new File(appImageDir, ".Invitation Card Maker Stickers/category1");

                    bitmap = null;
                    if (appImageFolder.exists()) {
                        // The sticker file is loaded only when it exists. A load exception is
                        // logged and leaves bitmap null, so nothing is drawn for it.
                        File appImageFile = new File(filePath);
                        if (appImageFile.exists()) {
                            try {
                                Uri uri = Uri.fromFile(appImageFile);
                                bitmap = ImageUtils.loadBitmapWithRetry(uri, context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                throw e;
                            }
                        }
                    }
                }
            }

            // A null bitmap here skips the sticker without error.
            if (bitmap != null) {
                if (!bitmap.isMutable()) {
                    bitmap = bitmap.copy(bitmap.getConfig(), true);
                }
                // Adjust position and size to maintain aspect ratio
                float nativeBmpWidth = bitmap.getWidth();
                float nativeBmpHeight = bitmap.getHeight();
                // Fits the bitmap's aspect inside the sticker box and centres it. For example, a
                // 200x200 box with a 400x200 bitmap has ratio 2 and fittedHeight 100, so top moves
                // down 50 and the height becomes 100.
                float resultRatio = nativeBmpWidth / nativeBmpHeight;
                float fittedHeight = width / resultRatio;
                float fittedWidth = height * resultRatio;
                if (width <= width && fittedHeight <= height) {
                    top += (height - fittedHeight) / 2f;
                    height = fittedHeight;
                } else if (fittedWidth <= width && height <= height) {
                    left += (width - fittedWidth) / 2f;
                    width = fittedWidth;
                }

                int scaledStickerWidth = (int) width;
                int scaledStickerHeight = (int) height;
                // The box is truncated to whole pixels. A box under one pixel on either side is
                // skipped, since createScaledBitmap rejects sizes of zero or less.
                if (scaledStickerWidth > 0 && scaledStickerHeight > 0) {
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, scaledStickerWidth, scaledStickerHeight, true);
                    Paint paint = new Paint();
                    // Opacity is a percent mapped to Paint alpha. For example, 40 gives
                    // round(102.0) = 102.
                    paint.setAlpha(Math.round(sticker.getOpacity() / 100f * 255));
                    ColorFilter filter = null;
                    // LightingColorFilter with multiply 0 and add C replaces each pixel's colour
                    // channels with those of C while keeping its alpha. So a "white" sticker with
                    // a non-zero tint is drawn as a silhouette in the tint colour. For other
                    // colour modes, filter type 0 gives a white silhouette, 100 a black one, types
                    // 1 to 5 get no filter, and any other type is passed to StickerFilterFactory.
                    if (sticker.getColorMode().equals("white")) {
                        if (sticker.getTint() != 0) {
                            filter = new LightingColorFilter(0x000000, sticker.getTint());
                        }
                    } else {
                        if (sticker.getFilterType() == 0) {
                            filter = new LightingColorFilter(0x000000, Color.WHITE);
                        } else if (sticker.getFilterType() == 100) {
                            filter = new LightingColorFilter(0x000000, Color.BLACK);
                        } else if (sticker.getFilterType() < 1 || sticker.getFilterType() > 5) {
                            filter = StickerFilterFactory.createFilter(sticker.getFilterType());
                        }
                    }
                    if (filter != null) {
                        paint.setColorFilter(filter);
                    }
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    // Because preScale is composed after preRotate, points are mirrored first,
                    // then rotated about the centre of the scaled bitmap. Only then does
                    // postTranslate move them to left and top.
                    Matrix matrix = new Matrix();
                    int halfWidth = scaledStickerWidth / 2;
                    int halfHeight = scaledStickerHeight / 2;
                    matrix.preRotate(sticker.getRotation(), halfWidth, halfHeight);
                    if (sticker.getFlip() != 0) {
                        // Mirror horizontally around the center
                        matrix.preScale(-1f, 1f, halfWidth, halfHeight);
                    }
                    matrix.postTranslate(left, top);
                    canvas.drawBitmap(scaleBitmap, matrix, paint);
                    scaleBitmap.recycle();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Draws a TextElement onto the canvas at scaled position/size.
     */
    private void drawTextElement(Canvas canvas, TextElement textElement) {
        // Position/size are in source-image coordinates, scale up to display coordinates
        float left = textElement.getX() * scaleX;
        float top = textElement.getY() * scaleY;
        float width = textElement.getWidth() * scaleX;
        float height = textElement.getHeight() * scaleY;

        // The text box is truncated to whole pixels, and a box under one pixel on either side
        // draws nothing.
        int textAreaWidth = (int) width;
        int textAreaHeight = (int) height;
        if (textAreaWidth > 0 && textAreaHeight > 0) {
            Rect textRect = new Rect(0, 0, textAreaWidth, textAreaHeight);
            try {
                // renderText returns a bitmap exactly the size of textRect, with the text centred
                // vertically.
                Bitmap textResult = renderText(textElement, textRect, left, top);

                // Shape padding around the text
                float padding = ImageUtils.dpToPx(context, 1.5f);
                // Padding is 1.5dp rounded to whole pixels and then scaled. At density 2 and
                // scaleX 0.5 that is 3 times 0.5 = 1.5. The patch is then 3 pixels larger each way
                // and shifted 1.5 up and left, leaving the text itself at left and top.
                padding = Math.round(padding);
                padding = padding * scaleX;
                float paddingLeft = left - padding;
                float paddingTop = top - padding;
                int w = (int) ((width) + (padding * 2));
                int h = (int) ((height) + (padding * 2));

                Bitmap tempResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(tempResult);

                Paint patchPaint = new Paint();
                // A zero background colour gives a transparent patch.
                if (textElement.getBackgroundColor() != 0) {
                    patchPaint.setColor(textElement.getBackgroundColor());
                } else {
                    patchPaint.setColor(Color.TRANSPARENT);
                }
                patchPaint.setAntiAlias(true);
                patchPaint.setFilterBitmap(true);
                tempCanvas.translate(0, 0);
                // setAlpha replaces the alpha of the colour set above, so the element's alpha
                // alone decides how opaque the patch or texture is.
                patchPaint.setAlpha(textElement.getAlpha());

                // A drawable name of "0" means no texture. In that case a non-zero background
                // colour fills the whole padded patch, and otherwise the patch stays transparent.
                // A texture is tiled over a bitmap the size of the unpadded text box and drawn at
                // the patch origin.
                if (!textElement.getDrawableName().equals("0")) {
                    Bitmap bitmap = tileTexture(context, context.getResources().getIdentifier(
                            textElement.getDrawableName(), "drawable", context.getPackageName()),
                            (int) (textElement.getWidth() * scaleX),
                            (int) (textElement.getHeight() * scaleY),
                            scaleX, scaleY);
                    tempCanvas.drawBitmap(bitmap, 0, 0, patchPaint);
                    bitmap.recycle();
                } else if (textElement.getBackgroundColor() != 0) {
                    tempCanvas.drawPaint(patchPaint);
                }

                Paint drawPaint = new Paint();
                drawPaint.setAntiAlias(true);
                drawPaint.setFilterBitmap(true);
                // The text is drawn inset by the padding so the patch surrounds it evenly.
                tempCanvas.drawBitmap(textResult, padding, padding, drawPaint);

                // Rotate around center using stored rotation
                Matrix mat = new Matrix();
                // The patch centre is moved to the origin, rotated, then moved to paddingLeft +
                // halfW and paddingTop + halfH, so the rotation is about the patch centre. At zero
                // rotation the patch corner lands at paddingLeft, paddingTop. For example, with w
                // 100 the centre goes to paddingLeft + 50.
                int halfW = w / 2;
                int halfH = h / 2;
                // Translate origin to center, rotate, translate to position
                mat.preTranslate(-halfW, -halfH);
                mat.postRotate(textElement.getRotation());
                mat.postTranslate(paddingLeft + halfW, paddingTop + halfH);

                canvas.drawBitmap(tempResult, mat, drawPaint);

                // Both intermediate bitmaps are recycled after they are drawn onto the card.
                textResult.recycle();
                tempResult.recycle();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Renders text into a bitmap at the given text area dimensions and position.
     */
    private Bitmap renderText(TextElement inputTextElement, Rect rect, float left, float top) {
        String text = inputTextElement.getText();

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // Setting the display density on the paint keeps the StaticLayout measurement consistent
        // with the screen.
        textPaint.density = context.getResources().getDisplayMetrics().density;

        try {
            // Fonts other than "default" or empty are loaded from assets. A loading exception is
            // logged, and the paint keeps whatever typeface it already had.
            if (!inputTextElement.getFontPath().equals("default") && !inputTextElement.getFontPath().equals("")) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), inputTextElement.getFontPath());
                textPaint.setTypeface(typeface);
            } else {
                textPaint.setTypeface(Typeface.DEFAULT);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The text size is the largest size from 5 to 999 that findTextSize accepts for this box.
        // The RectF takes the box's width and height as its right and bottom, which matches the
        // box because it starts at the origin.
        textPaint.setTextSize(fitTextSize(5, 1000, text,
                new RectF(rect.left, rect.top, rect.width(), rect.height()), textPaint));

        textPaint.setColor(inputTextElement.getTextColor());
        // Text opacity is a percent, so 50 becomes round(127.5) = 128. The shadow colour gets the
        // same alpha so it fades with the text. Its blur radius is scaled by scaleX and it has no
        // offset.
        int opacity = Math.round((inputTextElement.getTextOpacity() / 100f) * 255f);
        textPaint.setAlpha(opacity);
        int shadowColorWithOpacity = ColorUtils.setAlphaComponent(
                inputTextElement.getShadowColor(), opacity);
        textPaint.setShadowLayer(inputTextElement.getShadowRadius() * scaleX,
                0, 0, shadowColorWithOpacity);

        StaticLayout textLayout;
        // Alignment "L" is left-aligned and "R" uses the opposite edge. Null or any other value
        // centres each line.
        if (inputTextElement.getAlignment() == null) {
            textLayout = new StaticLayout(text, textPaint, rect.width(),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        } else if (inputTextElement.getAlignment().equals("L")) {
            textLayout = new StaticLayout(text, textPaint, rect.width(),
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        } else if (inputTextElement.getAlignment().equals("R")) {
            textLayout = new StaticLayout(text, textPaint, rect.width(),
                    Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
        } else {
            textLayout = new StaticLayout(text, textPaint, rect.width(),
                    Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        }

        try {
            Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            canvas.save();

            int textHeight = textLayout.getHeight();
            // Vertical centring uses integer division. A 100-pixel box with 70 pixels of text
            // starts at 15, and text taller than the box starts above the top so it overflows both
            // edges equally.
            float textTop = (rect.height() - textHeight) / 2;

            canvas.translate(rect.left, textTop);
            textLayout.draw(canvas);

            canvas.restore();

            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Binary search between minSize and maxSize - 1 using compareTextFit. A negative result means
     * the size fits and the search moves up; a positive result means it is too big and the search
     * moves down, with lastBest tracking the top of the remaining range. For example, if sizes up
     * to 40 fit, the probes 502, 253, 128, 66, 35, 50, 42, 38, 40 and 41 narrow the range until
     * the loop ends and 40 is returned.
     */
    private int findTextSize(int minSize, int maxSize, String text, RectF targetRect, TextPaint tempPaint) {
        int low, high, middle;
        int lastBest = minSize;
        low = minSize;
        high = maxSize - 1;
        while (low <= high) {
            middle = (low + high) >>> 1;
            int comparison = compareTextFit(middle, text, targetRect, tempPaint);
            if (comparison < 0) {
                lastBest = low;
                low = middle + 1;
            } else {
                if (comparison <= 0) {
                    return middle;
                }
                high = middle - 1;
                lastBest = high;
            }
        }
        return lastBest;
    }

    public int compareTextFit(int textSize, String text, RectF targetRect, TextPaint tempPaint) {
        // Lays the text out at the box width and reports 1 (too big) as soon as a line other than
        // the last ends with neither a space nor a hyphen before the break, meaning a word had to
        // be split. Otherwise it measures the widest line. It returns -1 when a rectangle of that
        // width and the layout height, placed at the origin, lies inside targetRect, and 1
        // otherwise. Setting the paint size here is a side effect that renderText then overwrites.
        tempPaint.setTextSize(textSize);
        RectF textRect = new RectF();
        StaticLayout textLayout;

        int actualWidth = -1;

        textLayout = new StaticLayout(text, tempPaint, (int) targetRect.width(),
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

        textRect.bottom = textLayout.getHeight();

        for (int i = 0; i < textLayout.getLineCount(); i++) {
            final int end = textLayout.getLineEnd(i);
            // The last line may end anywhere, and end > 0 keeps charAt(end - 1) in range.
            if (i < textLayout.getLineCount() - 1 && end > 0) {
                if (!isWordBreak(text.charAt(end - 1), text.charAt(end))) {
                    return 1;
                }
            }
            // Line widths are truncated to whole pixels. actualWidth starts at -1, so the first
            // line always sets it.
            if (actualWidth < textLayout.getLineRight(i) - textLayout.getLineLeft(i)) {
                actualWidth = (int) textLayout.getLineRight(i) - (int) textLayout.getLineLeft(i);
            }
        }

        textRect.right = actualWidth;
        textRect.offsetTo(0, 0);

        if (targetRect.contains(textRect)) {
            return -1;
        } else {
            return 1;
        }
    }

    private Bitmap tileTexture(Context context, int assetId, int canvasWidth, int canvasHeight,
                               float scaleX, float scaleY) {
        // Non-positive factors fall back to 1, so they leave the texture at its decoded size.
        if (scaleX <= 0) {
            scaleX = 1;
        }
        if (scaleY <= 0) {
            scaleY = 1;
        }
        Rect tempRect = new Rect(0, 0, canvasWidth, canvasHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The resource is decoded, resized by the scale factors without filtering, and used as a
        // repeating shader, so the texture tiles across the whole canvasWidth by canvasHeight
        // bitmap. For example, a 200-pixel tile at scale 0.5 repeats every 100 pixels.
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), assetId, options);
        Bitmap scaleBMP = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scaleX), (int) (bmp.getHeight() * scaleY), false);
        BitmapShader shader = new BitmapShader(scaleBMP, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(shader);

        Bitmap tempBMP = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tempBMP);
        canvas.drawRect(tempRect, paint);
        return tempBMP;
    }

    private Bitmap applyGpuFilter(Activity activity, Bitmap bitmap) {
        // Runs a GPUImage Gaussian blur at the intensity FilterAdjuster maps from 100 and returns
        // the filtered bitmap from getBitmapWithFilterApplied, which render draws and recycles.
        // OutOfMemoryError is logged and rethrown.
        try {
            GPUImage gpuImage = new GPUImage(activity);
            GPUImageGaussianBlurFilter filter = new GPUImageGaussianBlurFilter();
            gpuImage.setFilter(filter);
            new FilterAdjuster(filter).setIntensity(100);
            gpuImage.requestRender();
            return gpuImage.getBitmapWithFilterApplied(bitmap);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Bitmap cropToAspect(Bitmap sourceBitmap, String sizeRatio) {
        // An empty ratio returns the input bitmap itself. Otherwise the first two colon-separated
        // parts set the crop ratio, so a four-part ratio crops by its background size.
        if (sizeRatio.equals("")) {
            return sourceBitmap;
        }
        String[] s = sizeRatio.split(":");
        return cropCenter(sourceBitmap, Integer.parseInt(s[0]), Integer.parseInt(s[1]));
    }

    public Bitmap cropCenter(Bitmap originalBitmap, int aspectRatioWidth, int aspectRatioHeight) {
        // ImageUtils.fitSize, given the ratio and the bitmap size, yields the crop box. A narrower
        // box crops a full-height strip centred horizontally, a shorter box crops a full-width
        // strip centred vertically, and a box equal to the bitmap returns the original. For
        // example, if it gives 800 by 800 for a 1000 by 800 bitmap, the crop starts at x 100.
        float width = originalBitmap.getWidth();
        float height = originalBitmap.getHeight();

        int aspectWidth = (int) width;
        int aspectHeight = (int) height;
        Bitmap croppedBitmap;

        float[] dimensions = ImageUtils.fitSize(aspectRatioWidth, aspectRatioHeight, aspectWidth, aspectHeight);
        float cropWidth = dimensions[0];
        float cropHeight = dimensions[1];

        if (cropWidth < width) {
            croppedBitmap = Bitmap.createBitmap(originalBitmap, (int) ((width - cropWidth) / 2), 0, (int) cropWidth, aspectHeight);
        } else {
            croppedBitmap = null;
        }
        if (cropHeight < height) {
            croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, (int) ((height - cropHeight) / 2), aspectWidth, (int) cropHeight);
        }

        if (cropWidth == width && cropHeight == height) {
            croppedBitmap = originalBitmap;
        }
        return croppedBitmap;
    }

    public int[] sizeForRatio(int maxWidth, int maxHeight, String ratioStr) {
        // An empty ratio keeps the full box. Otherwise the first two ratio parts are fitted inside
        // it.
        if (ratioStr.equals("")) {
            return new int[]{maxWidth, maxHeight};
        } else {
            String[] s = ratioStr.split(":");
            return fitSize(maxWidth, maxHeight, Integer.parseInt(s[0]), Integer.parseInt(s[1]));
        }
    }

    public int[] fitSize(float maxWidth, float maxHeight, int x, int y) {
        // Computes the ratio's height at full width and its width at full height, and keeps
        // whichever fits. For a 600 by 400 box and ratio 1:1, the width at full height is 400,
        // giving 400 by 400. For a 400 by 600 box, that width of 600 is too wide, so the height at
        // full width, 400, gives 400 by 400.
        float hScaledHeight = scaledHeight(x, y, maxWidth, maxHeight);
        float hScaledWidth = scaledWidth(x, y, maxWidth, maxHeight);
        if (hScaledWidth < maxWidth) {
            return new int[]{(int) maxWidth - (int) (maxWidth - hScaledWidth), (int) maxHeight};
        } else {
            if (hScaledHeight < maxHeight) {
                return new int[]{(int) maxWidth, (int) maxHeight - (int) (maxHeight - hScaledHeight)};
            } else {
                return new int[]{(int) maxWidth, (int) maxHeight};
            }
        }
    }

    private float scaledHeight(int x, int y, float maxWidth, float maxHeight) {
        // Height of an x:y shape stretched to maxWidth, for example 300 for 400 wide at 4:3.
        // maxHeight is not used.
        return (maxWidth * y) / x;
    }

    private float scaledWidth(int x, int y, float maxWidth, float maxHeight) {
        // Width of an x:y shape stretched to maxHeight, for example 400 for 300 high at 4:3.
        // maxWidth is not used.
        return (maxHeight * x) / y;
    }

    public boolean isWordBreak(char before, char after) {
        // Only the character before the break matters: a space or hyphen counts as a word
        // boundary, and the character after is not examined.
        return before == ' ' || before == '-';
    }
}
