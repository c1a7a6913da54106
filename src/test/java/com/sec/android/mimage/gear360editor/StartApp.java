package com.sec.android.mimage.gear360editor;

import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): runs the app under Robolectric on the image files named in the
 * system property "images" (comma-separated), the way the launcher and a user would, and writes a
 * PNG of each window it showed under target/windows. It asserts nothing and is not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The empty default adds no files. Splitting "" gives one empty name, which the trim check
     * skips.
     */
    @Test
    public void start() throws Exception {
        String images = System.getProperty("images", "");
        for (String name : images.split(",")) {
            if (!name.trim().isEmpty()) {
                EditorDriver.putFile(new File(name.trim()));
            }
        }
        File out = new File("target/windows");
        // The result is not checked, so an existing folder is fine.
        out.mkdirs();
        var grid = EditorDriver.startGrid();
        writeWindows(out, "1-grid");
        EditorDriver.openFirst(grid);
        // Lets the editor decode and draw before its windows are captured.
        EditorDriver.idle(3000);
        writeWindows(out, "2-editor");
        System.out.println("Windows written to " + out.getAbsolutePath());
    }

    private static void writeWindows(File folder, String prefix) throws Exception {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        int i = 0;
        // The file number only advances for windows that are written, so the numbers have no gaps.
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Hidden and detached roots have nothing to draw and are skipped.
            if (root != null && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                File file = new File(folder, prefix + "-" + (i++) + ".png");
                EditorDriver.writePng(root, file);
                System.out.println(file.getPath() + ": " + name);
            }
        }
    }
}
