/*
 * Lets a renderer ask whether rendering should continue and report progress as a percentage.
 */
package com.torrolin.invitationcardmaker.texture;

public interface RendererCallback {
    boolean isRunning();

    void onUpdateProgress(int percentage);
}
