/*
 * Robolectric tests of PermissionUtils covering three behaviours. The MEDIA type is satisfied by
 * READ_MEDIA_IMAGES at the runner's SDK level, but at level 32 only by READ_EXTERNAL_STORAGE. The
 * dialog's positive button starts the app-details settings screen for a result with request code
 * 101. requestPermissions hands one permission array to the launcher. Each test builds its own
 * activity, because JUnit creates a new instance per test method; a test that rewrites SDK_INT
 * relies on restoreSdk to put it back.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    /**
     * Robolectric.setupActivity drives the activity to the resumed state, so the dialog test can
     * show a dialog on it and start activities from it.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * The runner's SDK level is captured before any test rewrites it, so restoreSdk has the value
     * to restore.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is a static final field, so it can only be changed by reflection; restoring it
        // keeps the level 32 set by the media test from carrying into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void mediaIsImagesFrom33AndStorageBefore() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(PermissionUtils.hasPermissions(activity, PermissionUtils.PermissionType.MEDIA));

        // At level 32 the READ_MEDIA_IMAGES grant from above no longer counts, so the next
        // assertion expects false until READ_EXTERNAL_STORAGE is granted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        assertFalse(PermissionUtils.hasPermissions(activity, PermissionUtils.PermissionType.MEDIA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(PermissionUtils.hasPermissions(activity, PermissionUtils.PermissionType.MEDIA));
    }

    @Test
    public void deniedForGoodDialogOpensSettingsWithCode101() {
        // With false as the fourth argument, the positive button is expected to go to app
        // settings; the FakeLauncher's recorded launches are not checked here.
        PermissionUtils.showPermissionDialog(activity, "App", false, PermissionUtils.PermissionType.MEDIA, new FakeLauncher());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper by the click before the started activity is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // Gives null if nothing was started for a result, which would fail the next line with a
        // NullPointerException.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
    }

    @Test
    public void requestAsksForTheMediaPermission() {
        FakeLauncher launcher = new FakeLauncher();
        // ActivityResultLauncher.launch(input) forwards to launch(input, null), so FakeLauncher
        // records the array.
        PermissionUtils.requestPermissions(launcher, PermissionUtils.PermissionType.MEDIA);
        assertEquals(1, launcher.asked.size());
        // Only the first entry of the single launched array is checked; further entries would pass
        // unnoticed.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, launcher.asked.get(0)[0]);
    }

    /**
     * Records each requested array instead of showing the system prompt; getContract gives null,
     * so code that reads the contract gets nothing usable.
     */
    private static class FakeLauncher extends ActivityResultLauncher<String[]> {
        final List<String[]> asked = new ArrayList<>();

        @Override
        public void launch(String[] input, ActivityOptionsCompat options) {
            // Stores the caller's array itself, so later changes to that array show up in asked.
            asked.add(input);
        }

        @Override
        public void unregister() {
        }

        @Override
        public ActivityResultContract<String[], ?> getContract() {
            return null;
        }
    }
}
