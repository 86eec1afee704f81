/*
 * Robolectric tests for the screen shown after a card is saved or opened from the gallery. It
 * previews the file named by the "uri" extra and shares it, plays it when it is a video, and
 * offers rating and navigation links. Sharing sends a FileProvider content URI inside a chooser,
 * and grants read access to each app that can receive it. Each test writes a real file under the
 * public DCIM folder first, because the activity builds its URI from that path. The setup resets
 * FileProvider's cached roots so that each test's folders resolve afresh.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.torrolin.invitationcardmaker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // On a device the public DCIM folder lies inside external storage, which the provider's
        // external-path shares; Robolectric keeps the two apart, so join them as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // FileProvider keeps the roots it read first; every test has its own folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection is the only way to empty it between tests.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Records the grants the screen hands to the apps that can receive the share. */
    public static class GrantRecordingShareImageActivity extends ShareImageActivity {
        /**
         * Each grant is recorded as "package uri flags", which the share test splits on spaces.
         */
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // Records the grant instead of calling the real method, so the test can check the
            // package, URI and mode.
            grants.add(toPackage + " " + uri + " " + modeFlags);
        }
    }

    private static File saved(String name) throws Exception {
        // Matches the folder the provider's external path exposes; mkdirs does nothing when it
        // already exists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Invitation Card Maker");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One byte is enough for the file to exist; the activity's preview is not checked for
            // content.
            out.write(1);
        }
        return file;
    }

    /** Opens the screen with the extras Home, the gallery and the editor send. */
    private <T extends ShareImageActivity> T open(Class<T> type, String path, boolean fromEditor, boolean forImages) {
        Intent intent = new Intent(context, ShareImageActivity.class)
                .putExtra("uri", path)
                .putExtra("fromEditor", fromEditor)
                .putExtra("forImages", forImages);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Drains work the activity posted while starting, such as showing a dialog, before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent shareIntent(Activity activity) {
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, which is what the tests check.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsTheImageThroughTheFileProvider() throws Exception {
        File image = saved("Photo_1.png");
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packageManager.addIntentFilterForActivity(chat, filter);

        GrantRecordingShareImageActivity share = open(GrantRecordingShareImageActivity.class, image.getPath(), false, true);
        Intent send = shareIntent(share);

        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.torrolin.invitationcardmaker.provider", stream.getAuthority());
        // The URI path keeps the DCIM folder and file name, so the provider resolved the file
        // through external storage.
        assertTrue(stream.getPath().endsWith("/DCIM/Invitation Card Maker/Photo_1.png"));
        assertEquals(context.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The message text carries a store link built from this app's package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + context.getPackageName()));
        assertEquals(1, share.grants.size());
        String[] grant = share.grants.get(0).split(" ");
        assertEquals("com.example.chat", grant[0]);
        assertEquals(stream.toString(), grant[1]);
        // The receiving app may read the saved card, not change it.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, Integer.parseInt(grant[2]));
    }

    @Test
    public void videoPlaysWithMuteToggleAndSharesAsVideo() throws Exception {
        File video = saved("Video_1.mp4");
        ShareImageActivity share = open(ShareImageActivity.class, video.getPath(), false, false);
        VideoView videoView = share.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.image).getVisibility());
        assertEquals(context.getString(R.string.share_video), ((TextView) share.findViewById(R.id.txt_toolbar)).getText().toString());

        MediaPlayer player = new MediaPlayer();
        // Calls the prepared listener directly with a player the test owns, so the volume can be
        // read after each toggle.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        Button mute = share.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // The first tap mutes (left volume 0) and shows the mute drawable; the second restores
        // volume 1 and the unmute drawable.
        assertEquals(R.drawable.mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.unmute, shadowOf(mute.getBackground()).getCreatedFromResId());

        // Opened with forImages false, the share uses the video MIME type.
        assertEquals("video/*", shareIntent(share).getType());
    }

    @Test
    public void fromEditorShowsTheSavedDialog() throws Exception {
        File image = saved("Photo_1.png");
        // fromEditor true means the card was just saved, so a dialog names the saved path.
        open(ShareImageActivity.class, image.getPath(), true, true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.image_saved), ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.txt_free)).getText().toString().contains(image.getPath()));
    }

    @Test
    public void homeMoreAppsAndRatingOpenTheirLinks() throws Exception {
        ShareImageActivity share = open(ShareImageActivity.class, saved("Photo_1.png").getPath(), false, true);

        share.findViewById(R.id.btn_more).performClick();
        Intent intent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // More apps opens the developer's store page, built from the dev_name string.
        assertEquals("https://play.google.com/store/apps/developer?id=" + context.getString(R.string.dev_name), intent.getDataString());

        // A "bad" rating offers the feedback mail.
        share.findViewById(R.id.lay_bad).performClick();
        // A bad rating hides the instructions and shows the feedback option, which opens a mail
        // draft.
        assertEquals(View.GONE, share.findViewById(R.id.lay_instructions).getVisibility());
        assertEquals(View.VISIBLE, share.findViewById(R.id.lay_UseBad).getVisibility());
        share.findViewById(R.id.lay_TabBad).performClick();
        intent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The mailto data starts with the developer_mail string and carries a query part after it.
        assertTrue(intent.getDataString().startsWith(context.getString(R.string.developer_mail) + "?"));

        // An "excellent" rating opens the app's store page; back from it, the panel is gone.
        share.findViewById(R.id.lay_excellent).performClick();
        share.findViewById(R.id.lay_TabExcelent).performClick();
        intent = shadowOf(share).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), intent.getDataString());
        // Returning from the store page hides the whole feedback panel.
        shadowOf(share).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, share.findViewById(R.id.lay_helpFeedback).getVisibility());

        share.findViewById(R.id.btn_home).performClick();
        intent = shadowOf(share).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Home goes back to HomeActivity with CLEAR_TOP and finishes this screen.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(share.isFinishing());
    }

    @Test
    public void missingFileNameClosesTheScreen() {
        ShareImageActivity share = open(ShareImageActivity.class, "", false, true);
        // An empty path shows the picUpImg toast and closes the screen without previewing
        // anything.
        assertEquals(context.getString(R.string.picUpImg), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }
}
