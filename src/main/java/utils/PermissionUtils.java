/*
 * Wraps Android runtime permissions for one permission group, chosen by API level. hasPermissions
 * and shouldShowRationale check every permission in that group. requestPermissions passes the
 * group to an ActivityResultLauncher the caller registered, so the grant result arrives in that
 * launcher's callback. showPermissionDialog then either asks again through the same launcher or
 * sends the user to the app's settings screen.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torrolin.invitationcardmaker.R;

/**
 * Runtime permission checks and prompts.
 */
public class PermissionUtils {

    /** Request code of the app-settings screen opened by showPermissionDialog. */
    private static final int SETTINGS_REQUEST_CODE = 101;

    public enum PermissionType {
        /** Reading the user's pictures. */
        MEDIA
    }

    /**
     * The type argument is not read; MEDIA is the only type, and the list depends only on the API
     * level: READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, READ_EXTERNAL_STORAGE below.
     */
    static String[] getPermissions(PermissionType type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * True only when every permission in the list is granted; the first one missing returns false.
     */
    public static boolean hasPermissions(Activity activity, PermissionType type) {
        for (String permission : getPermissions(type)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any permission in the list calls for a rationale. Android returns false both
     * before the first request and after the user chose not to be asked again.
     */
    public static boolean shouldShowRationale(Activity activity, PermissionType type) {
        for (String permission : getPermissions(type)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermissions(ActivityResultLauncher<String[]> launcher, PermissionType type) {
        launcher.launch(getPermissions(type));
    }

    /**
     * Explains why the permission is needed. The positive button asks again while the system
     * still may ask; once asked is set or the user chose "don't ask again" it opens the app's
     * settings (result code 101). The negative button closes the screen.
     */
    public static void showPermissionDialog(final Activity activity, String title, boolean asked,
                                            final PermissionType type, final ActivityResultLauncher<String[]> launcher) {
        // Computed once, when the dialog is built, so the positive button's label and its action
        // always agree.
        final boolean canAsk = !asked && shouldShowRationale(activity, type);
        // setCancelable(false) means the dialog can only close through one of its two buttons, so
        // one of these actions always runs.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.permission_media_message)
                .setCancelable(false)
                .setPositiveButton(canAsk ? R.string.permission_allow : R.string.permission_open_settings, (dialog, which) -> {
                    if (canAsk) {
                        requestPermissions(launcher, type);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // The settings screen's result returns to the activity under request code
                        // 101, where the caller can check the permission again.
                        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    }
                })
                .setNegativeButton(R.string.permission_exit, (dialog, which) -> activity.finish())
                .show();
    }
}
