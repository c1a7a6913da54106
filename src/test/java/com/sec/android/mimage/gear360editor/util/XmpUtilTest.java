/*
 * Follows a save's metadata steps on two small JPEGs written to the cache directory. XMP and
 * extended data are written into the source, then the source's XMP and all its extended data are
 * copied to the saved file. XMP is then written to the saved file again, and the test checks that
 * the property changed, only one XMP segment exists, the extended data is unchanged and the image
 * still decodes at 64x32. Native graphics mode lets Robolectric compress and decode real JPEG
 * bytes.
 */
package com.sec.android.mimage.gear360editor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.impl.XMPMetaImpl;
import com.samsung.android.media.SemExtendedFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The XMP and extended data that a save carries from the source JPEG to the new one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XmpUtilTest {

    /**
     * The panorama namespace URI. Registering it with a prefix lets XMPMeta hold and serialize
     * properties in it.
     */
    private static final String GPANO = "http://ns.google.com/photos/1.0/panorama/";

    @Test
    public void saveCarriesXmpAndExtendedDataAndReplacingXmpKeepsBoth() throws Exception {
        XMPMetaFactory.getSchemaRegistry().registerNamespace(GPANO, "GPano");
        // Both files start as identical plain JPEGs, so anything later found in saved came from
        // the copy steps.
        File source = jpeg("source.jpg");
        File saved = jpeg("saved.jpg");
        assertNull("a plain JPEG has no XMP", read(saved));

        XMPMeta meta = XMPMetaFactory.create();
        meta.setProperty(GPANO, "ProjectionType", "equirectangular");
        XmpUtil.writeXMPMeta(source.getPath(), meta);
        byte[] info = "360 info".getBytes(StandardCharsets.US_ASCII);
        // Adds a named block of bytes to the source. The same bytes must come back from the saved
        // file after both copies and the second XMP write.
        SemExtendedFormat.addData(source, "Jpeg360_2D_Info", info, 0x0A01, 1);

        // AppManager.doSave's order: the new JPEG, then the source's XMP, then all extended data.
        XMPMeta fromSource = read(source);
        assertTrue("save copies only this kind", fromSource instanceof XMPMetaImpl);
        XmpUtil.writeXMPMeta(saved.getPath(), fromSource);
        SemExtendedFormat.copyAllData(source, saved);
        assertEquals("equirectangular", read(saved).getPropertyString(GPANO, "ProjectionType"));
        assertTrue(Utils.is360Image(RuntimeEnvironment.getApplication(), saved.getPath()));

        // Writing XMP again replaces the segment and leaves the image and the trailer alone.
        meta.setProperty(GPANO, "ProjectionType", "cylindrical");
        XmpUtil.writeXMPMeta(saved.getPath(), meta);
        assertEquals("cylindrical", read(saved).getPropertyString(GPANO, "ProjectionType"));
        // The XMP identifier, the namespace followed by NUL, appears once per segment. A count of
        // 1 shows the second write replaced the segment instead of adding one.
        assertEquals("one XMP segment", 1, count(Files.readAllBytes(saved.toPath()), "http://ns.adobe.com/xap/1.0/\0"));
        assertArrayEquals(info, SemExtendedFormat.getData(saved, "Jpeg360_2D_Info"));
        // Decoding at the original 64x32 shows the image data survived the rewrite.
        Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(64, decoded.getWidth());
        assertEquals(32, decoded.getHeight());
    }

    private static XMPMeta read(File file) throws IOException {
        return XmpUtil.extractXMPMeta(new FileInputStream(file));
    }

    /**
     * Counts every starting offset where the pattern matches, overlaps included, so "aa" in "aaa"
     * counts 2. The loop bound stops before the pattern would run past the end.
     */
    private static int count(byte[] data, String text) {
        byte[] pattern = text.getBytes(StandardCharsets.US_ASCII);
        int found = 0;
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                found++;
            }
        }
        return found;
    }

    private static File jpeg(String name) throws IOException {
        // A solid 64x32 bitmap saved at quality 80. An existing file of the same name is
        // overwritten.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }
}
