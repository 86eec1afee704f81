/*
 * Robolectric tests for the variant of the picker that returns its choice to the screen that
 * started it. Instead of starting the editor, it finishes with RESULT_OK and a result intent. It
 * can be opened blank, or reopened with the extras of an earlier choice, which restore the ratio,
 * tab and gradient settings. The tests drive its ratio list, tabs and crop flow the same way as on
 * the first picker, and then read the result from the shadow.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torrolin.invitationcardmaker.R;

import it.neokree.materialtabs.MaterialTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectImageTwoActivityTest {

    private static SelectImageTwoActivity open(Intent intent) {
        // setup() runs the full create, start and resume sequence, and the idle that follows lays
        // out the tab fragments.
        SelectImageTwoActivity activity = Robolectric.buildActivity(SelectImageTwoActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), SelectImageTwoActivity.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A result counts only if the activity is finishing with RESULT_OK; the intent is read from
     * the shadow after that check.
     */
    private static Intent result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void chosenTextureIsReturnedWithTheRatio() {
        SelectImageTwoActivity activity = open(intent());
        // Tapping the ratio label opens the ratio list; the child at index 2 is "3:2", as the
        // result shows.
        activity.findViewById(R.id.ratio).performClick();
        ((LinearLayout) activity.findViewById(R.id.ratio_list)).getChildAt(2).performClick();
        ((MaterialTabHost) activity.findViewById(R.id.tabHost_s)).getChildAt(1).performClick();
        idle();

        GridView grid = activity.textureFragment.getView().findViewById(R.id.gridview);
        // A locked texture: "No, thanks" then "Watch now" returns nothing without a reward.
        grid.performItemClick(grid.getAdapter().getView(9, null, grid), 9, 9);
        ShadowDialog.getLatestDialog().findViewById(R.id.no_thanks).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_ad).performClick();
        // Without a reward no result is set, and the screen stays open.
        assertFalse(activity.isFinishing());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent result = result(activity);
        assertEquals("3:2", result.getStringExtra("ratio"));
        assertEquals("Texture", result.getStringExtra("profile"));
        assertEquals(AppUtils.textures[0], result.getStringExtra("resourceName"));
    }

    @Test
    public void reopenedOnAGradientShowsItAndReturnsIt() {
        int[] colors = {Color.BLUE, Color.WHITE};
        // These extras match what an earlier gradient result carried; "orintation" is the key the
        // activity reads, spelled as it stands.
        SelectImageTwoActivity activity = open(intent().putExtra("loadUserFrame", true)
                .putExtra("ratio", "16:9").putExtra("profile", "Gradient").putExtra("resourceName", "0")
                .putExtra("typeGradient", "RADIAL").putExtra("colorArr", colors)
                .putExtra("orintation", GradientDrawable.Orientation.TOP_BOTTOM)
                .putExtra("prog_radious", 40).putExtra("hex", ""));

        // A Gradient profile selects pager page 3, and the label shows the restored ratio in
        // brackets.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager_s)).getCurrentItem());
        assertEquals("Ratio: (16:9)", ((TextView) activity.findViewById(R.id.ratio)).getText().toString());
        View tab = activity.gradientFragment.getView();
        // The saved gradient type is applied to the tab's radio buttons before any user input.
        assertTrue(((RadioButton) tab.findViewById(R.id.radio_radial)).isChecked());
        tab.findViewById(R.id.done_Go).performClick();

        Intent result = result(activity);
        assertEquals("Gradient", result.getStringExtra("profile"));
        assertEquals("RADIAL", result.getStringExtra("typeGradient"));
        assertEquals(40, result.getIntExtra("prog_radious", 0));
        // Done returns the restored colours and radius unchanged, along with the original ratio.
        assertArrayEquals(colors, result.getIntArrayExtra("colorArr"));
        assertEquals("16:9", result.getStringExtra("ratio"));
    }

    @Test
    public void withoutARatioThePanelOpensAndACroppedPhotoIsReturned() {
        SelectImageTwoActivity activity = open(intent().putExtra("loadUserFrame", true)
                .putExtra("ratio", "").putExtra("profile", "Temp_Path"));
        // An empty ratio forces the ratio panel open, and the Temp_Path profile selects the photo
        // tab, which is page 2.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ratio_panel_s).getVisibility());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager_s)).getCurrentItem());

        ((EditText) activity.findViewById(R.id.edit_width)).setText("1080");
        ((EditText) activity.findViewById(R.id.edit_height)).setText("1920");
        activity.findViewById(R.id.btn_size).performClick();
        assertEquals("Pixels: 1080 x 1920", ((TextView) activity.findViewById(R.id.ratio)).getText().toString());

        Uri picked = Uri.parse("content://media/external/images/media/9");
        activity.onImagePicked(picked);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // 1080 x 1920 shares a factor of 120, so it reduces to 9:16 and then carries the pixels,
        // giving "9:16:1080:1920".
        assertEquals("9:16:1080:1920", crop.getStringExtra("ratio"));
        Intent cropped = new Intent().setData(picked).putExtra("bitWidth", 540).putExtra("bitHeight", 960);
        cropped.setSourceBounds(new Rect(0, 0, 540, 960));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, cropped);

        Intent result = result(activity);
        // A cropped photo is returned under the profile "no", not Temp_Path, with the crop's URI
        // and bounds.
        assertEquals("no", result.getStringExtra("profile"));
        assertEquals("9:16:1080:1920", result.getStringExtra("ratio"));
        assertEquals(picked, result.getData());
        assertEquals(new Rect(0, 0, 540, 960), result.getSourceBounds());
    }

    @Test
    public void backgroundsUpdatedAfterARotationKeepsTheScreen() {
        ActivityController<SelectImageTwoActivity> controller =
                Robolectric.buildActivity(SelectImageTwoActivity.class, intent()).setup();
        idle();
        // Recreating the activity rebuilds it as after a rotation; the callback below is then
        // called on the new instance.
        controller.recreate();
        idle();

        controller.get().onBackgroundsUpdated();
        // A backgrounds update after recreation must leave the screen open rather than finish it.
        assertFalse(controller.get().isFinishing());
    }
}
