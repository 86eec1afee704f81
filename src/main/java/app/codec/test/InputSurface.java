/*
 * The constructor sets up EGL before loading the card, then starts the card and sizes it to the
 * encoder frame. Per frame the caller draws, stamps and swaps, in that order. release tears down
 * the card, EGL and the Surface together. Every call must stay on the constructing thread, where
 * the context is current.
 */
package app.codec.test;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.torrolin.invitationcardmaker.texture.TemplateSystemNative;

/**
 * The video encoder's input surface: an EGL window surface on the encoder's Surface (a recordable
 * config with an OpenGL ES 2.0 context, made current on the encoding thread) into which
 * TemplateSystemNative draws the card, one frame per drawFrame, setPresentationTime and
 * swapBuffers.
 */
public class InputSurface {
    /** EGLExt.EGL_RECORDABLE_ANDROID, which the SDK only names from API 26. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Kept from the constructor on; release releases it.
     */
    private Surface surface;
    /**
     * The three EGL handles start as the EGL "no" values. release checks the display against its
     * "no" value to see whether setup got that far.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private TemplateSystemNative templateSystem;

    /**
     * The card is rendered at videoWidth x videoHeight and drawn into the width x height encoder
     * frame. A card that fails to load ends the encode with its error.
     */
    public InputSurface(Surface surface, Context context, int videoWidth, int videoHeight, int width, int height,
                        int templateId, int animationType, boolean hideWatermark) {
        this.surface = surface;
        // eglSetup runs first, so a context is current by the time the card is created and
        // started.
        eglSetup();
        templateSystem = new TemplateSystemNative(context, templateId, videoWidth, videoHeight, width, height,
                animationType, hideWatermark, null);
        // On failure, release frees EGL and the Surface before the exception is thrown, so a
        // caller that catches it has nothing left to release.
        if (!templateSystem.isLoaded()) {
            release();
            throw new RuntimeException("template " + templateId + " could not be loaded", templateSystem.getError());
        }
        templateSystem.start();
        // Passes the encoder frame size, which is the size of the surface the card is drawn into.
        templateSystem.onSizeChanged(width, height);
    }

    private void eglSetup() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major number at [0] and the minor at [1]. Neither is used
        // afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Asks for 8-bit red, green and blue with no alpha size, and for a config that
        // EGL_RECORDABLE_ANDROID marks as usable with an encoder surface.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is taken. A true return with zero matches also counts as
        // a failure.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("unable to find a recordable ES2 EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // No shared context. Client version 2 matches the ES2 bit required of the config.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        // The window surface wraps the encoder's Surface, so each swap queues a frame for
        // encoding.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, surfaceAttribs, 0);
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /** The card's animation length in seconds; the encoder writes frameRate frames per second of it. */
    public float getDuration() {
        return templateSystem.getDuration();
    }

    /** Draws the card as it looks the given number of seconds after the start. */
    public void drawFrame(float seconds) {
        templateSystem.drawFrame(seconds);
    }

    /** Stamps the frame drawn next, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    /** Hands the drawn frame to the encoder. */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void release() {
        // A card that failed to load is not destroyed. This path also runs from the constructor's
        // failure branch.
        if (templateSystem != null && templateSystem.isLoaded()) {
            templateSystem.destroy();
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and context be destroyed now, instead of when they
            // stop being current.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        surface.release();
        // Resetting the handles makes a second call skip the EGL teardown.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
