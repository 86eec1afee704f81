/*
 * Drives TemplateRenderer without a real GL surface: onSurfaceCreated(null, null) triggers the
 * card load, and the callback records every progress percentage. One test loads card 4 and checks
 * the initialized state, the final progress and the duration. The other uses an id with no card
 * and checks the failure flag and trace.
 */
package com.torrolin.invitationcardmaker.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torrolin.invitationcardmaker.main.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateRendererTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * isRunning always returns true, so the renderer never sees a cancel.
     */
    private final RendererCallback callback = new RendererCallback() {
        @Override
        public boolean isRunning() {
            return true;
        }

        @Override
        public void onUpdateProgress(int percentage) {
            progress.add(percentage);
        }
    };

    @Before
    public void setUp() {
        AppUtils.screenWidth = 1080;
        AppUtils.screenHeight = 1920;
    }

    @Test
    public void loadsTheCardAndReportsItsDuration() {
        TemplateRenderer renderer = new TemplateRenderer(context, 4, 2, 540, 720, false, callback);

        renderer.onSurfaceCreated(null, null);

        assertTrue(renderer.isInitialized());
        // The last reported progress must reach 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // GLTextureView ends the animation, and the encoder stops writing frames, after this many seconds.
        assertEquals(5f, renderer.getDuration(), 0f);
    }

    @Test
    public void aMissingCardFailsWithItsTrace() {
        // Id 9999 matches no card, so loading throws.
        TemplateRenderer renderer = new TemplateRenderer(context, 9999, 2, 540, 720, false, callback);

        renderer.onSurfaceCreated(null, null);

        assertFalse(renderer.isInitialized());
        assertTrue(renderer.hasFailed());
        // The stored trace holds the exception text.
        assertTrue(renderer.getErrorTrace().contains("Exception"));
    }
}
