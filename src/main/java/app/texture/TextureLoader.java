/*
 * Uploads a Bitmap as a mipmapped 2D OpenGL ES 2.0 texture and returns its name, or 0 when no name
 * could be generated or the bitmap is null. GL calls need a current context on the calling thread.
 */
package app.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureLoader {

    public static int createTexture(Context context, Bitmap bitmap) {
        int[] texture = new int[1];

        // Generate and bind texture object
        GLES20.glGenTextures(1, texture, 0);
        // Zero means no texture name was generated, so there is nothing to delete.
        if (texture[0] == 0) {
            return 0;
        }
        if (bitmap == null) {
            // Deletes the generated name so a null bitmap does not leave an unused texture behind.
            GLES20.glDeleteTextures(1, texture, 0);
            return 0;
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        // Load bitmap data into texture object and compute mipmaps
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The bitmap is recycled once uploaded, so callers must not use it after this call.
        bitmap.recycle();
        // Mipmaps are needed by the GL_LINEAR_MIPMAP_LINEAR minification filter set above.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        return texture[0];
    }
}
