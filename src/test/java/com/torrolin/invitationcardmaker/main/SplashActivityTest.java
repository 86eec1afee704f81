/*
 * Robolectric tests that follow SplashActivity from launch to HomeActivity: the plain start,
 * moving old thumbnail files into app storage, asking for the media permission, and the failure
 * report dialog with its three ways out. The database check runs on a separate thread, so the
 * helpers mix real sleeps with main-looper pumping. waitForNextScreen also moves the paused clock
 * past the splash delay, while waitForCheck stops before it so a dialog or permission request can
 * be inspected first. Stored paths are written through DatabaseHandler before the activity is
 * built, because the splash reads them when it starts.
 */
package com.torrolin.invitationcardmaker.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The test writes files and database rows through this same application context, so they land
     * where the activity looks for them.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // MigrationTask finishes within the message that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Lets the database check thread and the splash delay run until the splash starts a screen. */
    private static Intent waitForNextScreen(Activity activity) throws InterruptedException {
        // Up to 100 rounds of 50 ms real sleep give the background thread about 5 s of wall time.
        // Each round also moves the paused looper clock 500 ms, so the splash delay passes after a
        // few rounds. Returns null if nothing starts, and assertOpensHome then fails.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // getNextStartedActivity removes the intent it returns, so a later call sees only
            // activities started after it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** Waits for the database check thread, without moving the clock past the splash delay. */
    private static void waitForCheck() throws InterruptedException {
        // About 1 s of real time. idle() runs only tasks already due, so delayed posts such as the
        // splash timer stay queued.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertOpensHome(Intent next) {
        assertNotNull(next);
        // Only the target class is checked. Extras and flags on the intent are not.
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    /** An old stored path: outside the app's storage, under a hidden ("/.") folder. */
    private File oldThumbnail(String name) throws Exception {
        // The file sits under the external storage root rather than the app's own files dir, so
        // the splash has to move it.
        File file = new File(Environment.getExternalStorageDirectory(), ".Invitation Card Maker/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three known bytes let the test compare the content after the move.
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private void storeThumbPath(String path) {
        DatabaseHandler db = DatabaseHandler.fromContext(context);
        // Stores the path as template 4's thumbnail. The boolean is asserted so a failed update
        // stops the test here, instead of surfacing later as a file that never moved.
        assertTrue(db.updateTemplateThumbPath(path, 4));
        db.close();
    }

    @Test
    public void startsHomeAfterTheDatabaseCheck() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = waitForNextScreen(splash);
        assertOpensHome(next);
        // The splash finishes itself once Home is started.
        assertTrue(splash.isFinishing());

        // Home shows the designer card types from the bundled database.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Home is built from the exact intent the splash started. 9 is the number of designer card
        // types the bundled database yields.
        assertEquals(9, home.designerRecycler.getAdapter().getItemCount());
    }

    @Test
    public void movesOldStoredFilesIntoAppStorage() throws Exception {
        File old = oldThumbnail("thumb_7.png");
        storeThumbPath(old.getPath());
        // The permission is granted before setup, so the splash moves the file straight away
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertOpensHome(waitForNextScreen(splash));

        // The move keeps the file name and places it under Pictures/Thumbnail in app-specific
        // external storage.
        File moved = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Thumbnail/thumb_7.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
        assertFalse(old.exists());
        DatabaseHandler db = DatabaseHandler.fromContext(context);
        // The template row now points to the new location, and getThumbPaths returns nothing
        // afterwards.
        assertEquals(moved.getPath(), db.getTemplate(4).getThumbnailUrl());
        assertTrue(db.getThumbPaths().isEmpty());
    }

    @Test
    public void asksForMediaPermissionBeforeMoving() throws Exception {
        File old = oldThumbnail("thumb_8.png");
        storeThumbPath(old.getPath());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForCheck();
        // Without the grant, the splash requests READ_MEDIA_IMAGES instead of moving. The shadow
        // records that request.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        // Nothing moves while the request is pending.
        assertTrue(old.exists());
        // Clears anything started so far, so the wait below only sees what follows the permission
        // result.
        shadowOf(splash).clearNextStartedActivities();

        // The user allows it: the files move and Home opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Robolectric does not deliver the result itself, so the callback is called directly,
        // reusing the captured request code and permissions.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensHome(waitForNextScreen(splash));
        assertFalse(old.exists());
    }

    /** A stored path whose file is gone fails the migration and shows the report dialog. */
    private SplashActivity failMigration() throws Exception {
        // This file is never created, so moving it fails.
        File missing = new File(Environment.getExternalStorageDirectory(), "1Invitation/missing.png");
        storeThumbPath(missing.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // waitForCheck lets the dialog appear without running the splash delay, so Home has not
        // opened yet.
        waitForCheck();
        return splash;
    }

    @Test
    public void failedMigrationReportOkGoesHome() throws Exception {
        SplashActivity splash = failMigration();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.text_error_message),
                ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());

        // The close button dismisses the report, and the splash then goes on to Home.
        dialog.findViewById(R.id.close).performClick();
        assertOpensHome(waitForNextScreen(splash));
    }

    @Test
    public void failedMigrationReportLeftWithBackGoesHome() throws Exception {
        SplashActivity splash = failMigration();
        // cancel() acts like the Back key.
        ShadowDialog.getLatestDialog().cancel();
        assertOpensHome(waitForNextScreen(splash));
    }

    @Test
    public void failedMigrationReportWithNoMailAppGoesHome() throws Exception {
        SplashActivity splash = failMigration();
        // checkActivities(true) makes starting an intent with no matching activity fail, so the
        // mail intent cannot open and the splash must still reach Home.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        assertOpensHome(waitForNextScreen(splash));
    }

    @Test
    public void failedMigrationReportMailsTheDetails() throws Exception {
        SplashActivity splash = failMigration();
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();

        // Here checkActivities is off, so the mail intent is simply recorded.
        Intent mail = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getData().toString());
        assertArrayEquals(new String[]{context.getString(R.string.email_id)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body names the file that failed to move.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("missing.png"));

        // Back from the mail app, Home opens.
        shadowOf(splash).receiveResult(mail, Activity.RESULT_OK, null);
        assertOpensHome(waitForNextScreen(splash));
    }
}
