/*
 * Exercises the snapshot store through its public calls alone. Previews are written as int arrays
 * under consecutive handles, then read, updated or deleted by handle. Originals are encoded as
 * images and decoded back into a buffer the caller supplies. Each test builds its own handler with
 * a session id, and the second test checks that close removes the folder that holds the handles'
 * files.
 */
package com.sec.android.mimage.gear360editor.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The snapshot files that undo and redo read back. */
@RunWith(RobolectricTestRunner.class)
public class FileHandlerTest {

    @Test
    public void previewsRoundTripAndUpdateOnlyExistingHandles() {
        FileHandler handler = new FileHandler(1);
        int[] first = {1, 2, 3, 0xff00ff00};
        // Both writes draw on one counter, so the second write returns the next number.
        int a = handler.writePreview(first);
        int b = handler.writePreview(new int[] {7});
        assertEquals(a + 1, b);
        // The exact ints come back, including 0xff00ff00, whose top bit is set and which is
        // negative as an int.
        assertArrayEquals(first, handler.getPreviewIntArray(a));

        // update writes over the file of a handle that already exists and reports true.
        assertTrue(handler.update(new int[] {9, 8}, a));
        assertArrayEquals(new int[] {9, 8}, handler.getPreviewIntArray(a));
        assertFalse("a handle with no file is not written", handler.update(new int[] {1}, 42));
        assertNull(handler.getPreviewIntArray(42));

        assertTrue(handler.delete(b));
        // Once the first delete has removed the file, a second delete of the same handle finds
        // nothing and returns false.
        assertFalse(handler.delete(b));

        // A session with the same id, as after a restart, finds the old files and writes over them.
        FileHandler again = new FileHandler(1);
        assertArrayEquals(new int[] {5}, again.getPreviewIntArray(again.writePreview(new int[] {5})));
    }

    @Test
    public void originalsAreImagesAndAnEmptyOneTakesNoHandle() {
        FileHandler handler = new FileHandler(2);
        // With zero width and no pixels the write fails and returns -1.
        assertEquals(-1, handler.writeOriginal(new int[0], 0, 4));
        int[] pixels = new int[16 * 8];
        java.util.Arrays.fill(pixels, 0xff808080);
        int id = handler.writeOriginal(pixels, 16, 8);
        assertEquals("the failed write used no handle", 0, id);
        int[] back = new int[16 * 8];
        handler.getOriginalIntArray(id, back);
        // Originals pass through lossy image encoding, so the green channel of the 0x80 grey fill
        // is compared within 3, not exactly.
        assertEquals(0x80, (back[5] >> 8) & 0xff, 3);

        File folder = new File(handler.getPath(id)).getParentFile();
        assertTrue(folder.exists());
        // close deletes the session folder, so the folder has to be found through getPath before
        // close runs.
        handler.close();
        assertFalse(folder.exists());
    }
}
