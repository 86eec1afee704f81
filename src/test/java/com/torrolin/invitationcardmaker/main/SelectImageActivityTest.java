/*
 * Robolectric tests for the screen that picks a card's starting image when it is opened with no
 * extras, checking that each choice starts PosterActivity with the right extras. Every test first
 * picks an aspect ratio, either from the ratio list or from typed pixel sizes, and then acts in
 * one of the tabs: background, texture, camera/gallery, gradient or colour. The ratio picked is
 * stored by the activity and must reach every later intent. Tabs are opened through the
 * MaterialTabHost, and the looper is drained so fragment views exist before the test reaches into
 * them. Started activities are read from the shadow's queue, so each read takes the next one.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;

import it.neokree.materialtabs.MaterialTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectImageActivityTest {

    private SelectImageActivity activity;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so anything the activity loads in the
        // background is ready once setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Opened the way Home's start-from-scratch button opens it: no extras.
        activity = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        // Drains tasks posted to the paused main looper during setup, so fragments and the ratio
        // list are laid out before a test uses them.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task that is due; a helper calls it after any click that posts
        // work rather than doing it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks every child of the ratio list whose label equals the given text; the loop does not
     * stop at a match, and an unknown label clicks nothing.
     */
    private void chooseRatio(String ratio) {
        LinearLayout list = activity.findViewById(R.id.ratio_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(ratio)) {
                list.getChildAt(i).performClick();
            }
        }
    }

    /**
     * Types a pixel size and presses the size button; the activity validates the fields, so empty
     * text sets an error instead of a ratio.
     */
    private void chooseSize(String width, String height) {
        ((EditText) activity.findViewById(R.id.edit_width)).setText(width);
        ((EditText) activity.findViewById(R.id.edit_height)).setText(height);
        activity.findViewById(R.id.btn_size).performClick();
    }

    private void openTab(int position) {
        ((MaterialTabHost) activity.findViewById(R.id.tabHost)).getChildAt(position).performClick();
        // Switching tabs goes through the ViewPager, which attaches the fragment's view only after
        // the looper runs.
        idle();
    }

    private static void clickItem(TextureFragment tab, int position) {
        GridView grid = tab.getView().findViewById(R.id.gridview);
        // performItemClick needs a child view, so one is built from the adapter; the position is
        // also used as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    private Intent editorIntent() {
        // Pops the next started activity, so a second call sees a later start, or null when there
        // is none.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PosterActivity.class.getName(), intent.getComponent().getClassName());
        // Every path into the editor sets loadUserFrame to true; an intent without it fails here.
        assertTrue(intent.getBooleanExtra("loadUserFrame", false));
        return intent;
    }

    @Test
    public void freeTextureOpensTheEditorAtTheChosenRatio() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_layout).getVisibility());
        chooseRatio("3:2");
        // Choosing a ratio hides the panel, which shows as long as no ratio is set.
        assertEquals(View.GONE, activity.findViewById(R.id.panel_layout).getVisibility());

        openTab(1);
        // Tab 1 is the texture grid; item 0 is free and opens the editor at once.
        clickItem(activity.textureFragment, 0);

        Intent intent = editorIntent();
        assertEquals("3:2", intent.getStringExtra("ratio"));
        assertEquals("Texture", intent.getStringExtra("profile"));
        assertEquals(AppUtils.textures[0], intent.getStringExtra("resourceName"));
    }

    @Test
    public void lockedTextureWatchNowOpensNoEditorWithoutAReward() {
        chooseRatio("3:2");
        openTab(1);
        // Item 9 is a locked texture, so the click shows an unlock dialog instead of starting the
        // editor.
        clickItem(activity.textureFragment, 9);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_thanks).performClick();
        // With no ad loaded, "Watch now" only shows the poster_no_ad toast, and no editor intent
        // is queued.
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.poster_no_ad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pixelSizeIsReducedAndFreeBackgroundOpensTheEditor() {
        chooseSize("1200", "800");
        // The label shows the pixels as typed; the ratio is reduced only for the intent.
        assertEquals("Ratio: 1200 x 800", ((TextView) activity.findViewById(R.id.ratio_text)).getText().toString());

        // The background grid is the first tab and is visible without openTab.
        clickItem(activity.backgroundFragment, 0);

        Intent intent = editorIntent();
        // 1200 x 800 shares a factor of 400, so the ratio is sent as 3:2 followed by the original
        // pixels, giving "3:2:1200:800".
        assertEquals("3:2:1200:800", intent.getStringExtra("ratio"));
        assertEquals("Background", intent.getStringExtra("profile"));
        assertEquals(AppUtils.backgroundImages[0], intent.getStringExtra("resourceName"));
    }

    @Test
    public void gradientDoneOpensTheEditorWithTheGradient() {
        chooseRatio("16:9");
        openTab(3);
        View tab = activity.gradientFragment.getView();
        tab.findViewById(R.id.radio_radial).performClick();
        ((SeekBar) tab.findViewById(R.id.seek_radial)).setProgress(70);
        tab.findViewById(R.id.done_Go).performClick();

        Intent intent = editorIntent();
        assertEquals("16:9", intent.getStringExtra("ratio"));
        assertEquals("Gradient", intent.getStringExtra("profile"));
        assertEquals("RADIAL", intent.getStringExtra("typeGradient"));
        assertEquals(70, intent.getIntExtra("prog_radious", 0));
        // The two colours are the gradient tab's defaults; only the type and radius were changed
        // above.
        assertArrayEquals(new int[]{Color.parseColor("#ffb400"), Color.parseColor("#f50c0c")}, intent.getIntArrayExtra("colorArr"));
    }

    @Test
    public void gradientPreviewTakesTheRatioAndTheRadiusKeepsItsMinimum() {
        // The tab is opened before the ratio is chosen, so the preview must be rebuilt when the
        // ratio changes later.
        openTab(3);
        chooseRatio("16:9");
        View tab = activity.gradientFragment.getView();
        BitmapDrawable preview = (BitmapDrawable) ((ImageView) tab.findViewById(R.id.img_result)).getDrawable();
        // A 16:9 ratio gives a 160 x 90 preview bitmap, which is ten times each side.
        assertEquals(160, preview.getBitmap().getWidth());
        assertEquals(90, preview.getBitmap().getHeight());

        // Tapping the ratio text opens the panel again so another ratio can be chosen.
        activity.findViewById(R.id.ratio_text).performClick();
        chooseRatio("9:16");
        preview = (BitmapDrawable) ((ImageView) tab.findViewById(R.id.img_result)).getDrawable();
        // After 9:16 the same preview swaps sides to 90 x 160.
        assertEquals(90, preview.getBitmap().getWidth());
        assertEquals(160, preview.getBitmap().getHeight());

        tab.findViewById(R.id.radio_radial).performClick();
        ((SeekBar) tab.findViewById(R.id.seek_radial)).setProgress(0);
        tab.findViewById(R.id.done_Go).performClick();
        // A radius of 0 on the seek bar is sent as 2, so the editor never gets a zero radius.
        assertEquals(2, editorIntent().getIntExtra("prog_radious", 0));
    }

    @Test
    public void colorPickerOkOpensTheEditorWithTheHexColour() {
        chooseRatio("4:5");
        // Opening the colour tab shows a picker dialog straight away.
        openTab(4);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the OK button; only after that is the editor intent queued.
        idle();

        Intent intent = editorIntent();
        assertEquals("Color", intent.getStringExtra("profile"));
        // The picker's starting colour is returned unchanged as hex text, with no leading sign.
        assertEquals("ff4149b6", intent.getStringExtra("hex"));
        assertEquals("4:5", intent.getStringExtra("ratio"));
    }

    @Test
    public void galleryAndCameraPicksGoToTheCropAtTheRatio() {
        chooseRatio("2:3");
        openTab(2);
        ShadowActivity shadow = shadowOf(activity);

        activity.cameraFragment.getView().findViewById(R.id.btn_gal).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The gallery pick is a chooser, sent with this request code, that wraps an ACTION_PICK
        // intent.
        assertEquals(9072, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The result goes to the chooser intent, and the picked URI is forwarded to CropActivity
        // with the chosen ratio.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picked, crop.intent.getData());
        assertEquals("2:3", crop.intent.getStringExtra("ratio"));

        activity.cameraFragment.getView().findViewById(R.id.btn_cam).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(9062, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes to a content URI, not a file URI, given as EXTRA_OUTPUT.
        assertEquals("content", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The camera returns no data, so the crop is fed from the activity's tempFile.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(activity.tempFile), crop.intent.getData());
    }

    @Test
    public void cropResultOpensTheEditorAndACancelledCropStays() {
        chooseRatio("3:4");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Calls the pick callback directly, skipping the gallery, to reach the crop step.
        activity.onImagePicked(picked);
        Intent crop = shadowOf(activity).getNextStartedActivity();

        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        // A cancelled crop starts nothing and leaves the user on this screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent result = new Intent().setData(picked).putExtra("bitWidth", 300).putExtra("bitHeight", 400);
        result.setSourceBounds(new Rect(0, 0, 300, 400));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, result);

        Intent intent = editorIntent();
        // A cropped photo opens the editor under the Temp_Path profile and keeps the crop's URI,
        // bounds and bitmap size.
        assertEquals("Temp_Path", intent.getStringExtra("profile"));
        assertEquals("3:4", intent.getStringExtra("ratio"));
        assertEquals(picked, intent.getData());
        assertEquals(new Rect(0, 0, 300, 400), intent.getSourceBounds());
        assertEquals(400, intent.getIntExtra("bitHeight", 0));
    }

    @Test
    public void emptyPixelSizeIsRefusedAndBackLeavesBeforeARatioIsChosen() {
        chooseSize("", "800");
        // An empty width is refused with a field error, and the panel stays open because no ratio
        // was set.
        assertNotNull(((EditText) activity.findViewById(R.id.edit_width)).getError());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_layout).getVisibility());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back while the ratio panel is still required closes the screen rather than just hiding
        // the panel.
        assertTrue(activity.isFinishing());
    }
}
