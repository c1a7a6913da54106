/*
 * Checks helpers in Utils and BixByUtils against known inputs: a YUV round trip on an odd-sized
 * image, and how voice request parameters map to a sub mode, a level and an executor code. It also
 * covers the backlight support probe and the media store row written after a save. The save test
 * registers MediaRows, a small in-memory content provider, under the media store authority, so the
 * helper's insert and the test's query both reach one SQLite table. assertClose allows a few steps
 * of rounding per channel, since colour conversion does not come back exactly.
 */
package com.sec.android.mimage.gear360editor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.samsung.android.sdk.bixby.data.Parameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Rules in the shared helpers that the portrait, tone, voice and save jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void faceEngineYuvRoundTripsAndOddSizesAreTrimmed() {
        // A 5x3 image as Portrait hands it over: each 2x2 block one colour, the odd column and row
        // black.
        int[] colours = {0xffc08040, 0xff3060a0};
        // Only rows 0-1 and columns 0-3 are filled. x / 2 gives colour 0 for columns 0-1 and
        // colour 1 for columns 2-3, so every 2x2 block shares one colour and its subsampled chroma
        // can round-trip within rounding.
        int[] argb = new int[5 * 3];
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                argb[y * 5 + x] = colours[x / 2];
            }
        }
        int[] size = new int[2];
        // The call fills size with the dimensions it actually converted, here 4x2, dropping the
        // odd column and row.
        byte[] yuv = Utils.convertARGBToYUV(argb, 5, 3, size);
        assertArrayEquals(new int[] {4, 2}, size);
        // 4 * 2 * 3 / 2 = 12 bytes: 8 luma bytes plus 4 chroma bytes, the 4:2:0 size.
        assertEquals(4 * 2 * 3 / 2, yuv.length);

        int[] back = new int[5 * 3];
        // A sentinel in every pixel shows which ones the reverse conversion writes.
        Arrays.fill(back, 0x12345678);
        // Passes the full 5-pixel stride with the trimmed size, so converted rows land at
        // multiples of 5 in back.
        Utils.convertYUVToARGB(back, yuv, 5, 3, size);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                assertClose(colours[x / 2], back[y * 5 + x]);
            }
        }
        // Index 4 is row 0 column 4, and index 10 is row 2 column 0; both lie outside the 4x2
        // area.
        assertEquals("the trimmed column is left alone", 0x12345678, back[4]);
        assertEquals("the trimmed row is left alone", 0x12345678, back[2 * 5]);
    }

    @Test
    public void voiceRequestParametersNameTheSubModeAndLevel() {
        // With level "5", the level parses to 5 and the mode parameter's value is returned as the
        // sub mode.
        List<Parameter> brightness = Arrays.asList(new Parameter("level", "int", "5"),
                new Parameter("mode", "String", BixByUtils.SUB_ID_BRIGHTNESS));
        assertEquals(BixByUtils.SUB_ID_BRIGHTNESS, BixByUtils.getSubModeFromParameter(brightness));
        assertEquals(Integer.valueOf(5), BixByUtils.getLevelFromParameter(brightness));
        assertEquals(2050, BixByUtils.getExecutorSubMode(BixByUtils.SUB_ID_BRIGHTNESS));

        // With no level parameter, a "more" parameter stands for +10 and a "less" parameter for
        // -10.
        List<Parameter> more = Arrays.asList(new Parameter("more", "String", "more"),
                new Parameter("mode", "String", BixByUtils.SUB_ID_SIXTEENNINE));
        assertEquals(BixByUtils.SUB_ID_SIXTEENNINE, BixByUtils.getSubModeFromParameter(more));
        assertEquals(Integer.valueOf(10), BixByUtils.getLevelFromParameter(more));
        assertEquals("crop 16:9", 523, BixByUtils.getExecutorSubMode(BixByUtils.SUB_ID_SIXTEENNINE));
        assertEquals(Integer.valueOf(-10), BixByUtils.getLevelFromParameter(
                Arrays.asList(new Parameter("less", "String", "less"))));

        // With no mode parameter, the name of the boolean parameter is taken as the sub mode.
        assertEquals("horizontal", BixByUtils.getSubModeFromParameter(
                Arrays.asList(new Parameter("horizontal", "boolean", "true"))));
        // A level that is not a number, or no list at all, gives null rather than a default.
        assertNull(BixByUtils.getLevelFromParameter(Arrays.asList(new Parameter("level", "int", "high"))));
        assertNull(BixByUtils.getLevelFromParameter(null));
        // An unknown sub mode or null maps to -1.
        assertEquals(-1, BixByUtils.getExecutorSubMode("Sparkle"));
        assertEquals(-1, BixByUtils.getExecutorSubMode(null));
    }

    @Test
    public void backlightIsOfferedBecauseTheOpenCvProbeLoads() {
        // Tone starts on Backlight and BottomUIManager shows its button only when this holds.
        assertTrue(Utils.isBLCSupport());
    }

    @Test
    public void aSavedImageWithNoSourceIsListedAsTakenWhenSaved() {
        // Registers MediaRows under MediaStore's authority, so the content resolver calls made by
        // updateMediaDB land in its table.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        // Taken before the call, so any timestamp the save writes must be at or after it.
        long before = System.currentTimeMillis();

        // No source is given, so there is no original date to copy. The directory and name are
        // joined into the path queried below.
        Utils.updateMediaDB(context, null, null, "/storage/emulated/0/DCIM", "pano_1.jpg", 800, 400);

        Cursor row = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATE_TAKEN}, "_data=?",
                new String[] {"/storage/emulated/0/DCIM/pano_1.jpg"}, null);
        // The row must exist, and its DATE_TAKEN must be no earlier than the moment before the
        // save.
        assertTrue(row.moveToFirst());
        assertTrue(row.getLong(0) >= before);
        row.close();
    }

    /** The system's media store: one SQLite table, queried with the caller's arguments bound. */
    public static class MediaRows extends ContentProvider {
        /**
         * An in-memory database, created anew with each provider instance.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // Only the _data and datetaken columns, the two the test reads.
            mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Passes projection, selection and arguments straight through, so "_data=?" is bound
            // to the queried path.
            return mDb.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies just DATA and DATE_TAKEN from the caller's values. Any other columns are
            // dropped, and a missing DATE_TAKEN is stored as null.
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, values.getAsString(MediaStore.Images.Media.DATA));
            row.put(MediaStore.Images.Media.DATE_TAKEN, values.getAsLong(MediaStore.Images.Media.DATE_TAKEN));
            // The new row id is appended to the URI. SQLiteDatabase.insert returns -1 on failure,
            // which then becomes the id.
            return ContentUris.withAppendedId(uri, mDb.insert("images", null, row));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete change nothing and report zero rows, so rows come only from
            // insert.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Alpha must be fully opaque and each colour channel within 4 of expected. For example, an
     * expected 0xc0 accepts 0xbc to 0xc4.
     */
    private static void assertClose(int expected, int actual) {
        String message = Integer.toHexString(expected) + " came back as " + Integer.toHexString(actual);
        assertEquals(message, 0xff, Color.alpha(actual));
        assertEquals(message, Color.red(expected), Color.red(actual), 4);
        assertEquals(message, Color.green(expected), Color.green(actual), 4);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 4);
    }
}
