/*
 * Adapts a native template system to the renderer calls made by GLTextureView's render thread.
 * onSurfaceCreated builds the TemplateSystemNative and either starts it and marks the renderer
 * initialized, or marks it failed and keeps the error's stack trace as text. Each frame passes the
 * native system the seconds elapsed since lastFrameTime, which creation, resetTimer and
 * onSurfaceChanged reset. Progress reports and running queries are forwarded to the
 * RendererCallback.
 */
package com.torrolin.invitationcardmaker.texture;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TemplateRenderer implements GLSurfaceView.Renderer, RendererCallback {

    private boolean initialized = false;
    private Context context;
    private int animationType;
    /**
     * Volatile because resetTimer can run on a thread other than the one drawing frames.
     */
    private volatile long lastFrameTime;
    private TemplateSystemNative nativeSystem;

    private float videoWidth, videoHeight;

    private boolean hideWatermark;

    private int templateId;
    private boolean failed = false;
    private String errorTrace = null;

    public String getErrorTrace() {
        return errorTrace;
    }

    public boolean isInitialized() { return initialized; }
    public boolean hasFailed() { return failed; }
    private RendererCallback callback = null;
    public TemplateRenderer(Context context, int templateId, int animationType, float videoWidth, float videoHeight, boolean hideWatermark, RendererCallback callback) {
        this.context = context;
        this.callback = callback;
        this.templateId = templateId;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.animationType = animationType;
        this.hideWatermark = hideWatermark;
    }

    public void release(){
        Log.d("MyGLRenderer","on Surface Destroyed");
        // nativeSystem is created in onSurfaceCreated, so release, getDuration, onDrawFrame,
        // onSurfaceChanged and setAnimationType need that call first.
        if (nativeSystem.isLoaded()) {
            nativeSystem.destroy();
        }
    }

    /**
     * Returns seconds, or 0 when the native system did not load; GLTextureView multiplies the
     * value by 1000 for its end timer.
     */
    public float getDuration(){
        if (nativeSystem.isLoaded())
            return nativeSystem.getDuration();
        else return 0;
    }
    public void resetTimer() {
        lastFrameTime = System.nanoTime();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long currentFrameTime = System.nanoTime();
        long diff = currentFrameTime - lastFrameTime;
        // Example: a diff of 2,500,000,000 ns gives 2.5 s. lastFrameTime is not updated here, so
        // the value is the time since the last reset, not since the previous frame.
        float deltaFrameSeconds = (diff / 1000000000f);
        if (nativeSystem.isLoaded()) {
            nativeSystem.drawFrame(deltaFrameSeconds);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("MyGLRenderer","onSurfaceChanged");
        if (nativeSystem.isLoaded()) {
            nativeSystem.onSizeChanged(width, height);
            lastFrameTime = System.nanoTime();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeSystem = new TemplateSystemNative(context, templateId, videoWidth, videoHeight, videoWidth, videoHeight, animationType, hideWatermark, this);
        Log.d("MyGLRenderer","onSurfaceCreated");
        if (nativeSystem.isLoaded()) {
            nativeSystem.start();
            lastFrameTime = System.nanoTime();
            initialized = true;
        } else {
            failed = true;
            StringWriter sw = new StringWriter();
            // The native system's error is printed into a StringWriter so its full stack trace can
            // be passed as one string.
            nativeSystem.getError().printStackTrace(new PrintWriter(sw));
            errorTrace = sw.toString();
        }
    }

    public void setAnimationType(int animationType) {
        if (nativeSystem.isLoaded()) {
            nativeSystem.setAnimationType(animationType);
        }
    }

    @Override
    public boolean isRunning() {
        // With no callback, it reports true, so the native side treats rendering as still running.
        if (callback != null){
            return callback.isRunning();
        } else return true;

    }

    @Override
    public void onUpdateProgress(int percentage) {
        if (callback != null){
            callback.onUpdateProgress(percentage);
        }
    }
}
