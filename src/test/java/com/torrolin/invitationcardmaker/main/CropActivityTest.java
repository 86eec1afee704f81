/*
 * Robolectric tests for the crop screen, opened with a picked image URI and a ratio string in the
 * way the image-selection screens open it. picture() writes a 400×300 solid-color PNG to the cache
 * directory. The tests press Done or Back, then read the result code and the intent the activity
 * finished with. Native graphics mode is used so the bitmap is really drawn, compressed and
 * decoded.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.torrolin.invitationcardmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    private static Uri picture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "picked.png");
        // 400×300 gives the 4:3 ratio that the returned bitWidth/bitHeight are checked against.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opened as the Select screens open it: the picked image and their ratio string. */
    private static CropActivity open(String ratio, Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra("ratio", ratio).setData(uri);
        // visible() attaches the window, so the crop view is laid out before Done is pressed.
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void doneReturnsTheCropBoundsAtThePixelSizesRatio() throws Exception {
        Uri uri = picture();
        // A four-part ratio string; the crop bounds are expected to follow its 9:16 aspect.
        CropActivity activity = open("9:16:1080:1920", uri);

        activity.findViewById(R.id.doneButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(uri, result.getData());
        Rect bounds = result.getSourceBounds();
        // The 0.02 tolerance allows for the integer rounding of the crop rectangle's edges.
        assertEquals(9f / 16f, (float) bounds.width() / bounds.height(), 0.02f);
        int bitWidth = result.getIntExtra("bitWidth", 0);
        int bitHeight = result.getIntExtra("bitHeight", 0);
        assertEquals(4f / 3f, (float) bitWidth / bitHeight, 0.02f);
        // The crop must lie inside the bitmap, with one pixel of slack on the right and bottom
        // edges for rounding.
        assertTrue(bounds.left >= 0 && bounds.top >= 0 && bounds.right <= bitWidth + 1 && bounds.bottom <= bitHeight + 1);
    }

    @Test
    public void backCancelsTheCrop() throws Exception {
        // A two-part ratio string is also accepted.
        CropActivity activity = open("1:1", picture());

        activity.findViewById(R.id.backButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
