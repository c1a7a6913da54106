/*
 * Tests the link metadata helpers without the editor. A parent JPEG gets a child JPEG embedded
 * under a key, plus one JSON entry for each link. parseLinks then reads these back into LinkItems
 * under a root item that carries the parent's path. The 360 entry's extras return as rotation and
 * zoom, its embedded image is extracted to a file of its own, and deleting one entry leaves the
 * other in place. LinkUtil.init runs before the first parse.
 */
package com.sec.android.mimage.gear360editor.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.samsung.android.media.SemExtendedFormat;
import com.sec.android.mimage.gear360editor.link.LinkUtil.LinkItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** 360 links kept inside an image: what the editor reads when it opens one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkUtilTest {

    @Test
    public void linksEmbeddedInAJpegAreReadBackWithTheLinkedImage() throws Exception {
        File parent = jpeg("parent.jpg", 400, 200, Color.RED);
        File child = jpeg("child.jpg", 300, 150, Color.BLUE);
        // Embedded as LinkManager.addLink does: the image under a key, then one JSON entry per link.
        SemExtendedFormat.addData(parent, "img0", child, 1, 1);
        // Extras of a 360 link are the embedded key followed by three strings, read back as
        // rotationX, rotationY and zVal; the float pair is the hotspot geometry.
        LinkItem imageLink = new LinkItem(LinkUtil.TYPE_360, new String[] {"img0", "10.0", "200.0", "1.5"},
                new float[] {30f, 60f});
        LinkUtil.addJsonMeta(parent.getPath(), imageLink);
        LinkUtil.addJsonMeta(parent.getPath(), new LinkItem(LinkUtil.TYPE_PHONE, new String[] {"5551234"},
                new float[] {-20f, 90f}));

        // Read back as LinkManager does when it opens the file.
        LinkUtil.init();
        ArrayList<LinkItem> links = parse(parent);
        assertEquals(2, links.size());
        LinkItem image = links.get(0);
        assertEquals(LinkUtil.TYPE_360, image.getType());
        // Each string extra comes back parsed as a float equal to the written value, so the
        // comparisons use zero tolerance.
        assertEquals(10f, image.rotationX, 0f);
        assertEquals(200f, image.rotationY, 0f);
        assertEquals(1.5f, image.zVal, 0f);
        assertArrayEquals(new float[] {30f, 60f}, image.getGeometry(), 0f);
        // The extracted file is the child: 300 wide, not the parent's 400, and blue at its centre.
        Bitmap extracted = BitmapFactory.decodeFile(image.getFilePath());
        assertEquals(300, extracted.getWidth());
        assertTrue("the linked image, not the parent", Color.blue(extracted.getPixel(150, 75)) > 200);
        LinkItem phone = links.get(1);
        assertEquals(LinkUtil.TYPE_PHONE, phone.getType());
        assertEquals("5551234", phone.getExtras()[0]);
        assertNull("only image links get a file", phone.getFilePath());

        // Adding metadata must still leave the file decodable as the 400-wide parent.
        assertEquals("the image itself still decodes", 400, BitmapFactory.decodeFile(parent.getPath()).getWidth());

        // Deleting a link removes only its entry.
        LinkUtil.deleteJsonMeta(parent.getPath(), imageLink);
        links = parse(parent);
        assertEquals(1, links.size());
        assertEquals(LinkUtil.TYPE_PHONE, links.get(0).getType());
    }

    /**
     * Parses a file the way the manager does. A root item of type 0 with no extras and no geometry
     * gets only the path. It collects the links, each of which must point back to that root.
     */
    private static ArrayList<LinkItem> parse(File file) {
        LinkItem root = new LinkItem(0, null, null);
        root.setFilePath(file.getPath());
        LinkUtil.parseLinks(root);
        for (LinkItem link : root.getLinks()) {
            assertSame(root, link.getParent());
        }
        return root.getLinks();
    }

    /**
     * Writes a JPEG of one colour and the given size into the cache folder and returns the file;
     * quality 95 keeps the colour close to the fill.
     */
    private static File jpeg(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
