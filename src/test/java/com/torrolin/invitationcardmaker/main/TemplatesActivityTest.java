/*
 * Robolectric tests of TemplatesActivity's grid for FREESTYLE and USER designs, using native
 * graphics so previews are real bitmaps. setUp resets static state that would otherwise carry over
 * between tests (AppUtils screen size, BitmapCache, TemplateAdapter.clicked) and makes AsyncTasks
 * run inline. open() builds the activity with the "edit" extra, then advances the looper so
 * previews finish loading. The tests insert rows through DatabaseHandler before opening, then tap
 * cells, long-click for the delete dialog, or drive the premium dialog. They check the started
 * intents, preview pixels, database rows and files on disk.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import app.adapter.TemplateAdapter;

/** Home's "Free designs" and "My designs" rows open this screen with edit FREESTYLE or USER. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h1000dp")
public class TemplatesActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private DatabaseHandler db;

    @Before
    public void setUp() {
        // Splash sets the screen size before the bundled designs are imported.
        AppUtils.screenWidth = 320;
        // These match the screen width and height userDesign stores, so saved designs are drawn at
        // the size they were made at.
        AppUtils.screenHeight = 895;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // BitmapCache and TemplateAdapter.clicked are static, so they keep values from earlier
        // tests unless reset here.
        BitmapCache.getInstance().clear();
        TemplateAdapter.clicked = false;
        // A fresh handle per test; the test inserts rows through it before the activity opens.
        db = DatabaseHandler.fromContext(context);
    }

    private static ActivityController<TemplatesActivity> open(String edit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TemplatesActivity.class)
                .putExtra("edit", edit);
        ActivityController<TemplatesActivity> controller =
                Robolectric.buildActivity(TemplatesActivity.class, intent).setup();
        // Previews load after setup, so the looper is advanced before any cell is read.
        idle();
        return controller;
    }

    private static void idle() {
        // Four steps of 100 ms give 400 ms of looper time.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static RecyclerView grid(TemplatesActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    private static View cell(TemplatesActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws if the cell is off screen.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_OutputView);
    }

    private static Bitmap preview(TemplatesActivity activity, int position) {
        // The cast assumes the preview has already been set as a BitmapDrawable.
        return ((BitmapDrawable) ((android.widget.ImageView) cell(activity, position)).getDrawable()).getBitmap();
    }

    /**
     * A plain Color-profile design of type USER in a 3:4 ratio, so it appears under "My designs"
     * with a solid background of the given hex colour.
     */
    private static Template userDesign(String color) {
        Template t = new Template();
        t.setThumbUri("");
        t.setFrameName("");
        t.setRatio("3:4");
        t.setProfileType("Color");
        t.setSeekValue("100");
        t.setType("USER");
        t.setTempPath("");
        t.setTempColor(color);
        t.setOverlayName("");
        t.setScreenWidth(320);
        t.setScreenHeight(895);
        return t;
    }

    private int insertUserDesign(String color) {
        // insertTemplate returns the row id as a long; it is narrowed to the int template id.
        return (int) db.insertTemplate(userDesign(color));
    }

    private static File writePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A solid blue 30 x 40 PNG, so each file is a real, decodable image.
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static boolean adsDisabled() {
        // Premium state is read from the default preferences key isAdsDisabled, defaulting to
        // false.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("isAdsDisabled", false);
    }

    @Test
    public void freeDesignsShowTheBundledDesignsAndATapOpensTheEditorWithItsId() {
        TemplatesActivity activity = open("FREESTYLE").get();

        // The bundled database holds three FREESTYLE designs.
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(((android.widget.ImageView) cell(activity, i)).getDrawable() instanceof BitmapDrawable);
        }
        // newest is the highest FREESTYLE id. Cell 0 must open it, which also shows the list is
        // ordered newest first.
        int newest = 0;
        for (Template t : db.getTemplatesByType("FREESTYLE")) {
            newest = Math.max(newest, t.getTemplateId());
        }

        cell(activity, 0).performClick();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PosterActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1124, started.requestCode);
        assertEquals(newest, started.intent.getIntExtra("resourceName", -1));
        // The default is true, so a missing extra fails the check.
        assertFalse(started.intent.getBooleanExtra("loadUserFrame", true));
        assertEquals("FREE_TEMP", started.intent.getStringExtra("Temp_Type"));
    }

    @Test
    public void myDesignsAreListedNewestFirst() {
        insertUserDesign("FF0000");
        insertUserDesign("00FF00");
        insertUserDesign("0000FF");

        TemplatesActivity activity = open("USER").get();

        assertEquals(3, grid(activity).getAdapter().getItemCount());
        // Inserted red, green, blue; the newest, blue, comes first. Pixel (2,2) lies in the solid
        // background.
        assertEquals(Color.BLUE, preview(activity, 0).getPixel(2, 2));
        assertEquals(Color.GREEN, preview(activity, 1).getPixel(2, 2));
        assertEquals(Color.RED, preview(activity, 2).getPixel(2, 2));
        // One to four designs show how to reach the design options.
        assertEquals(context.getString(R.string.DesignOptionsInstruction),
                ((TextView) activity.findViewById(R.id.txt_dialog)).getText().toString());
    }

    @Test
    public void aDesignSavedAgainInTheEditorShowsItsNewPreviewBackInTheList() {
        insertUserDesign("FF0000");
        ActivityController<TemplatesActivity> controller = open("USER");
        Bitmap before = preview(controller.get(), 0);
        cell(controller.get(), 0).performClick();
        Intent editor = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // Pausing and stopping here lets the later start().resume() go through the same steps as
        // coming back from the editor.
        controller.pause().stop();

        // The editor stores the design again (under the same id, the newest) with a new text.
        PosterActivity poster = Robolectric.buildActivity(PosterActivity.class, editor).setup().get();
        // Steps the clock 10 ms at a time until the editor's loading dialog closes, so the buttons
        // act on a loaded design.
        while (poster.loadingDialog.isShowing()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        poster.findViewById(R.id.btn_add_text).performClick();
        poster.findViewById(R.id.btn_save).performClick();
        // Resuming should reload the grid from the database.
        controller.start().resume();
        idle();

        assertEquals(1, grid(controller.get()).getAdapter().getItemCount());
        // The preview differs from before because the saved design now has text.
        assertFalse(before.sameAs(preview(controller.get(), 0)));
    }

    @Test
    public void noDesignsShowTheEmptyState() {
        TemplatesActivity activity = open("USER").get();

        // With no designs, no adapter is set at all.
        assertNull(grid(activity).getAdapter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_dialog).getVisibility());
        assertEquals(context.getString(R.string.NoDesigns),
                ((TextView) activity.findViewById(R.id.txt_dialog)).getText().toString());
    }

    @Test
    public void deleteRemovesTheDesignItsRowsAndFilesAndRefreshesTheList() throws IOException {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File background = writePng(new File(pictures, "Background/Background_1.png"));
        File thumb = writePng(new File(pictures, "Thumbnail/thumb_1.png"));
        File stickerFile = writePng(new File(pictures, "Sticker/sticker_1.png"));
        Template design = userDesign("");
        design.setProfileType("Temp_Path");
        design.setTempPath(background.getPath());
        design.setThumbUri(thumb.getPath());
        // The design uses a Temp_Path background and a thumbnail on disk, plus one sticker row and
        // one text row, so deletion has rows and files of each kind to remove.
        int id = (int) db.insertTemplate(design);
        Sticker sticker = new Sticker();
        sticker.setTemplateId(id);
        sticker.setStickerPath(stickerFile.getPath());
        sticker.setType("STICKER");
        sticker.setWidth(100);
        sticker.setHeight(100);
        sticker.setColorType("colored");
        sticker.setOrder(1);
        db.insertComponent(sticker);
        TextElement text = new TextElement();
        text.setTemplateId(id);
        text.setText("Party");
        text.setFontName("default");
        text.setBgDrawable("0");
        text.setWidth(200);
        text.setHeight(80);
        text.setOrder(2);
        db.insertText(text);

        TemplatesActivity activity = open("USER").get();
        assertEquals(1, grid(activity).getAdapter().getItemCount());

        // A long click opens the design options, and delete then opens the confirmation.
        cell(activity, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // The confirmation's "no" button (labelled OK) deletes; "yes" only closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.no).performClick();
        idle();

        // getTemplate for a deleted id returns an object with a null type rather than null.
        assertNull(db.getTemplate(id).getType());
        assertEquals(0, db.getTemplatesByType("USER").size());
        assertEquals(0, db.getTextInfos(id).size());
        assertEquals(0, db.getComponents(id, "STICKER").size());
        assertFalse(background.exists());
        assertFalse(thumb.exists());
        assertFalse(stickerFile.exists());
        assertEquals(0, grid(activity).getAdapter().getItemCount());
        // No stale item views remain in the RecyclerView.
        assertEquals(0, grid(activity).getChildCount());
        assertEquals(context.getString(R.string.NoDesigns),
                ((TextView) activity.findViewById(R.id.txt_dialog)).getText().toString());
    }

    @Test
    public void premiumOffersEndUnpaidAndNothingUnlocks() {
        TemplatesActivity activity = open("FREESTYLE").get();
        // Each premium offer is tried in turn, reopening the dialog from lay_inApp every time.
        int[] offers = {R.id.btn_PremiumMonthly, R.id.btn_PremiumYearly, R.id.btn_Premium};

        for (int offer : offers) {
            activity.findViewById(R.id.lay_inApp).performClick();
            Dialog premium = ShadowDialog.getLatestDialog();
            premium.findViewById(offer).performClick();
            idle();

            // Each attempt closes the premium dialog, shows an alert starting "Error purchasing",
            // and leaves the ads preference false.
            assertFalse(premium.isShowing());
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(error).getMessage().toString().startsWith("Error purchasing"));
            assertFalse(adsDisabled());
        }
    }

    @Test
    public void aPurchaseRecordedByTheStoreDisablesAds() {
        TemplatesActivity activity = open("FREESTYLE").get();
        // Records a purchase of the monthly subscription sku before the offer is tapped, so the
        // purchase flow finds it and sets isAdsDisabled.
        IabHelper.recordPurchaseForTest(context.getString(R.string.sku_premium_monthly_subs));

        activity.findViewById(R.id.lay_inApp).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_PremiumMonthly).performClick();
        idle();

        assertTrue(adsDisabled());
    }
}
