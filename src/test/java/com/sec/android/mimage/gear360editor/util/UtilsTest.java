package com.sec.android.mimage.gear360editor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.samsung.android.sdk.bixby.data.Parameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Rules in the shared helpers that the portrait, tone and voice jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void faceEngineYuvRoundTripsAndOddSizesAreTrimmed() {
        // A 5x3 image as Portrait hands it over: each 2x2 block one colour, the odd column and row
        // black.
        int[] colours = {0xffc08040, 0xff3060a0};
        int[] argb = new int[5 * 3];
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                argb[y * 5 + x] = colours[x / 2];
            }
        }
        int[] size = new int[2];
        byte[] yuv = Utils.convertARGBToYUV(argb, 5, 3, size);
        assertArrayEquals(new int[] {4, 2}, size);
        assertEquals(4 * 2 * 3 / 2, yuv.length);

        int[] back = new int[5 * 3];
        Arrays.fill(back, 0x12345678);
        Utils.convertYUVToARGB(back, yuv, 5, 3, size);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                assertClose(colours[x / 2], back[y * 5 + x]);
            }
        }
        assertEquals("the trimmed column is left alone", 0x12345678, back[4]);
        assertEquals("the trimmed row is left alone", 0x12345678, back[2 * 5]);
    }

    @Test
    public void voiceRequestParametersNameTheSubModeAndLevel() {
        List<Parameter> brightness = Arrays.asList(new Parameter("level", "int", "5"),
                new Parameter("mode", "String", BixByUtils.SUB_ID_BRIGHTNESS));
        assertEquals(BixByUtils.SUB_ID_BRIGHTNESS, BixByUtils.getSubModeFromParameter(brightness));
        assertEquals(Integer.valueOf(5), BixByUtils.getLevelFromParameter(brightness));
        assertEquals(2050, BixByUtils.getExecutorSubMode(BixByUtils.SUB_ID_BRIGHTNESS));

        List<Parameter> more = Arrays.asList(new Parameter("more", "String", "more"),
                new Parameter("mode", "String", BixByUtils.SUB_ID_SIXTEENNINE));
        assertEquals(BixByUtils.SUB_ID_SIXTEENNINE, BixByUtils.getSubModeFromParameter(more));
        assertEquals(Integer.valueOf(10), BixByUtils.getLevelFromParameter(more));
        assertEquals("crop 16:9", 523, BixByUtils.getExecutorSubMode(BixByUtils.SUB_ID_SIXTEENNINE));
        assertEquals(Integer.valueOf(-10), BixByUtils.getLevelFromParameter(
                Arrays.asList(new Parameter("less", "String", "less"))));

        assertEquals("horizontal", BixByUtils.getSubModeFromParameter(
                Arrays.asList(new Parameter("horizontal", "boolean", "true"))));
        assertNull(BixByUtils.getLevelFromParameter(Arrays.asList(new Parameter("level", "int", "high"))));
        assertNull(BixByUtils.getLevelFromParameter(null));
        assertEquals(-1, BixByUtils.getExecutorSubMode("Sparkle"));
        assertEquals(-1, BixByUtils.getExecutorSubMode(null));
    }

    @Test
    public void backlightIsOfferedBecauseTheOpenCvProbeLoads() {
        // Tone starts on Backlight and BottomUIManager shows its button only when this holds.
        assertTrue(Utils.isBLCSupport());
    }

    private static void assertClose(int expected, int actual) {
        String message = Integer.toHexString(expected) + " came back as " + Integer.toHexString(actual);
        assertEquals(message, 0xff, Color.alpha(actual));
        assertEquals(message, Color.red(expected), Color.red(actual), 4);
        assertEquals(message, Color.green(expected), Color.green(actual), 4);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 4);
    }
}
