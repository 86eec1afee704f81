// Stands in for TemplateSystemNative, the card animation renderer, which was native code that this
// tree does not hold. A renderer is not rebuilt here: this plain stand-in renders the card's bitmap
// from the database with CardRenderer (as DynamicTemplateView does), uploads it with TextureLoader
// and draws it as one textured quad with GLES20 that comes in over the first second (type 1 fades
// in, 2 zooms in, 3 slides up) and then holds until the duration ends. a(Context) gives the video
// encoder's settings, which the bundled tones in res/raw match.
package com.torrolin.invitationcardmaker.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.msl.demo.view.Sticker;
import com.msl.textmodule.TextElement;
import com.torrolin.invitationcardmaker.create.DatabaseHandler;
import com.torrolin.invitationcardmaker.create.Template;
import com.torrolin.invitationcardmaker.test.CardRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import app.texture.TextureLoader;

public class TemplateSystemNative {

    /** Length of the animation in seconds. */
    private static final float DURATION = 5f;
    /** Seconds the card takes to come in. */
    private static final float INTRO = 1f;

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform float uScale;\n" +
            "uniform float uOffsetY;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition * uScale + vec2(0.0, uOffsetY), 0.0, 1.0);\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uAlpha;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord) * uAlpha;\n" +
            "}\n";
    /** x, y, s, t of a full-frame quad drawn as a triangle strip; t = 0 is the bitmap's top row. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f
    };

    private Context context;
    private int animationType;
    private Bitmap bitmap;
    private boolean loaded = false;
    private Throwable error;
    private int program;
    private int texture;
    private FloatBuffer quad;

    /**
     * Loads and renders the card on the calling thread, reporting progress to the callback (which
     * may be null). On failure isLoaded is false and getError holds the cause.
     */
    public TemplateSystemNative(Context context, int templateId, float videoWidth, float videoHeight,
                                float previewWidth, float previewHeight, int animationType,
                                boolean hideWatermark, RendererCallback callback) {
        this.context = context;
        this.animationType = animationType;
        try {
            progress(callback, 0);
            DatabaseHandler handler = DatabaseHandler.fromContext(context);
            Template template = handler.getTemplate(templateId);
            ArrayList<Sticker> stickers = handler.getComponents(templateId, "STICKER");
            ArrayList<TextElement> texts = handler.getTextInfos(templateId);
            handler.close();
            HashMap<Integer, Object> layers = new HashMap<>();
            for (Sticker s : stickers) {
                layers.put(s.getId(), s);
            }
            for (TextElement t : texts) {
                layers.put(t.getId(), t);
            }
            progress(callback, 50);
            // A blurred card runs GPUImage, which makes its own EGL context current on this
            // thread; the caller's context is made current again afterwards.
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGLContext glContext = EGL14.eglGetCurrentContext();
            CardRenderer renderer = new CardRenderer(context, videoWidth, videoHeight, previewWidth, previewHeight, null, false);
            bitmap = renderer.render(template, layers, 100, true);
            if (bitmap != null && !hideWatermark) {
                bitmap = renderer.drawWatermark();
            }
            EGL14.eglMakeCurrent(display, drawSurface, readSurface, glContext);
            if (bitmap == null) {
                throw new IllegalStateException("template " + templateId + " could not be rendered");
            }
            loaded = true;
            progress(callback, 100);
        } catch (Throwable e) {
            error = e;
        }
    }

    private static void progress(RendererCallback callback, int percentage) {
        if (callback != null) {
            callback.onUpdateProgress(percentage);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Throwable getError() {
        return error;
    }

    /** Builds the GL program and uploads the card; needs the GL context current. */
    public void start() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        quad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        // createTexture recycles the bitmap.
        texture = TextureLoader.createTexture(context, bitmap);
        bitmap = null;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void onSizeChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /** Draws the card as it looks the given number of seconds after the start. */
    public void drawFrame(float seconds) {
        float progress = Math.min(seconds / INTRO, 1f);
        float alpha = 1f;
        float scale = 1f;
        float offsetY = 0f;
        if (animationType == 1) {
            alpha = progress;
        } else if (animationType == 2) {
            scale = 0.5f + 0.5f * progress;
        } else if (animationType == 3) {
            offsetY = -2f * (1f - progress);
        }
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // The uploaded bitmap is premultiplied, so alpha scales all four channels.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uScale"), scale);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uOffsetY"), offsetY);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /** The animation's length in seconds. */
    public float getDuration() {
        return DURATION;
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }

    public void destroy() {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        GLES20.glDeleteProgram(program);
    }

    /**
     * The encoder settings: {timeoutUs, videoBitrate, frameRate, iFrameInterval, channelCount,
     * audioBitrate, sampleRate}. The raw tones are fed to the audio encoder without resampling, so
     * they are 16-bit mono PCM at this sample rate.
     */
    public static int[] a(Context context) {
        return new int[]{10000, 4000000, 30, 1, 1, 48000, 44100};
    }
}
