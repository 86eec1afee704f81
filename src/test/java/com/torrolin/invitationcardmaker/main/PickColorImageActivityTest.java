/*
 * Robolectric tests for PickColorImageActivity. They give it a picture that is red on the left
 * half and blue on the right through PosterActivity's static colorPickSource. They record what it
 * hands back through the static colorPickerHost. setUp fills both statics before each test,
 * because the activity needs them when open() builds it. The listener writes the colour in hex,
 * then way, then visiPosition, so each test compares a single string.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torrolin.invitationcardmaker.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickColorImageActivityTest {

    /**
     * Collects the host callback's arguments as "hex way position". A new test instance gets a new
     * builder, so it starts empty in every test.
     */
    private final StringBuilder picked = new StringBuilder();

    @Before
    public void setUp() {
        // The editor's picture: left half red, right half blue.
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        canvas.drawRect(100, 0, 200, 100, paint);
        PosterActivity.colorPickSource = source;
        PosterActivity.colorPickerHost = (SelectionListener) (color, way, visiPosition) ->
                picked.append(Integer.toHexString(color)).append(' ').append(way).append(' ').append(visiPosition);
    }

    private static PickColorImageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickColorImageActivity.class)
                .putExtra("way", "text").putExtra("visiPosition", 3).putExtra("color", Color.GREEN);
        return Robolectric.buildActivity(PickColorImageActivity.class, intent).setup().get();
    }

    @Test
    public void touchedColourGoesToTheHostOnYes() {
        PickColorImageActivity activity = open();
        View image = activity.findViewById(R.id.sqChose_PickColor);
        long now = SystemClock.uptimeMillis();
        // x is three quarters of the view's layout width. The sample assertion below expects that
        // point to fall in the blue right half of the 200-pixel picture.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getLayoutParams().width * 3 / 4f, 10, 0));

        assertEquals(Color.BLUE, ((ColorDrawable) activity.findViewById(R.id.picColor_sample).getBackground()).getColor());
        activity.findViewById(R.id.btnYes_PickColor).performClick();

        // Color.BLUE is 0xff0000ff, so toHexString gives "ff0000ff". "text" and 3 are the way and
        // visiPosition extras set in open().
        assertEquals("ff0000ff text 3", picked.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noHandsTheHostNoColour() {
        PickColorImageActivity activity = open();

        activity.findViewById(R.id.btnNo_PickColor).performClick();

        // No passes colour 0, which toHexString writes as "0", and not the green from the intent's
        // "color" extra.
        assertEquals("0 text 3", picked.toString());
        assertTrue(activity.isFinishing());
    }
}
