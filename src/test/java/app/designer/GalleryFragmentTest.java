/*
 * Drives the saved-items screen end to end in Robolectric. Each test writes small files with
 * chosen modified times into DCIM/Invitation Card Maker, opens GalleryActivity with the forVideos
 * extra, and then reads the list, clicks items, checks the started intent or the delete dialog,
 * and checks the empty state. The executor override in setUp makes the folder scan run inline, so
 * the list is filled by the time the activity is set up.
 */
package app.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.main.GalleryActivity;
import com.torrolin.invitationcardmaker.main.ShareImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private GalleryActivity gallery;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The folder scan finishes within the fragment's start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes a one-byte file and sets its modified time. The list order comes from these times,
     * while the contents do not matter.
     */
    private static File saved(String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Invitation Card Maker");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        file.setLastModified(modified);
        return file;
    }

    /** Opens the screen the way Home does, with the extra forVideos. */
    private void open(boolean forVideos) {
        Intent intent = new Intent(context, GalleryActivity.class).putExtra("forVideos", forVideos);
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs any posted work, such as the adapter update.
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is the first child of the fragment's view.
        list = (RecyclerView) ((ViewGroup) gallery.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
    }

    private View item(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    private TextView emptyText() {
        return gallery.findViewById(R.id.no_item);
    }

    @Test
    public void listsSavedImagesNewestFirstAndOpensShare() throws Exception {
        // The times put notes.txt newest, then Photo_2.JPG, Video_1.mp4 and Photo_1.png. An image
        // list has to skip the text file and the video despite their newer times.
        saved("Photo_1.png", 1_000_000L);
        File newest = saved("Photo_2.JPG", 3_000_000L);
        saved("Video_1.mp4", 2_000_000L);
        saved("notes.txt", 4_000_000L);
        open(false);

        // Two images are counted: the .png and the upper-case .JPG. The .mp4 and .txt files are
        // left out.
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 is Photo_2.JPG, the newest of the two images at 3,000,000.
        item(0).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(newest.getPath(), intent.getStringExtra("uri"));
        // Each default is the opposite of the expected value, so the assert passes only if the
        // extra was actually put on the intent.
        assertFalse(intent.getBooleanExtra("fromEditor", true));
        assertTrue(intent.getBooleanExtra("forImages", false));
    }

    @Test
    public void listsSavedVideos() throws Exception {
        saved("Photo_1.png", 1_000_000L);
        File video = saved("Video_1.mp4", 2_000_000L);
        open(true);

        // With forVideos true, only the .mp4 file is listed, and the .png is skipped.
        assertEquals(1, list.getAdapter().getItemCount());
        item(0).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(video.getPath(), intent.getStringExtra("uri"));
        assertFalse(intent.getBooleanExtra("forImages", true));
    }

    @Test
    public void emptyFolderShowsTheEmptyState() {
        open(false);
        assertEquals(View.VISIBLE, emptyText().getVisibility());
        assertEquals(context.getString(R.string.no_saved_pics), emptyText().getText().toString());
    }

    @Test
    public void deleteRemovesTheFileAndTheItem() throws Exception {
        File first = saved("Photo_1.png", 1_000_000L);
        File second = saved("Photo_2.png", 2_000_000L);
        open(false);

        // Position 0 is Photo_2.png (2,000,000, the newer file), so the long press and delete must
        // remove second and leave first.
        item(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        // Home reloads its saved lists when it comes back.
        assertTrue(context.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE).getBoolean("isChanged1", false));

        // Lets the list lay out again after the removal, so that position 0 now resolves to the
        // remaining item.
        shadowOf(Looper.getMainLooper()).idle();
        item(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(first.exists());
        assertEquals(View.VISIBLE, emptyText().getVisibility());
    }
}
