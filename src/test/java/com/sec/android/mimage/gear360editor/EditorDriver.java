package com.sec.android.mimage.gear360editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sec.android.mimage.gear360editor.ui.SphericalView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's and the user's part for the tests and the start command: it puts images where
 * ImageGridActivity looks, starts the grid as the launcher does, taps a thumbnail and lets the
 * editor that it opens load the image.
 */
public class EditorDriver {

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Real time bounds the wait, because idle moves the looper's clock on faster than the wall
        // clock runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round lasts at least 20 ms of real time, so the condition is checked at most
            // about 50 times a second.
            idle(20);
        }
    }

    /**
     * Lets background threads work for a while, running what they post to the main thread and
     * moving the main thread's clock on as much, so that delayed work runs too.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The loop runs at least once, so idle(0) still gives the main looper one pass.
        do {
            // Each pass moves the main clock on 10 ms, but only about 5 ms of real time go by, so
            // delayed posts come due sooner than they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                // The sleep gives background threads time to work and post results to the main
                // thread.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // This runs what was posted during the last sleep without moving the clock on any further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The application of the test that last put an image. */
    private static Object sApplication;

    /**
     * Returns the grid's folder. The folder's path is fixed for the whole run, so the first image
     * that a test puts there removes those of earlier tests.
     */
    private static File imageFolder() {
        File folder = new File(ImageGridActivity.IMAGE_FOLDER);
        // Each test gets its own application object, so a new one means a new test. Identity is
        // what is compared here.
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            File[] old = folder.listFiles();
            // listFiles returns null when the folder does not exist yet.
            for (int i = 0; old != null && i < old.length; i++) {
                // File.delete removes only files and empty folders, so a subfolder with files in
                // it stays. Failures are ignored.
                old[i].delete();
            }
        }
        folder.mkdirs();
        return folder;
    }

    /** Writes a JPEG into the grid's folder and returns its path. */
    public static String putImage(String name, Bitmap bitmap) throws IOException {
        File folder = imageFolder();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 loses a little, so colours read back differ slightly from the
            // bitmap. This is why the tests compare with a tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getAbsolutePath();
    }

    /** Copies an image file into the grid's folder. */
    public static void putFile(File source) throws IOException {
        File folder = imageFolder();
        java.nio.file.Files.copy(source.toPath(), new File(folder, source.getName()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** A 2:1 test image: a colour ramp across, darker towards the poles. */
    public static Bitmap panorama(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // For width 400, x 0 gives red 0 and blue 255, and x 399 gives red 254 and blue 1.
                // Green climbs down the rows, from 0 on the top row to 253 on row 199 of 200.
                int r = 255 * x / width;
                int g = 255 * y / height;
                int b = 255 - r;
                // Alpha is always 255, so each pixel is opaque.
                bitmap.setPixel(x, y, 0xff000000 | (r << 16) | (g << 8) | b);
            }
        }
        return bitmap;
    }

    /** Starts the grid as the launcher does and returns it once its thumbnails are shown. */
    public static ActivityController<ImageGridActivity> startGrid() {
        ActivityController<ImageGridActivity> grid = Robolectric.buildActivity(ImageGridActivity.class).setup();
        // The grid's content holds the GridView as its first child. Any other layout makes this
        // cast throw.
        final GridView view = (GridView) ((ViewGroup) grid.get().findViewById(android.R.id.content)).getChildAt(0);
        // Thumbnails are filled in after setup, so an empty adapter is not yet an error.
        waitUntil("thumbnails", () -> view.getAdapter().getCount() > 0);
        return grid;
    }

    /**
     * Taps the grid's first thumbnail and starts the editor with the intent that the tap sent, as
     * the host would, then waits until the editor shows the decoded image.
     */
    public static ActivityController<PE360> openFirst(ActivityController<ImageGridActivity> grid) {
        GridView view = (GridView) ((ViewGroup) grid.get().findViewById(android.R.id.content)).getChildAt(0);
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        // Robolectric records started activities instead of launching them. This call takes the
        // recorded intent off the queue and returns null if the tap started nothing.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PE360> editor = Robolectric.buildActivity(PE360.class, intent).setup();
        final Activity activity = editor.get();
        // The editor is taken to have shown the decoded image once it hides dummyView.
        waitUntil("decoded preview", () -> activity.findViewById(R.id.dummyView).getVisibility() == View.GONE);
        return editor;
    }

    /** The sphere that the editor shows the image on. */
    public static SphericalView sphere(Activity editor) {
        return (SphericalView) ((ViewGroup) editor.findViewById(R.id.gl_layout)).getChildAt(0);
    }

    /** The colour at a bitmap's centre. */
    public static int centre(Bitmap bitmap) {
        // With even sizes this is the pixel just right of and below the centre; 400 x 200 gives
        // (200, 100).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Asserts that two colours differ by at most 8 in each of red, green and blue. */
    public static void assertClose(int expected, int actual) {
        // Shifts 0, 8 and 16 pick blue, green and red. Alpha is never compared.
        for (int shift = 0; shift < 24; shift += 8) {
            org.junit.Assert.assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    Math.abs(((expected >> shift) & 255) - ((actual >> shift) & 255)) <= 8);
        }
    }

    /** Draws a window's views into a PNG file. */
    public static void writePng(View root, File file) throws IOException {
        // Bitmap.createBitmap throws for a zero width or height, as a view has before layout.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
