/*
 * Tests preview drawing the way the templates grid does it. A DynamicTemplateView is configured
 * with a 600 x 800 design frame and placed in a 300 x 300 cell, and CardRenderer is also called
 * directly. Designs are either inserted as USER rows or taken from bundled FREESTYLE rows. show()
 * attaches the view and idles the looper so the inline load task completes. Tests then read the
 * drawable's bitmap or the error background. Colours are compared with a tolerance of under 12 per
 * channel.
 */
package com.torrolin.invitationcardmaker.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.DynamicTemplateView;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.main.AppUtils;
import com.torrolin.invitationcardmaker.main.BitmapCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.adapter.TemplateAdapter;

/** Previews drawn the way the templates grid draws them: DynamicTemplateView's task and CardRenderer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardRendererTest {

    private Activity activity;
    private DatabaseHandler db;

    @Before
    public void setUp() {
        AppUtils.screenWidth = 600;
        AppUtils.screenHeight = 800;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The bitmap cache is static, so it is cleared to stop a preview from an earlier test
        // being reused for the same id.
        BitmapCache.getInstance().clear();
        TemplateAdapter.clicked = false;
        // A bare Activity hosts the view; no app screen is involved.
        activity = Robolectric.setupActivity(Activity.class);
        db = DatabaseHandler.fromContext(activity);
    }

    /** A saved 3:4 design in the 600 x 800 frame. */
    private int insertDesign(String profileType, String frameName, String color) {
        Template t = new Template();
        t.setThumbUri("");
        t.setFrameName(frameName);
        t.setRatio("3:4");
        t.setProfileType(profileType);
        t.setSeekValue("100");
        t.setType("USER");
        t.setTempPath("");
        t.setTempColor(color);
        t.setOverlayName("");
        t.setScreenWidth(600);
        t.setScreenHeight(800);
        return (int) db.insertTemplate(t);
    }

    /** Shows the template in a grid-sized cell and returns the view after its load has finished. */
    private DynamicTemplateView show(Template template) {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DynamicTemplateView view = new DynamicTemplateView(activity);
        view.configure(activity, 600, 800, template, true);
        root.addView(view, 300, 300);
        // Runs the posted load, so the drawable or error background is set before show() returns.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private Bitmap preview(Template template) {
        return ((BitmapDrawable) show(template).getDrawable()).getBitmap();
    }

    private Template byProfile(String type, String profileType) {
        for (Template t : db.getTemplatesByType(type)) {
            // Returns the first bundled row with that profile type.
            if (t.getProfileType().equals(profileType)) {
                return t;
            }
        }
        // The message names the profile type that has no bundled row.
        throw new AssertionError(profileType);
    }

    private static void assertColor(int expected, int actual) {
        // Checks only red, green and blue, allowing a difference of up to 11 each, and ignores
        // alpha.
        assertTrue(String.format("%08x vs %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void colourDesignWithTextRendersFromItsRows() {
        int id = insertDesign("Color", "", "C62828");
        TextElement text = new TextElement();
        text.setTemplateId(id);
        text.setText("Party");
        text.setFontName("default");
        text.setTextColor(Color.BLACK);
        text.setTextAlpha(100);
        text.setBgDrawable("0");
        text.setPosX(100);
        text.setPosY(300);
        text.setWidth(400);
        text.setHeight(200);
        text.setType("TEXT");
        text.setOrder(1);
        text.setFieldTwo("0,0");
        db.insertText(text);

        Bitmap bitmap = preview(db.getTemplate(id));

        // 3:4 fitted into the 300 x 300 half-width square.
        assertEquals(225, bitmap.getWidth());
        // The height limits the fit: 300 × 3/4 = 225 wide.
        assertEquals(300, bitmap.getHeight());
        assertColor(0xFFC62828, bitmap.getPixel(5, 5));
        // The text box at (100,300) sized 400 x 200 in the 600-wide frame scales by 225/600 =
        // 0.375 to x 37.5–187.5 and y 112.5–187.5. The loops scan that area.
        int dark = 0;
        for (int x = 38; x < 187; x++) {
            for (int y = 113; y < 187; y++) {
                // The background red channel is 0xC6 = 198, so red below 80 picks out black text
                // pixels.
                if (Color.red(bitmap.getPixel(x, y)) < 80) {
                    dark++;
                }
            }
        }
        assertTrue("text drawn: " + dark, dark > 50);
    }

    @Test
    public void bundledGradientAndTextureBackgroundsRender() {
        Bitmap gradient = preview(byProfile("FREESTYLE", "Gradient"));
        // TOP_BOTTOM from Color1 to Color2 of the bundled row.
        assertColor(-5051406, gradient.getPixel(gradient.getWidth() / 2, 1));
        // Samples rows 1 and height − 2, just inside the top and bottom edges.
        assertColor(-1982745, gradient.getPixel(gradient.getWidth() / 2, gradient.getHeight() - 2));

        Bitmap texture = preview(byProfile("FREESTYLE", "Texture"));
        // The centre of the preview is compared with pixel (0,0) of the tex_1 resource.
        int tex1 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.tex_1).getPixel(0, 0);
        assertColor(tex1, texture.getPixel(texture.getWidth() / 2, texture.getHeight() / 2));
    }

    @Test
    public void hiddenBackgroundOrStickerShowsTheErrorPlaceholder() {
        // A Background profile with frame bg_1 gives no drawable, and the view falls back to the
        // no_image background.
        DynamicTemplateView background = show(db.getTemplate(insertDesign("Background", "bg_1", "")));
        assertNull(background.getDrawable());
        assertEquals(R.drawable.no_image, shadowOf(background.getBackground()).getCreatedFromResId());

        int id = insertDesign("Color", "", "FFFFFF");
        Sticker sticker = new Sticker();
        sticker.setTemplateId(id);
        sticker.setResId("sticker_party_1");
        sticker.setStickerPath("");
        sticker.setType("STICKER");
        sticker.setWidth(200);
        sticker.setHeight(200);
        sticker.setStcOpacity(100);
        sticker.setColorType("colored");
        sticker.setOrder(1);
        db.insertComponent(sticker);
        // Here the background is a plain colour, so only the sticker row can cause the
        // placeholder.
        DynamicTemplateView withSticker = show(db.getTemplate(id));
        assertNull(withSticker.getDrawable());
        assertEquals(R.drawable.no_image, shadowOf(withSticker.getBackground()).getCreatedFromResId());
    }

    @Test
    public void unreadablePhotoBackgroundRendersAsNull() throws Exception {
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // The bytes are text, not an image, so decoding fails.
        out.write("not an image".getBytes());
        out.close();
        Template template = db.getTemplate(insertDesign("Temp_Path", "", ""));
        // The path is set only on the loaded object; render reads it from there, not from the
        // database.
        template.setTempPath(photo.getPath());

        // With an undecodable background, render returns null instead of a bitmap.
        assertNull(new CardRenderer(activity, 300, 300, 600, 800, null, false)
                .render(template, new HashMap<Integer, Object>(), 100, true));
    }
}
