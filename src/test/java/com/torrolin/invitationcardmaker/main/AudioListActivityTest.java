package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torrolin.invitationcardmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {

    /** The device's media store with the audio rows a test puts in. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and shared across tests: open() replaces it before every launch, and the empty
         * default gives an empty cursor.
         */
        static Object[][] rows = new Object[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns are whatever projection the activity asks for, so each stored
            // row must have exactly that many values or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The rows must be set before the activity is built, because the provider reads them when the
     * activity queries it.
     */
    private static AudioListActivity open(Object[]... rows) throws InterruptedException {
        MediaProvider.rows = rows;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        // The loader reads the media store on its own thread and answers on the main thread.
        for (int i = 0; i < 100 && !loaded(activity); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * Either outcome counts as loaded: an adapter on the folder list, or the visible empty-state
     * text.
     */
    private static boolean loaded(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.folderRecyclerView)).getAdapter() != null
                || activity.findViewById(R.id.txt_no_audio).getVisibility() == View.VISIBLE;
    }

    private static void tapRow(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // A RecyclerView binds no view holders until it is measured and laid out, so without this
        // step findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void pickingAFileReturnsItsPath() throws Exception {
        // One song in one folder: folder row 0 opens the song list, where row 0 is the song.
        AudioListActivity activity = open(new Object[]{"Song", "/sdcard/Music/song.mp3"});

        tapRow(activity, R.id.folderRecyclerView, 0);
        // Back from a folder's files returns to the folder list and keeps the screen open.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.folderRecyclerView).getVisibility());
        assertFalse(activity.isFinishing());
        tapRow(activity, R.id.folderRecyclerView, 0);
        tapRow(activity, R.id.localAudioRecyclerView, 0);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default is true, so this passes only if the activity put an explicit false.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isRawFile", true));
        assertEquals("/sdcard/Music/song.mp3", shadowOf(activity).getResultIntent().getStringExtra("resourcePath"));
    }

    @Test
    public void withoutAudioItSaysSo() throws Exception {
        // No rows, so the provider returns an empty cursor.
        AudioListActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_audio).getVisibility());
    }
}
