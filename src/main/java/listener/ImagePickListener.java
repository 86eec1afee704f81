/*
 * Callback that receives the content URI of a chosen image.
 */
package listener;

import android.net.Uri;

/**
 * Receives the image the user picked or photographed, to be cropped.
 */
public interface ImagePickListener {
    void onImagePicked(Uri uri);
}
