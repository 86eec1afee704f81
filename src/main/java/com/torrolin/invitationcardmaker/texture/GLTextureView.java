/*
 * Shows a template animation drawn with OpenGL ES 2 on a TextureView. When the surface texture
 * becomes available, a RenderThread sets up EGL on it, waits for a TemplateRenderer from
 * initRenderer or setRenderer, calls onSurfaceCreated, and then draws frames and swaps buffers
 * until it is stopped. Other threads steer the loop only through flags (stopped, sizeChanged,
 * animationPending, paused), so the renderer is driven from the render thread. playAnimation
 * starts a Handler timer lasting the renderer's duration and reports start and end to a
 * TextureAnimListener, while a setup failure is sent as a stack-trace string to a MessageListener.
 * Destroying the surface requests a stop, after which the thread releases the renderer, EGL and
 * the SurfaceTexture.
 */
package com.torrolin.invitationcardmaker.texture;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener, RendererCallback {

    /**
     * Receives surface lifecycle events, animation start and end, and the progress percentage
     * forwarded from the renderer through onUpdateProgress.
     */
    public interface TextureAnimListener{
        void onAnimationStart();
        void onAnimationEnd();
        void onProgress(int progress);
        void onSurfaceAvailable();
        void onSurfaceDestroyed();
    }

    /**
     * Receives the renderer's setup error trace as text, delivered on the UI thread.
     */
    public interface MessageListener{
        void onMessage(String msg);
    }

    /**
     * Owns the EGL display, context and window surface for one SurfaceTexture. One instance is
     * created for each surface, and after setup it is the only thread that calls into the
     * renderer.
     */
    private class RenderThread extends Thread {

        private final SurfaceTexture surfaceTexture;
        private volatile boolean stopped;
        private GL gl;
        private int surfaceWidth = getWidth();
        private int surfaceHeight = getHeight();
        private EGL10 egl;
        private EGLDisplay eglDisplay;
        private EGLConfig eglConfig;
        private EGLContext eglContext;
        private EGLSurface eglSurface;
        /**
         * Starts true so that the first pass of the draw loop recreates the surface and calls
         * onSurfaceChanged with the view size captured when this thread object was constructed.
         */
        private volatile boolean sizeChanged = true;

        RenderThread(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        /**
         * Sets the flag and returns at once; the thread sees it at its next check and releases EGL
         * itself.
         */
        void requestStop() {
            stopped = true;
        }

        public boolean isRunning() {
            return !stopped;
        }

        @Override
        public void run() {
            // Any EGL setup failure throws RuntimeException here, which ends the thread before the
            // renderer is used.
            initEgl();
            GL10 gl10 = (GL10) gl;
            // Polls every 100 ms until initRenderer or setRenderer assigns a renderer; there is no
            // timeout, but a stop requested meanwhile releases EGL and ends the thread.
            while (renderer == null){
                if (stopped) {
                    releaseEgl();
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            // onSurfaceCreated builds the renderer's native system; a stop requested while it ran
            // is honoured before any drawing.
            renderer.onSurfaceCreated(gl10, eglConfig);
            if (stopped) {
                releaseEgl();
                return;
            }
            // The error is sent with runOnUiThread, which requires the view's context to be an
            // Activity. Setting stopped skips the draw loop and goes straight to releaseEgl.
            if (renderer.hasFailed()){
                if (messageListener != null) {
                    final String message = renderer.getErrorTrace();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageListener.onMessage(message);
                        }
                    });
                }
                stopped = true;
            } else {
                // Called on this thread, so onAnimationStart fires here while the end timer is
                // posted to the view's Handler.
                playAnimation();
            }
            while (!stopped) {
                // Rebinds only if another context or surface is current, so on most passes this is
                // just two comparisons.
                makeCurrent();
                // Set by setSurfaceSize; the window surface is rebuilt before the renderer learns
                // the new size, so the next draw targets a surface of that size.
                if (sizeChanged) {
                    createSurface();
                    renderer.onSurfaceChanged(gl10, surfaceWidth, surfaceHeight);
                    sizeChanged = false;
                }
                // Animation changes are applied here, so the renderer is only touched from this
                // thread. The flag is cleared first, so a change requested meanwhile is applied on
                // the next pass.
                if (animationPending) {
                    animationPending = false;
                    renderer.setAnimationType(animationType);
                    playAnimation();
                }
                // While paused, each pass sleeps 100 ms and continues without drawing; if the
                // sleep throws, that pass falls through and draws one frame.
                if (paused) {
                    try {
                        Thread.sleep(100);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                renderer.onDrawFrame(gl10);
                // A failed swap throws, which ends the thread.
                if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
                    throw new RuntimeException("Cannot swap buffers");
                }
            }
            releaseEgl();
        }

        /**
         * Asks EGL for at most one config matching getConfigAttribs. A failed call throws
         * IllegalArgumentException with the EGL error string, and no match returns null, which
         * initEgl turns into a RuntimeException.
         */
        private EGLConfig chooseEglConfig() {
            int[] configsCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = getConfigAttribs();
            if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount)) {
                throw new IllegalArgumentException("eglChooseConfig failed "
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
            } else if (configsCount[0] > 0) {
                return configs[0];
            }
            return null;
        }

        /**
         * Binds this thread's context and surface only when either differs from the current ones,
         * and logs any pending EGL error before and after binding.
         */
        private void makeCurrent() {
            if (!eglContext.equals(egl.eglGetCurrentContext()) || !this.eglSurface.equals(egl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
                checkEglError();
                if (!egl.eglMakeCurrent(eglDisplay, this.eglSurface, this.eglSurface, eglContext)) {
                    throw new RuntimeException(
                            "eglMakeCurrent failed "
                                    + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
                checkEglError();
            }
        }

        /**
         * Unbinds the context before destroying the surface, and nulls the field so a second call
         * does nothing.
         */
        private void destroySurface() {
            if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                egl.eglMakeCurrent(
                        eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = null;
            }
        }

        /**
         * Only logs; it never throws. eglGetError also resets the error state, so each error is
         * reported once.
         */
        private void checkEglError() {
            int error = egl.eglGetError();
            if (error != EGL10.EGL_SUCCESS) {
                Log.e("PanTextureView", "EGL error = 0x" + Integer.toHexString(error));
            }
        }

        /**
         * The renderer is released only if onSurfaceCreated has set it up. The SurfaceTexture is
         * released last, since onSurfaceTextureDestroyed leaves it to this thread.
         */
        private void releaseEgl() {
            if (renderer != null && renderer.isInitialized()) {
                renderer.release();
            }
            destroySurface();
            egl.eglDestroyContext(eglDisplay, eglContext);
            egl.eglTerminate(eglDisplay);
            surfaceTexture.release();
        }

        private int[] getConfigAttribs() {
            // RGBA 8888 with no depth or stencil buffer, renderable by OpenGL ES 2.
            return new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };
        }

        /**
         * Order matters: get the display, initialize it, choose a config, create the context,
         * create the window surface on the SurfaceTexture, bind them, and only then take the GL
         * object from the context. The version array receives the major and minor EGL version.
         */
        private void initEgl() {
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException(
                        "eglGetDisplay failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            int[] version = new int[2];
            if (!egl.eglInitialize(eglDisplay, version)) {
                throw new RuntimeException(
                        "eglInitialize failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            eglConfig = chooseEglConfig();
            if (eglConfig == null) {
                throw new RuntimeException("eglConfig not initialized");
            }
            eglContext = createContext(egl, eglDisplay, eglConfig);
            createSurface();
            if (!egl.eglMakeCurrent( eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed " + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            gl = eglContext.getGL();
        }

        /**
         * Requires initEgl to have set egl, the display and the config first. Any previous surface
         * is destroyed before the new one is made, and failures return false instead of throwing;
         * on success the new surface is left current.
         */
        public boolean createSurface() {
            if (egl == null) {
                throw new RuntimeException("egl not initialized");
            }
            if (eglDisplay == null) {
                throw new RuntimeException("eglDisplay not initialized");
            }
            if (eglConfig == null) {
                throw new RuntimeException("eglConfig not initialized");
            }
            destroySurface();
            try {
                eglSurface =
                        egl.eglCreateWindowSurface(
                                eglDisplay, eglConfig, surfaceTexture, null);
            } catch (Exception e) {
                Log.e("GLTextureView", "eglCreateWindowSurface", e);
                return false;
            }
            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                int error = egl.eglGetError();
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    Log.e("GLTextureView", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }
                return false;
            }
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                Log.e("GLTextureView", "eglMakeCurrent failed "
                        + GLUtils.getEGLErrorString(egl.eglGetError()));
                return false;
            }
            return true;
        }

        /**
         * Requests an OpenGL ES 2 context that shares no objects with another context.
         */
        EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
            int[] attribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION,
                    2,
                    EGL14.EGL_NONE
            };
            return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
        }


        /**
         * Called from onSurfaceTextureSizeChanged; the render loop applies the new size on its
         * next pass.
         */
        public synchronized void setSurfaceSize(int w, int h) {
            surfaceWidth = w;
            surfaceHeight = h;
            sizeChanged = true;
        }
    }

    /**
     * Kept so the render thread can cast it to Activity and post error messages to the UI thread.
     */
    private Context context;

    /**
     * Passed to a new renderer by initRenderer, and sent to the existing renderer by the render
     * loop after setAnimationType.
     */
    private int animationType = 1;

    /**
     * Written by setAnimationType on the caller's thread and cleared by the render loop when it
     * applies the change; volatile so the loop sees the write.
     */
    private volatile boolean animationPending = false;

    private RenderThread renderThread;

    /**
     * Read by the render loop; set by setPaused, cleared by playAnimation, and set again by the
     * end-of-animation runnable.
     */
    private boolean paused = false;

    /**
     * Volatile because the render thread polls it every 100 ms until initRenderer or setRenderer
     * assigns it.
     */
    private volatile TemplateRenderer renderer;

    private boolean surfaceReady = false;


    private TextureAnimListener animListener;
    private MessageListener messageListener;

    /**
     * Created in onSurfaceTextureAvailable, so playAnimation and onSurfaceTextureDestroyed need
     * the surface to have been available first.
     */
    private Handler handler;

    /**
     * The pending end-of-animation runnable, kept so it can be removed when playback restarts or
     * the surface is destroyed.
     */
    private Runnable animRunnable;

    private int templateId;

    private boolean animationRepeatEnabled = false;
    private float videoWidth, videoHeight;

    /**
     * Each constructor chains to the three-argument one, which registers this view as its own
     * SurfaceTextureListener.
     */
    public GLTextureView(Context context) {
        this(context, null);
        this.context = context;
    }

    public GLTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        this.context = context;
    }

    public GLTextureView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setSurfaceTextureListener(this);
        this.context = context;
    }

    /**
     * Only constructs a TemplateRenderer with this view as its callback; the native setup runs
     * later in onSurfaceCreated on the render thread, which picks the renderer up at its next
     * poll.
     */
    public void initRenderer(int templateId, int animationType, float videoWidth, float videoHeight, boolean hideWatermark) {
        this.templateId = templateId;
        this.animationType = animationType;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        renderer = new TemplateRenderer(context, templateId, animationType, videoWidth, videoHeight, hideWatermark, this);
    }

    /**
     * Alternative to initRenderer; the render thread uses whichever renderer is assigned when its
     * poll sees a non-null value.
     */
    public void setRenderer(TemplateRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * True only after onSurfaceCreated has loaded the native system; a renderer must have been
     * assigned before this is called.
     */
    public boolean isRendererReady() {
        return renderer.isInitialized();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (animListener != null) {
            animListener.onSurfaceAvailable();
        }
        handler = new Handler();
        this.renderThread = new RenderThread(surfaceTexture);
        this.renderThread.start();
        surfaceReady = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Forwards the new size to the render thread, which rebuilds its EGL surface on its next
        // pass.
        this.renderThread.setSurfaceSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Removing the pending runnable stops onAnimationEnd and any repeat from firing after the
        // surface is gone.
        handler.removeCallbacks(animRunnable);
        surfaceReady = false;
        if (animListener != null) {
            animListener.onSurfaceDestroyed();
        }
        this.renderThread.requestStop();
        // Returning false means TextureView does not release the SurfaceTexture itself; the render
        // thread releases it once its EGL surface is destroyed.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public boolean isSurfaceReady() { return surfaceReady; }

    /**
     * While true, the render loop draws nothing and polls every 100 ms.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }


    /**
     * Unpauses drawing, resets the renderer's timer so frame time counts from now, and replaces
     * any pending end timer. The delay truncates the duration to whole seconds: a duration of 5.7
     * gives (long) 5.7 = 5, so 5000 ms, and an unloaded renderer's 0 gives an immediate end.
     */
    public void playAnimation() {
        this.paused = false;
        renderer.resetTimer();
        if (animListener != null) {
            animListener.onAnimationStart();
        }
        handler.removeCallbacks(animRunnable);
        handler.postDelayed(animRunnable = new Runnable() {
            @Override
            public void run() {
                // Drawing is paused here only when a listener is set; with repeat enabled,
                // playAnimation at once unpauses and restarts the timer.
                if (animListener != null) {
                    animListener.onAnimationEnd();
                    paused = true;
                }
                if (animationRepeatEnabled) {
                    playAnimation();
                }
            }
        }, 1000 * (long) renderer.getDuration());
    }

    /**
     * Reached through TemplateRenderer's callback; logs the value at error level and forwards it
     * to the listener.
     */
    @Override
    public void onUpdateProgress(int percentage) {
        Log.e("onUpdateProgress","GlTextureView onUpdateProgress : " + percentage);

        if (animListener != null) {
            animListener.onProgress(percentage);
        }

    }

    /**
     * TemplateRenderer's isRunning delegates here; it needs a render thread, so the surface must
     * have become available first.
     */
    @Override
    public boolean isRunning() {
        return renderThread.isRunning();
    }

    public void setTextureAnimListener(TextureAnimListener animListener) {
        this.animListener = animListener;
    }

    public void setListener(MessageListener listener){
        this.messageListener = listener;
    }

    /**
     * The change is applied by the render loop on its next pass, which sends the type to the
     * renderer and restarts playback.
     */
    public void setAnimationType(int animationType) {
        this.animationType = animationType;
        this.animationPending = true;
    }

    /**
     * When enabled, the end-of-animation runnable calls playAnimation again, so playback loops
     * until the surface is destroyed.
     */
    public void setAnimationRepeationEnabled(boolean enabled) {
        this.animationRepeatEnabled = enabled;
    }

    public void setTemplateReloaded(boolean reloaded){

    }
}
