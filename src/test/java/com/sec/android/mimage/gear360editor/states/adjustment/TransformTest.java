/*
 * Drives the adjustment screens on an 800 x 400 panorama that is opened fresh before each test. It
 * covers crop to a ratio, free crop, press and hold on a crop, rotation and the lasso. Results are
 * read from the preview buffer once the state returns to 256, and, for crops, once isCroppedImage
 * is true. A cropped image disables the adjustment, bottom and portrait buttons while tone stays
 * on, and undo restores the earlier buffer and frame. Two turns in a row leave nothing to save and
 * nothing to undo.
 */
package com.sec.android.mimage.gear360editor.states.adjustment;

import static com.sec.android.mimage.gear360editor.EditorDriver.assertClose;
import static com.sec.android.mimage.gear360editor.EditorDriver.centre;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sec.android.mimage.gear360editor.EditorDriver;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.ui.SphericalView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Transform: crop to a ratio, compare on a crop, rotate 180 degrees with undo, and the lasso cut-out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformTest {
    private Activity mActivity;
    private SphericalView mSphere;
    private ImageData mData;

    @Before
    public void openEditor() throws Exception {
        EditorDriver.putImage("pano.jpg", EditorDriver.panorama(800, 400));
        mActivity = EditorDriver.openFirst(EditorDriver.startGrid()).get();
        mSphere = EditorDriver.sphere(mActivity);
        mData = PE360.getAppManager().getImageData();
        EditorDriver.idle(500);
    }

    @Test
    public void cropToOneToOneGivesASquareFlatImageGreysOutTransformPatchAndPortraitUntilUndo() {
        // The frame shown before the crop; its centre square is what the crop must reproduce.
        Bitmap shown = mSphere.requestBitmap();
        cropToOneToOne();

        int w = mData.getPreviewWidth();
        assertEquals(w, mData.getPreviewHeight());
        assertTrue(w >= 100);
        // The square is what was shown around the view centre.
        int[] p = mData.getPreviewBuffer();
        // The square is centred in the shown frame, so its offsets are half the leftover size. For
        // a 400-wide frame and w = 200, left is 100.
        int left = (shown.getWidth() - w) / 2, top = (shown.getHeight() - w) / 2;
        assertClose(centre(shown), p[w / 2 * w + w / 2]);
        // The corners are sampled 2 px in from each side and compared with the matching pixels of
        // the frame.
        assertClose(shown.getPixel(left + 2, top + 2), p[2 * w + 2]);
        assertClose(shown.getPixel(left + w - 3, top + w - 3), p[(w - 3) * w + w - 3]);
        for (int id : new int[] {R.id.adjustment, R.id.bottom, R.id.portrait}) {
            assertFalse(mActivity.findViewById(id).isEnabled());
        }
        assertTrue(mActivity.findViewById(R.id.tone).isEnabled());

        // Undo brings back the uncropped image and turns the three buttons on again.
        click(R.id.action_bar_undo_bg);
        EditorDriver.waitUntil("undo", () -> !mData.isCroppedImage());
        assertTrue(mSphere.requestBitmap().sameAs(shown));
        for (int id : new int[] {R.id.adjustment, R.id.bottom, R.id.portrait}) {
            assertTrue(mActivity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void aFreeCropKeepsAllFourCornersOnTheSphereAsItShrinks() {
        click(R.id.adjustment);
        click(R.id.crop);
        click(R.id.sub_btn_adjustment_free);
        // The top edge is dragged down to make a wide, low rect below the centre.
        View edit = mActivity.findViewById(R.id.editView);
        // top puts the drag's start at the top of a box 0.707 of the width tall, centred in the
        // view. For a 1000-high, 800-wide view that gives (1000 - 565.6) / 2, about 217.
        float x = edit.getWidth() / 2f, top = (edit.getHeight() - edit.getWidth() * 0.707f) / 2;
        long down = SystemClock.uptimeMillis();
        edit.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, top, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 17 px drag the edge down 170 px, ending where the up is sent.
            edit.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, top + i * 17, 0));
        }
        edit.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, top + 170, 0));
        EditorDriver.idle(100);
        // Zooming out as far as it goes shrinks the sphere below the rect.
        for (int i = 0; i < 7; i++) {
            mSphere.desktopZoom(false);
            EditorDriver.idle(100);
        }
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("the crop", () -> mData.isCroppedImage() && PE360.getAppManager().getState() == 256);

        int w = mData.getPreviewWidth(), h = mData.getPreviewHeight();
        int[] p = mData.getPreviewBuffer();
        // The four corner indices of the row-major buffer: top-left, top-right, bottom-left and
        // bottom-right.
        for (int corner : new int[] {0, w - 1, (h - 1) * w, h * w - 1}) {
            int c = p[corner];
            // A pixel whose red, green and blue differ by less than 8 counts as grey, which would
            // mean that corner fell off the sphere.
            assertFalse("the grey around the sphere at " + corner + ": " + Integer.toHexString(c),
                    Math.abs((c >> 16 & 255) - (c >> 8 & 255)) < 8 && Math.abs((c >> 8 & 255) - (c & 255)) < 8);
        }
    }

    @Test
    public void pressAndHoldOnACroppedImageLeavesTransformPatchAndPortraitOff() {
        cropToOneToOne();

        long down = SystemClock.uptimeMillis();
        float x = mSphere.getWidth() / 2f, y = mSphere.getHeight() / 2f;
        mSphere.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        EditorDriver.idle(700);
        // The hold shows the previous-image label; the release must not turn the three disabled
        // buttons back on.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.previous_text).getVisibility());
        mSphere.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        EditorDriver.idle(100);
        for (int id : new int[] {R.id.adjustment, R.id.bottom, R.id.portrait}) {
            assertFalse(mActivity.findViewById(id).isEnabled());
        }
        assertTrue(mActivity.findViewById(R.id.tone).isEnabled());
    }

    @Test
    public void rotateTurnsTheImageOverAndUndoRestoresIt() {
        int[] before = mData.getPreviewBuffer().clone();
        click(R.id.adjustment);
        click(R.id.rotate);
        EditorDriver.idle(500);
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("main screen", () -> PE360.getAppManager().getState() == 256);

        int[] turned = mData.getPreviewBuffer();
        // Every 997th pixel is compared with its mirror index length - 1 - i, which checks a 180
        // degree turn of the buffer.
        for (int i = 0; i < before.length; i += 997) {
            assertEquals(before[before.length - 1 - i], turned[i]);
        }
        click(R.id.action_bar_undo_bg);
        // The wait polls the first pixel only, and the whole buffer is compared once it matches.
        EditorDriver.waitUntil("undo", () -> mData.getPreviewBuffer()[0] == before[0]);
        assertArrayEquals(before, mData.getPreviewBuffer());
    }

    @Test
    public void twoTurnsAreNoEdit() {
        int[] before = mData.getPreviewBuffer().clone();
        Bitmap shown = mSphere.requestBitmap();
        click(R.id.adjustment);
        click(R.id.rotate);
        EditorDriver.idle(500);
        click(R.id.rotate);
        EditorDriver.idle(500);
        // The second turn brings the drawn frame back to the one shown before.
        assertTrue(mSphere.requestBitmap().sameAs(shown));
        click(R.id.action_bar_done);

        // Done with no net change shows the no-content toast, stays at state 256, keeps the
        // buffer, and leaves undo disabled.
        assertEquals(mActivity.getString(R.string.no_content_to_save), ShadowToast.getTextOfLatestToast());
        assertEquals(256, PE360.getAppManager().getState());
        assertArrayEquals(before, mData.getPreviewBuffer());
        assertFalse(mActivity.findViewById(R.id.action_bar_undo_bg).isEnabled());
    }

    @Test
    public void lassoCutsThePreviewToTheLoop() {
        Bitmap shown = mSphere.requestBitmap();
        click(R.id.adjustment);
        click(R.id.lasso);
        // Drawing waits for state 515, labelled the engine.
        EditorDriver.waitUntil("the engine", () -> PE360.getAppManager().getState() == 515);
        View edit = mActivity.findViewById(R.id.editView);
        float cx = edit.getWidth() / 2f, cy = edit.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger starts 60 px above the centre and moves clockwise in 10 degree steps around a
        // circle of radius 60, back to its start, so the loop's box is about 120 px square.
        edit.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy - 60, 0));
        for (int a = 10; a <= 360; a += 10) {
            double r = Math.toRadians(a);
            edit.dispatchTouchEvent(MotionEvent.obtain(down, down + a, MotionEvent.ACTION_MOVE,
                    cx + 60 * (float) Math.sin(r), cy - 60 * (float) Math.cos(r), 0));
        }
        edit.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, cx, cy - 60, 0));
        EditorDriver.idle(300);
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("the cut-out", () -> mData.isCroppedImage() && PE360.getAppManager().getState() == 256);

        int w = mData.getPreviewWidth(), h = mData.getPreviewHeight();
        assertTrue("about the loop's 120 px: " + w + "x" + h, Math.abs(w - 120) <= 6 && Math.abs(h - 120) <= 6);
        // Inside the loop the image stays; outside it, in the corners of its box, it is cut away.
        int[] p = mData.getPreviewBuffer();
        assertClose(centre(shown), p[h / 2 * w + w / 2]);
        // The pixel at (2, 2) lies in the box's corner, outside the circle, so its alpha must be
        // 0.
        assertEquals(0, p[2 * w + 2] >>> 24);
    }

    private void cropToOneToOne() {
        click(R.id.adjustment);
        click(R.id.crop);
        click(R.id.sub_btn_adjustment_1_1);
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("the crop", () -> mData.isCroppedImage() && PE360.getAppManager().getState() == 256);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        EditorDriver.idle(100);
    }
}
