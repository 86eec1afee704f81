/*
 * Checks AppUtils' screen-scaling math, the string helpers that scale bounds, font loading from
 * assets, and texture tiling into a bitmap.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode draws real pixels, so getPixel in the texture test reads what drawTexture
 * painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scaleMapsTheStoredCardOntoThisScreen() {
        AppUtils.screenWidth = 540;
        AppUtils.screenHeight = 960;
        // 3:4 stored on 1080x1920 is 1080x1440; here it is 540x720.
        assertArrayEquals(new float[]{0.5f, 0.5f}, AppUtils.calculateScale(context, 3, 4, 1080, 1920), 0.0001f);
        // 1:1 stored on 1080x1605 is 1080x1080; on a 1200x700 screen it is 700x700.
        AppUtils.screenWidth = 1200;
        AppUtils.screenHeight = 700;
        assertArrayEquals(new float[]{700f / 1080, 700f / 1080}, AppUtils.calculateScale(context, 1, 1, 1080, 1605), 0.0001f);
    }

    @Test
    public void boundsScaleXByWidthAndYByHeight() {
        // x and width scale by 0.5 and y and height by 2: 100→50, 200→400, 50→25, 50→100.
        assertEquals("50,400,25,100", AppUtils.scaleBounds("100,200,50,50", 0.5f, 2f, 0));
        // 20 × 0.667 = 13.34, which becomes 13.
        assertEquals(13, AppUtils.scaleValue("20", 0.667f));
    }

    @Test
    public void fontsComeFromAssets() {
        assertNotEquals(Typeface.DEFAULT, AppUtils.getHeaderTypeface(context));
        assertNotEquals(AppUtils.getHeaderTypeface(context), AppUtils.getTextTypeface(context));
    }

    @Test
    public void textureIsTiledOverTheTarget() {
        Bitmap target = Bitmap.createBitmap(100, 70, Bitmap.Config.ARGB_8888);
        AppUtils.drawTexture(context, AppUtils.textures[0], target, 50);
        // The same color at the top-left corner and near the bottom-right corner shows the texture
        // covers the whole 100x70 target.
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), target.getPixel(3, 3));
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), target.getPixel(97, 67));
    }
}
