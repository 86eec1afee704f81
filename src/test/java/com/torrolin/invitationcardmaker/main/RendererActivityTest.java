/*
 * Robolectric tests for RendererActivity, the video preview for a saved card, on a 360x640 dp
 * configuration with AppUtils' screen size set to 1080x1920. open() reports GL ES 2 support,
 * stores whether the beta note was seen, starts the activity for template 4 with animation type 2
 * and a bundled tune, and then idles the main looper. The tests drive the style and music tabs and
 * the apply button, which returns the choices as the activity's result. They also drive saving,
 * where the share screen receives the written video path or a toast reports the failure.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.texture.GLTextureView;
import com.torrolin.invitationcardmaker.texture.TemplateRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RendererActivityTest {

    /**
     * Application context, used for intents, the activity manager shadow and default shared
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Fixed values so the preview size does not depend on whatever another test left in these
        // statics.
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
        // The save task finishes within the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The extras RendererActivity reads; nothing in the tree starts it. */
    private Intent intent(int templateId) {
        // Besides templateId and mAnimationType, the tune is passed as a raw resource name, with
        // the watermark on. The apply test expects the template id, the animation type and the
        // audio extras back in the result.
        return new Intent(context, RendererActivity.class)
                .putExtra("templateId", templateId)
                .putExtra("mAnimationType", 2)
                .putExtra("isRawFile", true)
                .putExtra("audioResId", "dooblydoo")
                .putExtra("showWatermark", true);
    }

    private void reportGles2() {
        ConfigurationInfo info = new ConfigurationInfo();
        // Puts 0x20000 into the required GL ES version of the device configuration. Without it,
        // the activity takes the error path shown in withoutGles2TheScreenSaysErrorAndCloses.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    private RendererActivity open(boolean betaSeen) {
        reportGles2();
        // commit() writes at once, so the flag is in place when the activity is created. false
        // makes the beta note appear before anything else.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("betaInstruction", betaSeen).commit();
        RendererActivity activity = Robolectric.buildActivity(RendererActivity.class, intent(4)).setup().get();
        // Runs work posted during setup before the test looks at dialogs or views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutGles2TheScreenSaysErrorAndCloses() {
        // Robolectric reports GL ES version 0, as a device without OpenGL ES 2.0 would.
        RendererActivity activity = Robolectric.buildActivity(RendererActivity.class, intent(4)).setup().get();

        // The toast reads "Error" and the activity finishes without showing a preview.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensTheCardPreviewWithItsTune() {
        RendererActivity activity = open(true);

        // The resource name "dooblydoo" is shown as "Doobly Doo".
        assertEquals("Doobly Doo", ((TextView) activity.findViewById(R.id.txt_selected_tone)).getText().toString());
        // The preview takes the card's 3:4 shape; the renderer waits for the GL surface meanwhile.
        GLTextureView preview = activity.findViewById(R.id.textureView);
        assertEquals(3f / 4f, (float) preview.getLayoutParams().width / preview.getLayoutParams().height, 0.01f);
        // No renderer is ready yet, because no GL surface exists here.
        assertFalse(preview.isRendererReady());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Please wait…", ((TextView) loading.findViewById(R.id.txt_msg)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstOpenShowsTheBetaNoteAndOkStartsThePreview() {
        RendererActivity activity = open(false);
        Dialog beta = ShadowDialog.getLatestDialog();
        assertEquals("Video maker (beta)", ((TextView) beta.findViewById(R.id.header)).getText().toString());

        beta.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("betaInstruction", false));
        // Setup starts once the note is closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals("Please wait…", ((TextView) loading.findViewById(R.id.txt_msg)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void styleTabShowsTheStylesAndATapSelectsOne() {
        RendererActivity activity = open(true);

        activity.findViewById(R.id.rel_change_style).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.style_rel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audio_rel).getVisibility());
        activity.findViewById(R.id.rel_anim3).performClick();

        // The tapped style gets border_selected as its background, and the style selected before
        // it (rel_anim2) loses its background.
        assertEquals(R.drawable.border_selected, shadowOf(activity.findViewById(R.id.rel_anim3).getBackground()).getCreatedFromResId());
        assertNull(activity.findViewById(R.id.rel_anim2).getBackground());
    }

    @Test
    public void musicOpensTheAudioListAndApplyHandsThePickBack() {
        RendererActivity activity = open(true);
        // What the GL thread does once the preview's surface exists: the card loads and the renderer is ready.
        TemplateRenderer renderer = new TemplateRenderer(activity, 4, 2, 540, 720, false, null);
        renderer.onSurfaceCreated(null, null);
        ((GLTextureView) activity.findViewById(R.id.textureView)).setRenderer(renderer);

        activity.findViewById(R.id.rel_change_audio).performClick();
        // getNextStartedActivityForResult keeps the request code, so receiveResult can answer that
        // exact request.
        Intent audioList = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioListActivity.class.getName(), audioList.getComponent().getClassName());
        // A picked file: isRawFile is false and the path must come back unchanged from apply.
        Intent pick = new Intent().putExtra("isRawFile", false).putExtra("resourcePath", "/sdcard/Music/song.mp3");
        shadowOf(activity).receiveResult(audioList, Activity.RESULT_OK, pick);

        activity.findViewById(R.id.rel_make_changes).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The template id comes back as oldTemplateId, and the animation type stays 2.
        assertEquals(4, result.getIntExtra("oldTemplateId", 0));
        assertFalse(result.getBooleanExtra("isRawFile", true));
        assertEquals("/sdcard/Music/song.mp3", result.getStringExtra("audioResId"));
        assertEquals(2, result.getIntExtra("mAnimationType", 0));
    }

    @Test
    public void saveWritesVideoFileAndOpensShare() {
        RendererActivity activity = open(true);

        activity.findViewById(R.id.rel_save_video).performClick();
        // Because of the executor set in setUp, the save task has already run, and the idle
        // delivers what it posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric has no video encoder, so the encoder run ends at once and leaves the file empty.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        File video = new File(share.getStringExtra("uri"));
        // Videos go to DCIM/Invitation Card Maker on external storage.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Invitation Card Maker");
        assertEquals(folder.getPath(), video.getParent());
        // The name is Video_ followed by 13 digits and .mp4.
        assertTrue(video.getName(), video.getName().matches("Video_\\d{13}\\.mp4"));
        // The file exists even though nothing was encoded into it.
        assertTrue(video.exists());
        assertTrue(share.getBooleanExtra("fromEditor", false));
        // forImages is false here, the opposite of the poster editor's save.
        assertFalse(share.getBooleanExtra("forImages", true));
    }

    @Test
    public void saveFailureSaysSoAndOpensNothing() throws Exception {
        RendererActivity activity = open(true);
        // A plain file where the folder belongs makes the video file impossible to create.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // DCIM is created first so that createNewFile can put the file inside it.
        dcim.mkdirs();
        new File(dcim, "Invitation Card Maker").createNewFile();

        activity.findViewById(R.id.rel_save_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The video could not be saved.", ShadowToast.getTextOfLatestToast());
        // After a failed save, no share screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
