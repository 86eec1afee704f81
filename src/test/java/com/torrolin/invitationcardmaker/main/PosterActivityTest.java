/*
 * Robolectric tests for PosterActivity, the card editor, opened by intents built the way its
 * callers build them: either a stored template id, or a cropped photo with ratio and gradient
 * extras. Each open waits in waitForCard until the background is ready. The tests then read the
 * card through its view tree, where children from index 2 on are the layers and a TextStickerView
 * keeps its words in child 2. Edits go through the toolbar buttons, dialogs, grids and the layer
 * list. Saves are checked through the started ShareImageActivity intent, the written PNG, the
 * DatabaseHandler rows and shared preferences.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.msl.demo.view.Sticker;
import com.msl.demo.view.StickerView;
import com.msl.textmodule.TextElement;
import com.msl.textmodule.TextStickerView;
import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosterActivityTest {

    /**
     * Application context from Robolectric, used for intents, string resources, the cache
     * directory and the database.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static state survives between tests; the editor computes the screen area when unset.
        AppUtils.screenWidth = 0;
        AppUtils.screenHeight = 0;
    }

    // --- opening ---

    /** The white free design: a 3:4 card with the texts "Your Title" and "Your details". */
    private int whiteFreeDesign() {
        // Takes the first FREESTYLE template whose profile type is "Color". The AssertionError
        // below fails the test at once if none exists, instead of passing a bad id on.
        for (Template template : DatabaseHandler.fromContext(context).getTemplatesByType("FREESTYLE")) {
            if ("Color".equals(template.getProfileType())) {
                return template.getTemplateId();
            }
        }
        throw new AssertionError("no white free design");
    }

    /** As DesignerFragment, HomeActivity and the template lists open the editor. */
    private PosterActivity openTemplate(int templateId) {
        Intent intent = new Intent(context, PosterActivity.class)
                .putExtra("resourceName", templateId)
                .putExtra("loadUserFrame", false)
                .putExtra("Temp_Type", "MY_TEMP");
        // setup() takes the activity through create, start and resume. waitForCard then lets the
        // background finish before any test looks at the card.
        return waitForCard(Robolectric.buildActivity(PosterActivity.class, intent).setup().get());
    }

    /** As SelectImageActivity opens the editor after cropping a photo (right half of a red|blue picture). */
    private PosterActivity openPickedPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.RED);
        // clipRect limits the second fill to x 100 to 199, so the picture is red on the left half
        // and blue on the right.
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.BLUE);
        File file = new File(context.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(context, PosterActivity.class)
                .putExtra("ratio", "1:1")
                .putExtra("resourceName", "")
                .putExtra("profile", "Temp_Path")
                .putExtra("hex", "")
                .putExtra("loadUserFrame", true)
                .putExtra("typeGradient", "LINEAR")
                .putExtra("colorArr", new int[]{Color.YELLOW, Color.RED})
                .putExtra("orintation", GradientDrawable.Orientation.TOP_BOTTOM)
                .putExtra("prog_radious", 50)
                .putExtra("bitWidth", 200)
                .putExtra("bitHeight", 100);
        // The file URI carries the photo and the source bounds carry the crop. The bounds select
        // the blue right half, which pickedPhotoOpensCroppedAsTheBackground expects to see as the
        // background.
        intent.setData(Uri.fromFile(file));
        intent.setSourceBounds(new Rect(100, 0, 200, 100));
        return waitForCard(Robolectric.buildActivity(PosterActivity.class, intent).setup().get());
    }

    /** The background is made on a worker thread; the loading dialog closes when it is ready. */
    private static PosterActivity waitForCard(PosterActivity activity) {
        // Polls for at most 10 s. Each pass runs queued main-looper tasks and then sleeps 10 ms so
        // the worker thread can progress. If the dialog never closes, the loop stops at the
        // deadline and the later assertions fail instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (activity.loadingDialog.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        // One more idle runs any task posted just as the dialog closed.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<View> layerViews(PosterActivity activity) {
        ViewGroup card = activity.findViewById(R.id.card_layout);
        List<View> layers = new ArrayList<>();
        // Children 0 and 1 are the background and its blurred copy.
        for (int i = 2; i < card.getChildCount(); i++) {
            layers.add(card.getChildAt(i));
        }
        return layers;
    }

    private static TextStickerView textLayer(PosterActivity activity, String text) {
        for (View view : layerViews(activity)) {
            if (view instanceof TextStickerView
                    && ((TextView) ((TextStickerView) view).getChildAt(2)).getText().toString().equals(text)) {
                return (TextStickerView) view;
            }
        }
        return null;
    }

    private static String textOf(View layer) {
        return ((TextView) ((TextStickerView) layer).getChildAt(2)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Dispatching straight to the view skips hit-testing, so x and y are in the view's own
        // coordinates, not the card's.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int backgroundPixel(PosterActivity activity) {
        ImageView background = activity.findViewById(R.id.background_img);
        Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // Samples the centre pixel of the background bitmap. For both the white template and the
        // cropped blue half, that point is far from any edge.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Depth-first search that checks the root before its children and returns the first view of
     * the given type, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void editWords(PosterActivity activity, String words) {
        activity.findViewById(R.id.btn_edit_text).performClick();
        // btn_edit_text opens an AlertDialog. The first EditText in its window gets the new words,
        // and the positive button applies them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(words);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted before the caller reads the text back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void templateOpensWithItsBackgroundAndLayers() {
        PosterActivity activity = openTemplate(whiteFreeDesign());

        View card = activity.findViewById(R.id.card_layout);
        // The card's layout size keeps the template's 3:4 shape: width over height is 0.75, within
        // 0.01.
        assertEquals(3f / 4f, (float) card.getLayoutParams().width / card.getLayoutParams().height, 0.01f);
        assertEquals(Color.WHITE, backgroundPixel(activity));
        List<View> layers = layerViews(activity);
        // Only the two template texts count as layers, because layerViews skips the background and
        // blur children.
        assertEquals(2, layers.size());
        assertEquals("Your Title", textOf(layers.get(0)));
        assertEquals("Your details", textOf(layers.get(1)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickedPhotoOpensCroppedAsTheBackground() throws Exception {
        PosterActivity activity = openPickedPhoto();

        View card = activity.findViewById(R.id.card_layout);
        // The "1:1" ratio extra makes the card square.
        assertEquals(card.getLayoutParams().width, card.getLayoutParams().height);
        // Blue shows that the crop bounds (100, 0, 200, 100) picked the right half of the red and
        // blue photo.
        assertEquals(Color.BLUE, backgroundPixel(activity));
        assertTrue(layerViews(activity).isEmpty());
    }

    @Test
    public void pickedGradientOpensAsTheBackground() {
        Intent intent = new Intent(context, PosterActivity.class)
                .putExtra("ratio", "3:2:1200:800").putExtra("resourceName", "0").putExtra("profile", "Gradient")
                .putExtra("hex", "").putExtra("loadUserFrame", true).putExtra("typeGradient", "LINEAR")
                .putExtra("colorArr", new int[]{Color.YELLOW, Color.RED})
                .putExtra("orintation", GradientDrawable.Orientation.TOP_BOTTOM).putExtra("prog_radious", 50);
        PosterActivity activity = waitForCard(Robolectric.buildActivity(PosterActivity.class, intent).setup().get());

        Bitmap background = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background_img)).getDrawable()).getBitmap();
        // The "3:2:1200:800" ratio gives a background bitmap with width over height of 1.5, within
        // 0.02.
        assertEquals(3f / 2f, (float) background.getWidth() / background.getHeight(), 0.02f);
        // Yellow at the top turning red at the bottom.
        int top = background.getPixel(background.getWidth() / 2, 0);
        int bottom = background.getPixel(background.getWidth() / 2, background.getHeight() - 1);
        // Yellow has high red and high green, while red has high green near zero. High green at
        // the top and low green at the bottom therefore show the TOP_BOTTOM order.
        assertTrue(Color.red(top) > 200 && Color.green(top) > 200);
        assertTrue(Color.red(bottom) > 200 && Color.green(bottom) < 50);
    }

    @Test
    public void backgroundThatCannotBeMadeShowsTheErrorAndOkCloses() {
        // Bundled backgrounds are hidden resources; the native stand-in gives none.
        Intent intent = new Intent(context, PosterActivity.class)
                .putExtra("ratio", "1:1").putExtra("resourceName", "bg_1").putExtra("profile", "Background")
                .putExtra("hex", "").putExtra("loadUserFrame", true);
        PosterActivity activity = waitForCard(Robolectric.buildActivity(PosterActivity.class, intent).setup().get());

        // The error is a custom dialog with txtMessage and btnOK, not an AlertDialog, so it is
        // read by view id.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.image_load_error),
                ((TextView) error.findViewById(R.id.txtMessage)).getText().toString());
        error.findViewById(R.id.btnOK).performClick();
        assertTrue(activity.isFinishing());
    }

    // --- editing ---

    @Test
    public void textCanBeSelectedMovedAndGetNewWordsFontAndColour() {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        TextStickerView title = textLayer(activity, "Your Title");
        float x = title.getX();

        // A drag of 50 px right and 30 px down moves the layer by 50 px in x. Only x is checked,
        // within half a pixel.
        touch(title, MotionEvent.ACTION_DOWN, 10, 10);
        touch(title, MotionEvent.ACTION_MOVE, 60, 40);
        touch(title, MotionEvent.ACTION_UP, 60, 40);
        assertEquals(x + 50, title.getX(), 0.5f);

        // A down and an up at the same point count as a tap. The tap selects the layer and shows
        // the text tool bar.
        touch(title, MotionEvent.ACTION_DOWN, 10, 10);
        touch(title, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(title.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_text_tools).getVisibility());

        editWords(activity, "Party time");
        assertEquals("Party time", textOf(title));

        activity.findViewById(R.id.btn_font).performClick();
        GridView fonts = activity.findViewById(R.id.font_grid);
        assertEquals(View.VISIBLE, fonts.getVisibility());
        // Position 1 is an arbitrary choice, because the test only checks that the font name ends
        // in .ttf or .otf.
        fonts.performItemClick(null, 1, 0);
        String font = title.getTextInfo(PosterActivity.screenRatio).getFontName();
        assertTrue(font, font.endsWith(".ttf") || font.endsWith(".otf"));

        activity.findViewById(R.id.btn_pick_color).performClick();
        // getNextStartedActivity returns the picker intent without running the picker, so the test
        // plays the picker's part itself.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PickColorImageActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("text", picker.getStringExtra("way"));
        // colorPickSource has to be filled before the picker starts, because
        // PickColorImageActivity reads it during setup.
        assertNotNull(PosterActivity.colorPickSource);
        // PickColorImageActivity answers through colorPickerHost.
        ((SelectionListener) PosterActivity.colorPickerHost)
                .onSelected(Color.RED, "text", picker.getIntExtra("visiPosition", -1));
        assertEquals(Color.RED, ((TextView) title.getChildAt(2)).getCurrentTextColor());

        // A cancelled pick (No) keeps the colour.
        Robolectric.buildActivity(PickColorImageActivity.class, picker).setup().get()
                .findViewById(R.id.btnNo_PickColor).performClick();
        assertEquals(Color.RED, ((TextView) title.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void addTextPutsANewSelectedTextOnTop() {
        PosterActivity activity = openTemplate(whiteFreeDesign());

        activity.findViewById(R.id.btn_add_text).performClick();

        List<View> layers = layerViews(activity);
        // The new text is the third layer and the last child of the card, so it is drawn above the
        // two template texts.
        assertEquals(3, layers.size());
        View added = layers.get(2);
        assertEquals(context.getString(R.string.poster_new_text), textOf(added));
        assertTrue(added.isSelected());
    }

    @Test
    public void addStickerTakesTheStickerChosenInTheGrid() {
        PosterActivity activity = openTemplate(whiteFreeDesign());

        activity.findViewById(R.id.btn_add_sticker).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_sticker_panel).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The grid sits inside sticker_container and is filled by the idle above, so it must be
        // looked up after that idle.
        GridView grid = activity.findViewById(R.id.sticker_container).findViewById(R.id.grid);
        grid.performItemClick(null, 0, 0);

        List<View> layers = layerViews(activity);
        assertEquals(3, layers.size());
        StickerView sticker = (StickerView) layers.get(2);
        Sticker info = sticker.getStickerInfo(PosterActivity.screenRatio);
        // Item 0 of the default category is the first entry of AppUtils.mixedItems, and its colour
        // type is "colored".
        assertEquals(AppUtils.mixedItems[0], info.getResId());
        assertEquals("colored", info.getColorType());
        // The sticker art is a hidden resource: the error image stands in for it.
        assertNotNull(((ImageView) sticker.getChildAt(1)).getDrawable());
        assertTrue(sticker.isSelected());
    }

    @Test
    public void lockedStickerIsNotAddedWithoutAReward() {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        activity.findViewById(R.id.btn_add_sticker).performClick();
        ViewGroup categories = activity.findViewById(R.id.lay_categories);
        // Child 1 of lay_categories is the second category, whose first sticker needs a reward.
        categories.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.sticker_container).findViewById(R.id.grid);

        grid.performItemClick(null, 0, 0);
        // no_thanks on the first dialog leads to a second dialog with watch_ad. Each
        // getLatestDialog call returns the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.no_thanks).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();

        // No rewarded video is ever ready, so the birthday sticker stays out.
        assertEquals(context.getString(R.string.poster_no_ad), ShadowToast.getTextOfLatestToast());
        // Still only the two template layers.
        assertEquals(2, layerViews(activity).size());
    }

    @Test
    public void layersListLocksReordersHidesAndDeletes() {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        activity.findViewById(R.id.btn_layers).performClick();
        DragListView list = activity.findViewById(R.id.drag_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.getRecyclerView();
        assertEquals(2, rows.getChildCount());
        TextStickerView details = textLayer(activity, "Your details");
        TextStickerView title = textLayer(activity, "Your Title");

        // Lock: the topmost layer (first row) no longer moves.
        rows.getChildAt(0).findViewById(R.id.img_lock).performClick();
        assertFalse(details.isUnlocked);
        float x = details.getX();
        touch(details, MotionEvent.ACTION_DOWN, 10, 10);
        touch(details, MotionEvent.ACTION_MOVE, 60, 40);
        touch(details, MotionEvent.ACTION_UP, 60, 40);
        // Delta 0: a locked layer ignores the whole drag, not just part of it.
        assertEquals(x, details.getX(), 0f);

        // Reorder: drag the first row below the second; the title comes on top of the card.
        View handle = rows.getChildAt(0).findViewById(R.id.img_drag);
        // Touches go to the list at the drag handle's centre. Ten moves of a fifth of a row each
        // carry the touch from half a row down to two and a half rows. The idle after each move
        // lets it be processed.
        float handleX = handle.getLeft() + handle.getWidth() / 2f;
        float rowHeight = rows.getChildAt(0).getHeight();
        touch(list, MotionEvent.ACTION_DOWN, handleX, rowHeight / 2);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, handleX, rowHeight / 2 + step * rowHeight / 5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        touch(list, MotionEvent.ACTION_UP, handleX, rowHeight * 2.5f);
        // idleFor advances the clock 2 s so any timed work started by the drop has run before the
        // card is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        List<View> layers = layerViews(activity);
        // The last card child is drawn on top.
        assertSame(title, layers.get(layers.size() - 1));

        // Hide and delete act on the layer tapped in the list.
        rows.getChildAt(1).performClick();
        assertTrue(details.isSelected());
        activity.findViewById(R.id.btn_hide).performClick();
        assertEquals(View.INVISIBLE, details.getVisibility());
        activity.findViewById(R.id.btn_delete).performClick();
        assertEquals(1, layerViews(activity).size());
        assertNull(textLayer(activity, "Your details"));
        // Delete removes the layer from both the card and the list's adapter.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void blurLaysTheFilteredBackgroundOverItAndIsSaved() {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        activity.findViewById(R.id.btn_blur).performClick();

        ((SeekBar) activity.findViewById(R.id.seek_blur)).setProgress(128);

        // GL does not run here: GPUImage refuses to start, so FilterTask shows the unfiltered copy.
        ImageView blur = activity.findViewById(R.id.blur_img);
        long end = System.currentTimeMillis() + 10000;
        while (blur.getDrawable() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        assertNotNull(blur.getDrawable());
        // Progress 128 on the 0 to 255 seek bar sets the blur view's alpha to 128/255, about
        // 0.502.
        assertEquals(128 / 255f, blur.getAlpha(), 0.01f);
        activity.findViewById(R.id.btn_save).performClick();
        // The save stores the blur level on the new user design row, so the row holds 128.
        assertEquals(128, DatabaseHandler.fromContext(context).getTemplatesByType("USER").get(0).getOverlayBlur());
    }

    @Test
    public void backWithUnsavedChangesAsksBeforeLeaving() {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        activity.findViewById(R.id.btn_add_text).performClick();

        // The added text counts as an unsaved change, so back shows a dialog instead of finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms leaving, so the editor finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutChangesLeavesAtOnce() {
        PosterActivity activity = openTemplate(whiteFreeDesign());

        // Nothing changed since opening, so no dialog appears.
        activity.getOnBackPressedDispatcher().onBackPressed();

        assertTrue(activity.isFinishing());
    }

    // --- saving ---

    @Test
    public void saveWritesThePngStoresAUserDesignAndOpensTheShareScreen() throws Exception {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        activity.findViewById(R.id.btn_add_text).performClick();

        activity.findViewById(R.id.btn_save).performClick();

        // The save ends by starting ShareImageActivity, with the PNG path in "uri".
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("fromEditor", false));
        assertTrue(share.getBooleanExtra("forImages", false));
        File png = new File(share.getStringExtra("uri"));
        // The PNG is written directly into the folder returned by AppUtils.getAppFolder("").
        assertEquals(AppUtils.getAppFolder("").getPath(), png.getParent());
        Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(png));
        // 810 by 1080 is 3:4. The static finalBitmap has the same width as the saved file.
        assertEquals(810, saved.getWidth());
        assertEquals(1080, saved.getHeight());
        assertEquals(Color.WHITE, saved.getPixel(5, 5));
        assertEquals(PosterActivity.finalBitmap.getWidth(), saved.getWidth());

        DatabaseHandler db = DatabaseHandler.fromContext(context);
        ArrayList<Template> designs = db.getTemplatesByType("USER");
        assertEquals(1, designs.size());
        assertEquals("Color", designs.get(0).getProfileType());
        assertEquals("3:4", designs.get(0).getRatio());
        ArrayList<TextElement> texts = db.getTextInfos(designs.get(0).getTemplateId());
        // Two template texts plus the added one, and the new text gets order 3.
        assertEquals(3, texts.size());
        assertEquals(context.getString(R.string.poster_new_text), texts.get(2).getText());
        assertEquals(3, texts.get(2).getOrder());

        SharedPreferences prefs = context.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
        // The save sets both preference flags to true.
        assertTrue(prefs.getBoolean("isChanged", false));
        assertTrue(prefs.getBoolean("isChanged1", false));
    }

    @Test
    public void secondSaveUpdatesTheSameDesign() {
        PosterActivity activity = openTemplate(whiteFreeDesign());
        // The first save creates the user design. The second save has to update that row, so only
        // one USER row exists afterwards.
        activity.findViewById(R.id.btn_save).performClick();
        TextStickerView title = textLayer(activity, "Your Title");
        // selectLayer makes the title the target of btn_edit_text without a tap.
        activity.selectLayer(title);
        editWords(activity, "Second version");

        activity.findViewById(R.id.btn_save).performClick();

        DatabaseHandler db = DatabaseHandler.fromContext(context);
        ArrayList<Template> designs = db.getTemplatesByType("USER");
        assertEquals(1, designs.size());
        ArrayList<TextElement> texts = db.getTextInfos(designs.get(0).getTemplateId());
        assertEquals(2, texts.size());
        // Either row may hold the new words, so the check does not depend on row order.
        assertTrue(texts.get(0).getText().equals("Second version") || texts.get(1).getText().equals("Second version"));
        // Back after saving leaves without asking.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopeningASavedPhotoDesignShowsWhatWasSaved() throws Exception {
        PosterActivity activity = openPickedPhoto();
        activity.findViewById(R.id.btn_add_text).performClick();
        editWords(activity, "Saved words");
        activity.findViewById(R.id.btn_save).performClick();
        Template saved = DatabaseHandler.fromContext(context).getTemplatesByType("USER").get(0);
        // The photo got its own file, which the design points to.
        assertTrue(new File(saved.getTempPath()).exists());

        // A saved user design opens by its id, the same way as a bundled template.
        PosterActivity reopened = openTemplate(saved.getTemplateId());

        assertEquals(Color.BLUE, backgroundPixel(reopened));
        List<View> layers = layerViews(reopened);
        assertEquals(1, layers.size());
        assertEquals("Saved words", textOf(layers.get(0)));
        // The reopened layer keeps the saved layer's x, within 1 px.
        assertEquals(textLayer(activity, "Saved words").getX(), layers.get(0).getX(), 1f);
    }
}
