/*
 * Loads a Bitmap for a Uri using a Context, failing with package-lookup or I/O exceptions.
 */
package com.torrolin.invitationcardmaker.scale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

public interface BitmapLoader {
    Bitmap load(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;
}
