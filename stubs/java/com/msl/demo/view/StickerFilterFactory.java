// Stands in for com.msl.demo.view.StickerFilterFactory (com.msl.*, not served).
package com.msl.demo.view;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/** Colour filters for stickers. */
public class StickerFilterFactory {

    /**
     * Rotates the hue by filterType degrees, keeping luminance (the feColorMatrix hueRotate
     * matrix); alpha is unchanged.
     */
    public static ColorFilter createFilter(int filterType) {
        double rad = Math.toRadians(filterType);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        ColorMatrix matrix = new ColorMatrix(new float[]{
                0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
                0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
                0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
                0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(matrix);
    }
}
