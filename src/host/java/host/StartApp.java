/*
 * Drives the app headlessly under Robolectric. start resolves the launcher activity through the
 * package manager, show builds it and sets it up, and follow advances the main looper in steps,
 * drawing a frame each time, until the activity starts another one or the steps run out. The
 * activity reached at the end of each chain goes back to start, which applies the clicks property
 * to whatever is on screen now. The shot counter is shared by every save, so file names keep the
 * order in which screens appeared.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (not a test): starts the app under Robolectric the way Android does,
 * the manifest's application class, then the launcher activity, following each activity that the
 * shown one starts. Each screen is saved as a PNG in target/screens/ and the chain is printed.
 * -Dclicks=id1,id2,... clicks those view ids (by resource name) one by one on the screen shown,
 * as a user would, following what each click opens; "back" presses Back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Relative to the working directory. start creates it before anything is saved.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before each save, so the first file is 01-. Two digits only set the padding, so
     * a hundredth save is still written, as 100-.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // The folder must exist before save opens a stream into it.
        screens.mkdirs();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // This is the intent the launcher would fire. If the app has no launcher activity it is
        // null, and the next line throws and ends the run.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Only info.name is used: the activity's class name, loaded by reflection below.
        ActivityInfo info = context.getPackageManager().getActivityInfo(launch.getComponent(), PackageManager.GET_META_DATA);
        System.out.println("application: " + context.getClass().getName());
        // show returns the last activity of the chain that the launch opens. For example, a splash
        // that starts a main screen yields the main screen.
        Activity activity = show(Class.forName(info.name), launch);
        String clicks = System.getProperty("clicks", "");
        // An empty property means no clicks, because split on an empty string would give one empty
        // id.
        for (String id : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            if (id.trim().equals("back")) {
                System.out.println("back");
                activity.onBackPressed();
                // If Back finishes the activity and nothing new starts, follow hands back the same
                // object, and later ids are looked up on it.
                activity = follow(activity);
                continue;
            }
            // getIdentifier returns 0 for an unknown name. That is mapped to null below, so an
            // unknown name and a missing view both end the loop.
            int res = activity.getResources().getIdentifier(id.trim(), "id", context.getPackageName());
            View view = res == 0 ? null : activity.findViewById(res);
            if (view == null) {
                System.out.println("no view '" + id + "' on " + activity.getClass().getSimpleName());
                // Later ids are skipped, since they were meant for a screen that never appeared.
                break;
            }
            System.out.println("click " + id);
            // performClick runs the click listener synchronously, and follow picks up whatever it
            // starts.
            view.performClick();
            activity = follow(activity);
        }
    }

    /** Builds, starts and shows the activity, then follows the activities it starts by itself. */
    private Activity show(Class<?> type, Intent intent) throws Exception {
        // setup runs create, start, postCreate, resume and visible, so the views are laid out and
        // have a size before the first draw.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        System.out.println("-> " + type.getSimpleName());
        return follow(controller.get());
    }

    /** Lets the activity run for a while (its threads and delayed messages), saves it, and moves on. */
    private Activity follow(Activity activity) throws Exception {
        // At most 40 rounds of 100 ms real sleep plus 500 ms of looper time. That is about 20 s of
        // app time before the screen counts as settled.
        for (int i = 0; i < 40; i++) {
            // Real time gives the app's background threads a chance to finish before the looper
            // runs what they posted.
            Thread.sleep(100);
            // idleFor moves the paused main looper's clock on, so postDelayed messages due within
            // 500 ms run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // A frame is drawn as on a device, so that animations such as a pager's scroll move on.
            draw(activity);
            // peek leaves the intent queued, so it can be checked without being consumed. Only
            // intents with an explicit component are followed.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The screen being left is saved first, so files appear in the order the screens
                // were seen.
                save(activity);
                // Consumes the intent so that a later check on this activity does not see it
                // again.
                shadowOf(activity).getNextStartedActivity();
                // Recursive: the new activity is followed in turn, and the last one of the chain
                // is returned.
                return show(Class.forName(next.getComponent().getClassName()), next);
            }
        }
        // No new activity started in time, so this screen is the result.
        save(activity);
        return activity;
    }

    private static Bitmap draw(Activity activity) {
        return draw(activity.getWindow().getDecorView());
    }

    private static Bitmap draw(View root) {
        // Before layout the view has no size, and createBitmap rejects 0. Returning null makes
        // save skip the screen.
        if (root.getWidth() == 0 || root.getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves the screen, and the dialog shown over it if there is one. */
    private void save(Activity activity) throws Exception {
        save(draw(activity), activity.getClass().getSimpleName());
        // getLatestDialog is the last dialog created in the run, possibly on an earlier screen.
        // isShowing limits the save to one still on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(draw(dialog.getWindow().getDecorView()), activity.getClass().getSimpleName() + "-dialog");
        }
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        if (bitmap == null) return;
        // For example, the third save, from MainActivity, gives
        // target/screens/03-MainActivity.png.
        File out = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   saved " + out.getPath());
    }
}
