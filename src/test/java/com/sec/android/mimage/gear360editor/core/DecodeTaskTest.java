/*
 * Checks the sizes DecodeTask produces and how the grid and the editor handle decoded images, with
 * the grid folder emptied before and after each test. decode must keep the aspect ratio, keep
 * width times height within the pixel budget, give one ARGB int per pixel and give the same size
 * from a path or from bytes. With true as its last argument, a small image keeps its size, trimmed
 * to even sides. Grid thumbnails must stay within 512x512 pixels, a 180x90 image must close the
 * editor with a toast, and a file URI must decode like a path. A grid stopped and restarted while
 * loading must list each file once.
 */
package com.sec.android.mimage.gear360editor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.sec.android.mimage.gear360editor.EditorDriver;
import com.sec.android.mimage.gear360editor.ImageGridActivity;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.link.LinkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** How big the images that the grid, the editor and its links decode come out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeTaskTest {

    @Test
    public void imagesAreDecodedWithinTheirPixelBudgetsKeepingTheShape() throws Exception {
        // 3000x1501 has an odd height, so the 2.0 ratio check allows 0.01 of slack.
        String large = EditorDriver.putImage("large.jpg", EditorDriver.panorama(3000, 1501));
        DecodeTask.DecodeObject preview = DecodeTask.decode(LinkManager.MAX_PREVIEW_SIZE, large, false);
        assertTrue(preview.width + "x" + preview.height,
                preview.width * preview.height <= LinkManager.MAX_PREVIEW_SIZE);
        assertEquals(2.0, preview.width / (double) preview.height, 0.01);
        assertEquals(preview.width * preview.height, preview.argb.length);
        DecodeTask.DecodeObject fromBytes = DecodeTask.decode(LinkManager.MAX_PREVIEW_SIZE,
                Files.readAllBytes(Paths.get(large)), false);
        assertEquals(preview.width, fromBytes.width);
        assertEquals(preview.height, fromBytes.height);

        String small = EditorDriver.putImage("small.jpg", EditorDriver.panorama(641, 321));
        // 641x321 is expected back as 640x320, one pixel off each odd side and no enlargement.
        DecodeTask.DecodeObject kept = DecodeTask.decode(LinkManager.MAX_PREVIEW_SIZE, small, true);
        assertEquals("not enlarged, odd sides trimmed to even", 640, kept.width);
        assertEquals(320, kept.height);

        // The grid decodes its thumbnails for at most 512 x 512 pixels.
        ActivityController<ImageGridActivity> grid = EditorDriver.startGrid();
        // The grid's content view holds the GridView as its first child.
        GridView view = (GridView) ((ViewGroup) grid.get().findViewById(android.R.id.content)).getChildAt(0);
        // large.jpg and small.jpg from above are both in the folder, so two cells are expected.
        EditorDriver.waitUntil("both thumbnails", () -> view.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            ImageView cell = (ImageView) view.getAdapter().getView(i, null, view);
            Bitmap thumb = ((BitmapDrawable) cell.getDrawable()).getBitmap();
            assertTrue(thumb.getWidth() + "x" + thumb.getHeight(), thumb.getWidth() * thumb.getHeight() <= 512 * 512);
            // Within 512x512 pixels a 2:1 thumbnail is at most about 724x362, and 0.02 of slack
            // covers rounding.
            assertEquals(2.0, thumb.getWidth() / (double) thumb.getHeight(), 0.02);
        }
        grid.pause().stop().destroy();
    }

    @Test
    public void anImageUnder100PixelsClosesTheEditorWithAMessage() throws Exception {
        EditorDriver.putImage("tiny.jpg", EditorDriver.panorama(180, 90));
        ActivityController<ImageGridActivity> grid = EditorDriver.startGrid();
        GridView view = (GridView) ((ViewGroup) grid.get().findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the cell makes the grid start the editor, so PE360 is built from the same
        // intent the grid sends.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PE360> editor = Robolectric.buildActivity(PE360.class, intent).setup();

        // The editor must finish itself; dummyView staying visible shows that no preview was
        // drawn.
        EditorDriver.waitUntil("the editor to give up", editor.get()::isFinishing);
        assertEquals("Can't open this image.", ShadowToast.getTextOfLatestToast());
        assertEquals("no preview replaced the placeholder", View.VISIBLE,
                editor.get().findViewById(R.id.dummyView).getVisibility());
        editor.pause().stop().destroy();
    }

    @Test
    public void anImageNamedByItsUriDecodesAsByItsPath() throws Exception {
        String path = EditorDriver.putImage("pano.jpg", EditorDriver.panorama(400, 200));
        ActivityController<PE360> editor = EditorDriver.openFirst(EditorDriver.startGrid());
        ImageData data = PE360.getAppManager().getImageData();
        List<Bitmap> previews = new ArrayList<>();
        // The listener only collects bitmaps from onDecodeFinished and ignores failures, so a
        // failed decode shows up as an empty list.
        DecodeTask.OnDecodeListener listener = new DecodeTask.OnDecodeListener() {
            @Override
            public boolean isExited() {
                return true;
            }

            @Override
            public void onDecodeFailed() {
            }

            @Override
            public void onDecodeFinished(Bitmap bmp) {
                previews.add(bmp);
            }
        };
        // run() is called directly on the test thread, so the decode is expected to finish before
        // the assertions.
        new DecodeTask(Uri.fromFile(new File(path)), editor.get(), data, listener, null).run();
        assertEquals(1, previews.size());
        // The 400x200 file comes back at full size, as it does when named by its path.
        assertEquals(400, previews.get(0).getWidth());
        assertEquals(200, previews.get(0).getHeight());
        editor.pause().stop().destroy();
    }

    @Test
    public void aGridLeftAndReopenedWhileLoadingListsEachImageOnce() throws Exception {
        // Noise makes a large file that takes a while to decode.
        int[] noise = new int[3000 * 1500];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            // OR with 0xff000000 makes each pixel fully opaque, and the fixed seed gives the same
            // image on every run.
            noise[i] = 0xff000000 | random.nextInt();
        }
        String first = EditorDriver.putImage("pano0.jpg", Bitmap.createBitmap(noise, 3000, 1500, Bitmap.Config.ARGB_8888));
        for (int i = 1; i < 8; i++) {
            // Seven byte-for-byte copies make eight files, pano0 to pano7.
            Files.copy(Paths.get(first), Paths.get(ImageGridActivity.IMAGE_FOLDER, "pano" + i + ".jpg"));
        }
        // Only create runs here, so the view exists before start begins loading.
        ActivityController<ImageGridActivity> grid = Robolectric.buildActivity(ImageGridActivity.class).create();
        GridView view = (GridView) ((ViewGroup) grid.get().findViewById(android.R.id.content)).getChildAt(0);
        grid.start();
        // The user leaves and comes back while the first loader still decodes.
        grid.stop().restart().start().resume();
        // After at least eight arrive, a further second of idling lets any duplicate from a second
        // loader show up before the exact count check.
        EditorDriver.waitUntil("the thumbnails", () -> view.getAdapter().getCount() >= 8);
        EditorDriver.idle(1000);
        assertEquals(8, view.getAdapter().getCount());
        grid.pause().stop().destroy();
    }

    /** The grid lists every file in its folder, so each test starts and ends with it empty. */
    @Before
    @After
    public void emptyTheGridFolder() {
        // listFiles returns null when the folder does not exist, so there is nothing to delete.
        File[] files = new File(ImageGridActivity.IMAGE_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files directly in the folder are deleted.
                file.delete();
            }
        }
    }
}
