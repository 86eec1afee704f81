/*
 * Checks that the bundled raw WAV resource matches the audio settings array. It reads the fixed
 * 44-byte header and compares the format, channel count, sample rate and bit depth fields against
 * the array's entries.
 */
package app.codec.test;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.torrolin.invitationcardmaker.R;
import com.torrolin.invitationcardmaker.texture.TemplateSystemNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class EncoderSettingsTest {

    /** CodecTester feeds the decoded tone to the AAC encoder as is, so the tone must match its settings. */
    @Test
    public void bundledToneMatchesTheAudioEncoderSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int[] settings = TemplateSystemNative.a(context);
        // 44 bytes is the canonical RIFF/WAVE header; readFully throws EOFException if the
        // resource is shorter.
        byte[] header = new byte[44];
        try (InputStream in = context.getResources().openRawResource(R.raw.dooblydoo)) {
            new DataInputStream(in).readFully(header);
        }
        // WAV header fields are little-endian: offset 20 is the audio format, 22 the channel
        // count, 24 the sample rate and 34 the bits per sample.
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);

        assertEquals(1, wav.getShort(20));                // PCM
        assertEquals(settings[4], wav.getShort(22));      // channelCount
        assertEquals(settings[6], wav.getInt(24));        // sampleRate
        // The other values come from the settings array, but the bit depth is fixed at 16, which
        // is what two bytes per sample means.
        assertEquals(16, wav.getShort(34));               // transcode counts 2 bytes per sample
    }
}
