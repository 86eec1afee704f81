/*
 * Declares region decoding for an image at a Uri: readSize returns its dimensions, decodeRegion
 * returns one source rectangle at a sample size, and isReady and recycle cover the decoder's
 * lifecycle.
 */
package com.torrolin.invitationcardmaker.scale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

public interface ImageRegionDecoder {

    Point readSize(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;

    Bitmap decodeRegion(Rect sRect, int sampleSize);

    boolean isReady();

    void recycle();
}
