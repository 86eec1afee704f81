/*
 * Robolectric tests for the home screen: its buttons, its card-type list and its lists of saved
 * designs, images and videos. click() and tap() perform the user's action and return the next
 * intent Home started, which the tests check for its target screen and extras. Saved images and
 * videos are files placed in the "Invitation Card Maker" folder under DCIM, and user designs are
 * rows inserted into the TEMPLATES table. All of these are put in place before Home is opened, or
 * before it is resumed in the reload tests. setUp runs background tasks inline so the lists are
 * filled by the end of onCreate.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() {
        // The saved-list tasks finish within onCreate.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if the click started nothing.
     */
    private Intent click(int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** A finger tap on the list item, as RecyclerItemClickListener reads it. */
    private Intent tap(RecyclerView list, int position) {
        // The item must already be laid out, or findViewByPosition returns null.
        View item = list.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, which the item listener reads as a tap
        // rather than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static File saved(String name, long modified) throws Exception {
        // Home lists saved output from this DCIM subfolder; mkdirs makes sure it exists before the
        // file is written.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Invitation Card Maker");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One byte, so the file is not empty.
            out.write(1);
        }
        // The modification time sets the order the lists sort by.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void eachButtonOpensItsScreen() {
        openHome();
        assertOpens(SelectImageActivity.class, click(R.id.btnScresh));

        Intent intent = click(R.id.lay_FreeDesigner);
        assertOpens(TemplatesActivity.class, intent);
        assertEquals("FREESTYLE", intent.getStringExtra("edit"));
        assertEquals("USER", click(R.id.tab_MyDesign).getStringExtra("edit"));

        intent = click(R.id.tab_Designer);
        assertOpens(DesignerInvitationActivity.class, intent);
        assertEquals("0", intent.getStringExtra("step"));
        assertEquals("", intent.getStringExtra("cateName"));

        intent = click(R.id.tab_myInvi);
        assertOpens(GalleryActivity.class, intent);
        // The default is true, so this passes only if false was put explicitly.
        assertFalse(intent.getBooleanExtra("forVideos", true));
        assertTrue(click(R.id.lay_MyInvitation_video).getBooleanExtra("forVideos", false));

        intent = click(R.id.privacypolicy);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(context.getString(R.string.privacy_policy_link), intent.getDataString());
    }

    @Test
    public void cardTypeOpensTheDesignerAtStepOne() {
        openHome();
        Intent intent = tap(home.designerRecycler, 0);
        assertOpens(DesignerInvitationActivity.class, intent);
        assertEquals("1", intent.getStringExtra("step"));
        assertEquals(home.designerCategories.get(0), intent.getStringExtra("cateName"));
    }

    @Test
    public void theCardTypeListKeepsItsOwnId() {
        openHome();
        assertEquals(R.id.recylr_Designer, home.designerRecycler.getId());
    }

    @Test
    public void designOpensTheEditorWithItsTemplateId() {
        // One card the user made, next to the bundled free designs.
        SQLiteDatabase db = DatabaseHandler.fromContext(context).getWritableDatabase();
        // A positional insert, so the 15 values must follow the table's column order; id 100 and
        // type 'USER' make it a user design with template id 100.
        db.execSQL("INSERT INTO TEMPLATES VALUES (100,'','','3:4','Color','0','USER','','FFFFFF','','0','0',100,1080,1440)");
        // The row is committed and the handle closed before Home opens and reads the table.
        db.close();
        openHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.lay_MyDesign).getVisibility());

        home.myDesignRecycler.getLayoutManager().findViewByPosition(0).findViewById(R.id.iv_OutputView).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertOpens(PosterActivity.class, intent);
        assertEquals(100, intent.getIntExtra("resourceName", 0));
        assertFalse(intent.getBooleanExtra("loadUserFrame", true));
        assertEquals("MY_TEMP", intent.getStringExtra("Temp_Type"));
    }

    @Test
    public void savedImagesAndVideosListNewestFirst() throws Exception {
        // Photo_2.jpg is the newest image, so it should be first; Photo_1.png makes two images in
        // all, and the .mp4 goes to the video list alone.
        saved("Photo_1.png", 1_000_000L);
        File newest = saved("Photo_2.jpg", 3_000_000L);
        File video = saved("Video_1.mp4", 2_000_000L);
        openHome();

        assertEquals(View.VISIBLE, home.findViewById(R.id.lay_MyInvitation).getVisibility());
        assertEquals(2, home.myInvitationRecycler.getAdapter().getItemCount());
        Intent intent = tap(home.myInvitationRecycler, 0);
        assertOpens(ShareImageActivity.class, intent);
        assertEquals(newest.getPath(), intent.getStringExtra("uri"));
        assertTrue(intent.getBooleanExtra("forImages", false));

        assertEquals(1, home.myVideoRecycler.getAdapter().getItemCount());
        intent = tap(home.myVideoRecycler, 0);
        assertEquals(video.getPath(), intent.getStringExtra("uri"));
        assertFalse(intent.getBooleanExtra("forImages", true));
    }

    @Test
    public void noSavedFilesHidesTheSavedSections() {
        openHome();
        assertEquals(View.GONE, home.findViewById(R.id.lay_MyInvitation).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.lay_MyInvitation_video).getVisibility());
    }

    @Test
    public void backAsksBeforeExiting() {
        openHome();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The test expects "yes" to dismiss the dialog without marking the activity as finishing.
        dialog.findViewById(R.id.yes).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void aChangeElsewhereReloadsTheListsOnReturn() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        assertEquals(View.GONE, home.findViewById(R.id.lay_MyInvitation).getVisibility());

        // The editor saved a card: its image, its design and the flag the lists watch.
        saved("Photo_1.png", 1_000_000L);
        SQLiteDatabase db = DatabaseHandler.fromContext(context).getWritableDatabase();
        db.execSQL("INSERT INTO TEMPLATES VALUES (100,'','','3:4','Color','0','USER','','FFFFFF','','0','0',100,1080,1440)");
        db.close();
        // commit() writes synchronously, so the flag is stored before Home resumes and checks it.
        context.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).edit().putBoolean("isChanged1", true).commit();
        // Going through pause and resume makes Home check the flag and reload its lists.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, home.findViewById(R.id.lay_MyInvitation).getVisibility());
        assertEquals(1, home.myInvitationRecycler.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lay_MyDesign).getVisibility());
    }

    @Test
    public void theLastSavedImageDeletedInTheGalleryLeavesNoTile() throws Exception {
        File photo = saved("Photo_1.png", 1_000_000L);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        assertTrue(home.myInvitationRecycler.isShown());

        // The gallery is started with the intent Home sent for its saved-invitations button.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, click(R.id.tab_myInvi)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is the first child of the gallery's first fragment's root view.
        RecyclerView list = (RecyclerView) ((ViewGroup) gallery.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        // A long press opens the item's dialog, whose delete button removes the file.
        list.getLayoutManager().findViewByPosition(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // Coming back to Home reloads the lists, which now have no images, so the tile list is
        // hidden.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(photo.exists());
        assertFalse(home.myInvitationRecycler.isShown());
    }
}
