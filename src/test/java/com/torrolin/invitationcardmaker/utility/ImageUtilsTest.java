/*
 * Tests ImageUtils' size arithmetic and its card deletion. fitSizeInts and fitSize scale a
 * width:height ratio to the largest size inside a box. computeMaxScale picks a downsampling factor
 * that keeps the shorter side at or above a limit. deleteCardImages removes a design's rows and
 * files but keeps any sticker file that another design still references.
 */
package com.torrolin.invitationcardmaker.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.msl.demo.view.Sticker;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.main.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void ratioIsFittedInsideTheBox() {
        // 2:3 in 600 x 600: height limits, so the width is 600 × 2/3 = 400.
        assertArrayEquals(new int[]{400, 600}, ImageUtils.fitSizeInts(2, 3, 600, 600));
        assertArrayEquals(new int[]{1080, 1080}, ImageUtils.fitSizeInts(1, 1, 1080, 1605));
        // 16:9 in 1080 x 1605: width limits, giving 1080 × 9/16 = 607.5, which the int version
        // gives as 608.
        assertArrayEquals(new int[]{1080, 608}, ImageUtils.fitSizeInts(16, 9, 1080, 1605));
        assertArrayEquals(new int[]{1080, 1920}, ImageUtils.fitSizeInts(9, 16, 1080, 1920));
        assertArrayEquals(new float[]{1080f, 607.5f}, ImageUtils.fitSize(16, 9, 1080, 1605), 0.001f);
    }

    @Test
    public void sampleSizeKeepsTheShorterSide() {
        // 3000/4 = 750 stays at or above 700, while 3000/5 = 600 would not. For 800 x 600 the
        // shorter side is already below 700, so the result is 1.
        assertEquals(4, ImageUtils.computeMaxScale(4000, 3000, 700));
        assertEquals(1, ImageUtils.computeMaxScale(800, 600, 700));
    }

    @Test
    public void deletingADesignRemovesRowsAndUnsharedFiles() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
        DatabaseHandler db = DatabaseHandler.fromContext(context);
        File dir = context.getExternalFilesDir(null);
        File thumb = newFile(dir, "thumb.png");
        File background = newFile(dir, "background.png");
        File ownSticker = newFile(dir, "own.png");
        File sharedSticker = newFile(dir, "shared.png");

        int id = (int) db.insertTemplate(template(thumb.getPath(), background.getPath()));
        db.insertComponent(sticker(id, ownSticker.getPath()));
        db.insertComponent(sticker(id, sharedSticker.getPath()));
        // A second design references sharedSticker, so that file must survive the deletion.
        int other = (int) db.insertTemplate(template("", ""));
        db.insertComponent(sticker(other, sharedSticker.getPath()));

        // Returns true when the deletion succeeds.
        assertTrue(ImageUtils.deleteCardImages(context, id));

        // Only the other USER design remains.
        assertEquals(1, db.countTemplatesByType("USER"));
        assertEquals(0, db.getComponents(id, "STICKER").size());
        assertFalse(thumb.exists());
        assertFalse(background.exists());
        assertFalse(ownSticker.exists());
        // sharedSticker is kept because the other design's row still points to it.
        assertTrue(sharedSticker.exists());
        assertEquals(1, db.getComponents(other, "STICKER").size());
    }

    private static File newFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    private static Template template(String thumb, String background) {
        Template template = new Template();
        template.setThumbUri(thumb);
        template.setFrameName("");
        template.setRatio("3:4");
        template.setProfileType("Temp_Path");
        template.setSeekValue("0");
        template.setType("USER");
        template.setTempPath(background);
        template.setTempColor("");
        template.setOverlayName("");
        return template;
    }

    private static Sticker sticker(int templateId, String path) {
        Sticker sticker = new Sticker();
        sticker.setTemplateId(templateId);
        sticker.setResId("");
        sticker.setType("STICKER");
        sticker.setStickerPath(path);
        sticker.setColorType("colored");
        return sticker;
    }
}
