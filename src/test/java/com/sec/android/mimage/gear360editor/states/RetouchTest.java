/*
 * Opens a synthetic panorama in the editor and drives the retouching screens through clicks and
 * touch events. It then checks the result in the preview buffer, the original buffer or the bitmap
 * the sphere draws. After Done the tests wait for state 256 before reading pixels. They read the
 * original only once the thread manager reports it is no longer running, because the original is
 * finished after the preview. Decoration is an outside app, so the tests register its activity,
 * write its sticker files and feed the result intent back. Two tests stamp stickers through
 * AddImageHelper directly, looking straight down, to check how the panorama's middle splits a
 * sticker.
 */
package com.sec.android.mimage.gear360editor.states;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.sec.android.mimage.gear360editor.EditorDriver;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.states.decoration.Decoration;
import com.sec.android.mimage.gear360editor.states.portrait.Portrait;
import com.sec.android.mimage.gear360editor.ui.AddImageHelper;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.photoretouching.Decoration.StickerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The retouching screens: patch, portrait, decoration, and press-and-hold compare. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetouchTest {
    private static final int BLUE = 0xff3060a0;
    /**
     * The skin tone used for the face oval, the region the portrait test expects to be found and
     * retouched.
     */
    private static final int SKIN = 0xffe0ac8c;
    private static final int RED = 0xffff0000;

    private Activity mActivity;
    private SphericalView mSphere;
    private AppManager mAppManager;
    private ImageData mData;

    @Test
    public void patchBakesTheStickerIntoTheNadirOfPreviewAndOriginal() throws Exception {
        open(EditorDriver.panorama(800, 400));
        click(R.id.bottom);
        click(R.id.bs_1);
        Bitmap sticker = mSphere.getStickerBitmap();
        // The sticker's centre colour before Done is the value expected in the baked pixels.
        int colour = sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2);
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("main screen", () -> mAppManager.getState() == 256);

        int w = mData.getPreviewWidth(), h = mData.getPreviewHeight();
        int[] p = mData.getPreviewBuffer();
        // The patch lands at the nadir, so the bottom row holds the sticker colour at a column one
        // third across, and the middle row does not.
        assertEquals(colour, p[(h - 1) * w + w / 3]);
        assertNotEquals(colour, p[h / 2 * w + w / 3]);
        // The original is built on another thread, so it is checked only after that thread has
        // stopped.
        EditorDriver.waitUntil("the original", () -> !mAppManager.getThreadManager().isOriginalRunning());
        int ow = mData.getOriginalWidth(), oh = mData.getOriginalHeight();
        assertEquals(colour, mData.getOriginalBuffer()[(oh - 1) * ow + ow / 3]);
    }

    /** Opens a blue panorama with one skin-coloured face at (440, 190). */
    private void openWithAFace() throws Exception {
        Bitmap pano = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        pano.eraseColor(BLUE);
        Paint skin = new Paint();
        skin.setColor(SKIN);
        // The oval spans x 420 to 460 and y 164 to 216, a 40 x 52 shape centred on (440, 190).
        new Canvas(pano).drawOval(new RectF(420, 164, 460, 216), skin);
        open(pano);
    }

    @Test
    public void portraitFindsTheFaceInViewAndDoneChangesOnlyThere() throws Exception {
        openWithAFace();
        int[] before = mData.getPreviewBuffer().clone();
        // The view first faces away from the face, so portrait finds none, shows the toast and
        // returns to state 256.
        mSphere.updateRotation(new float[] {0, 90, 0, 90});
        click(R.id.portrait);
        EditorDriver.waitUntil("no face behind", () -> mActivity.getString(R.string.no_faces_detected)
                .equals(ShadowToast.getTextOfLatestToast()) && mAppManager.getState() == 256);

        // Turned toward the oval, portrait opens and reaches state 4097, the label's first effect.
        mSphere.updateRotation(new float[] {0, 270, 0, 90});
        click(R.id.portrait);
        EditorDriver.waitUntil("the first effect", () -> mAppManager.getState() == 4097);
        ((SeekBar) mActivity.findViewById(R.id.seekbar)).setProgress(1000);
        EditorDriver.idle(500);
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("main screen", () -> mAppManager.getState() == 256);

        int[] after = mData.getPreviewBuffer();
        int w = mData.getPreviewWidth();
        int changedAtFace = 0;
        // Each changed pixel must lie within 60 px across and 70 px down of the face centre. Those
        // within 15 and 20 px of it are counted as belonging to the face itself.
        for (int i = 0; i < after.length; i++) {
            if (after[i] != before[i]) {
                int x = i % w, y = i / w;
                assertTrue("changed at " + x + "," + y, Math.abs(x - 440) < 60 && Math.abs(y - 190) < 70);
                changedAtFace += Math.abs(x - 440) < 15 && Math.abs(y - 190) < 20 ? 1 : 0;
            }
        }
        assertTrue("the face is retouched", changedAtFace > 200);
    }

    @Test
    public void blurOfAFaceInTheImageCornerStaysInsideTheImage() throws Exception {
        openWithAFace();
        mSphere.updateRotation(new float[] {0, 270, 0, 90});
        click(R.id.portrait);
        EditorDriver.waitUntil("the first effect", () -> mAppManager.getState() == 4097);
        Portrait portrait = (Portrait) mAppManager.getCurrentState();
        // The width comes from the portrait's preview and the height from the drawn bitmap. The
        // input is BLUE except for its right 41 columns, which are SKIN.
        int w = portrait.getPreviewWidth(), h = mSphere.requestBitmap().getHeight();
        int[] in = new int[w * h];
        for (int i = 0; i < in.length; i++) {
            in[i] = i % w < w - 41 ? BLUE : SKIN;
        }
        int[] out = new int[w * h];

        // A face whose rect reaches the right and bottom edges.
        portrait.applyBlur(in, w, h, out, new Rect[] {new Rect(w - 41, h - 51, w, h)}, 40);
        for (int y = 0; y < h; y++) {
            assertEquals("left edge of row " + y, BLUE, out[y * w]);
        }
    }

    @Test
    public void decorationOffersTheDownloadWhenAbsentAndBakesTheReturnedStickersIn() throws Exception {
        open(EditorDriver.panorama(800, 400));
        click(R.id.decoration);
        // With no decoration app present, clicking the button shows a dialog that offers the
        // download.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(mActivity.getString(R.string.download_app_dialog_title), shadowOf(popup).getTitle());
        popup.dismiss();

        // Once the decoration activity is registered, the next click starts it for a result
        // instead of showing the dialog.
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.sec.android.mimage.photoretouching", "com.sec.android.mimage.photoretouching.PhotoRetouching"));
        ShadowActivity.IntentForResult started = startDecoration();
        assertEquals("decoration_360", started.intent.getStringExtra("service"));
        // A cancelled decoration changes nothing and lets it start again.
        int[] before = mData.getPreviewBuffer().clone();
        // The cancelled result carries no data, and the preview buffer must stay the same, int for
        // int.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(before, mData.getPreviewBuffer());
        started = startDecoration();

        // Sticker file 0 holds a 40 x 40 red square, and both stickers below use it.
        writeSticker(0, RED);
        int vw = mSphere.getWidth(), vh = mSphere.getHeight();
        ArrayList<StickerInfo> stickers = new ArrayList<>();
        stickers.add(sticker(vw / 2f, vh / 2f));
        // The second sticker sits 80 px right of and 100 px above the view centre; the drawn
        // bitmap is checked at that spot later.
        stickers.add(sticker(vw / 2f + 80, vh / 2f - 100));
        ArrayList<Integer> files = new ArrayList<>(List.of(0, 0));
        // The extras stand in for the decoration app's reply: the view rotation, the sticker list,
        // the file id of each sticker, and a preview rect over the whole view.
        Intent result = new Intent()
                .putExtra("sphere_geometry", new float[] {0, 270, 0, 90})
                .putParcelableArrayListExtra("stickersInfo", stickers)
                .putIntegerArrayListExtra("stickerFilesInfo", files)
                .putExtra("previewRect", new RectF(0, 0, vw, vh));
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, result);
        EditorDriver.idle(200);

        int w = mData.getPreviewWidth(), h = mData.getPreviewHeight();
        // The first sticker, placed at the view centre, lands at the centre of the preview buffer,
        // and 40 px to the right of that is clear of it.
        assertEquals(RED, mData.getPreviewBuffer()[h / 2 * w + w / 2]);
        assertNotEquals(RED, mData.getPreviewBuffer()[h / 2 * w + w / 2 + 40]);
        Bitmap shown = mSphere.requestBitmap();
        assertEquals("the second sticker shows where it was put", RED, shown.getPixel(vw / 2 + 80, vh / 2 - 100));
        // The mirrored spot on the left shows no red, so the red on the right is the second
        // sticker and not a wide fill.
        assertNotEquals(RED, shown.getPixel(vw / 2 - 80, vh / 2 - 100));
        EditorDriver.waitUntil("the original", () -> !mAppManager.getThreadManager().isOriginalRunning());
        int ow = mData.getOriginalWidth(), oh = mData.getOriginalHeight();
        assertEquals(RED, mData.getOriginalBuffer()[oh / 2 * ow + ow / 2]);
    }

    @Test
    public void aStickerFileThatIsMissingLeavesTheOtherStickersOfACroppedImage() throws Exception {
        open(EditorDriver.panorama(800, 400));
        click(R.id.adjustment);
        click(R.id.crop);
        click(R.id.sub_btn_adjustment_1_1);
        click(R.id.action_bar_done);
        // The image is cropped 1:1 first, so the stickers are baked into a cropped image.
        EditorDriver.waitUntil("the crop", () -> mData.isCroppedImage() && mAppManager.getState() == 256);
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.sec.android.mimage.photoretouching", "com.sec.android.mimage.photoretouching.PhotoRetouching"));
        ShadowActivity.IntentForResult started = startDecoration();

        writeSticker(0, RED);
        int vw = mSphere.getWidth(), vh = mSphere.getHeight();
        ArrayList<StickerInfo> stickers = new ArrayList<>();
        stickers.add(sticker(vw / 2f, vh / 2f));
        stickers.add(sticker(vw / 4f, vh / 4f));
        // The second sticker's file is not there.
        Intent result = new Intent()
                .putParcelableArrayListExtra("stickersInfo", stickers)
                .putIntegerArrayListExtra("stickerFilesInfo", new ArrayList<>(List.of(0, 7)))
                .putExtra("previewRect", new RectF(0, 0, vw, vh));
        // Unlike the earlier reply, this one carries no sphere_geometry extra.
        shadowOf(mActivity).receiveResult(started.intent, Activity.RESULT_OK, result);
        EditorDriver.idle(200);

        int w = mData.getPreviewWidth(), h = mData.getPreviewHeight();
        // The centre sticker is still baked in, even though the file of the other sticker could
        // not be read.
        assertEquals(RED, mData.getPreviewBuffer()[h / 2 * w + w / 2]);
    }

    @Test
    public void pressAndHoldShowsThePreviousImageUntilRelease() throws Exception {
        open(EditorDriver.panorama(800, 400));
        // The frame before any edit, which press and hold should show again.
        Bitmap first = mSphere.requestBitmap();
        click(R.id.adjustment);
        click(R.id.rotate);
        EditorDriver.idle(500);
        click(R.id.action_bar_done);
        EditorDriver.waitUntil("main screen", () -> mAppManager.getState() == 256);
        Bitmap edited = mSphere.requestBitmap();
        // Rotate changed the drawn frame, so the comparison can tell the two frames apart.
        assertFalse(edited.sameAs(first));

        View previous = mActivity.findViewById(R.id.previous_text);
        long down = SystemClock.uptimeMillis();
        float x = mSphere.getWidth() / 2f, y = mSphere.getHeight() / 2f;
        mSphere.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 700 ms without an up makes the previous-image label visible and shows the
        // unedited frame.
        EditorDriver.idle(700);
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertTrue(mSphere.requestBitmap().sameAs(first));

        long up = SystemClock.uptimeMillis();
        // The up keeps the down's start time, so both events form one gesture; it hides the label
        // and restores the edited frame.
        mSphere.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        EditorDriver.idle(100);
        assertEquals(View.GONE, previous.getVisibility());
        assertTrue(mSphere.requestBitmap().sameAs(edited));
    }

    @Test
    public void aStickerThatThePanoramaMiddleCutsAcrossKeepsTheRowsJustBelowTheCut() throws Exception {
        open(EditorDriver.panorama(800, 400));
        // Looking straight down with yaw 180, the panorama's middle runs from the view's centre
        // to the right, so it cuts this sticker just above its row 503 of 1000: the rows above
        // go to the left half, the rest to the right half, starting with the red ones.
        Bitmap sticker = Bitmap.createBitmap(200, 1000, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(BLUE);
        Paint red = new Paint();
        red.setColor(RED);
        new Canvas(sticker).drawRect(0, 503, 200, 507, red);
        // The rect's top at -2 maps sticker row 503 to view row 501, one past the centre row 500.
        // Its x range of 600 to 800 lies right of the centre, so some red must reach the panorama.
        assertTrue(count(stampDown(sticker, new RectF(600, -2, 800, 998), 180), RED) > 0);
    }

    @Test
    public void aStickerWithOneCornerAcrossTheMiddleCutNearItsOtherEdgeIsDrawnWhole() throws Exception {
        open(EditorDriver.panorama(800, 400));
        // The middle leaves the view's centre at a slope of 1/4, mirrored for each of the four
        // corners, and cuts the edge beside the corner 3 px from the far end, within the 5 px
        // by which the corner's piece overlaps. Turned a quarter, no line cuts the sticker.
        float b = (float) Math.toDegrees(Math.atan(0.25));
        float[][] cases = {{180 + b, 600, 451}, {360 - b, 301, 451}, {180 - b, 600, 449}, {b, 301, 449}};
        Bitmap sticker = Bitmap.createBitmap(99, 100, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(RED);
        for (float[] c : cases) {
            RectF rect = new RectF(c[1], c[2], c[1] + 99, c[2] + 100);
            // A yaw a further 90 degrees on gives the uncut count, and the cut case must match it
            // within whole / 20, which is 5 percent.
            int whole = count(stampDown(sticker, rect, c[0] + 90), RED);
            assertEquals(whole, count(stampDown(sticker, rect, c[0]), RED), whole / 20);
        }
    }

    @Test
    public void aPaletteColourPickedAtThePaletteEdgeStaysOnAfterASplitScreenChange() throws Exception {
        open(EditorDriver.panorama(800, 400));
        click(R.id.bottom);
        click(R.id.bs_color_picker);
        // A drag from the round palette's centre to its rightmost point, which lies half a
        // picker left of the finger.
        View palette = mActivity.findViewById(R.id.collage_colorpicker_palette);
        // r is the palette's radius and off half the picker's width. A touch at r + off puts the
        // picker over the palette's centre, and the move to 2r + off puts it over the rightmost
        // point.
        float r = mActivity.getResources().getDimensionPixelSize(R.dimen.collage_colorpicker_palette_width) / 2;
        float off = mActivity.getResources().getDimensionPixelSize(R.dimen.decoration_color_palette_picker_width_hight) / 2;
        long down = SystemClock.uptimeMillis();
        palette.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r + off, r + off, 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 2 * r + off, r + off, 0));
        palette.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 2 * r + off, r + off, 0));
        click(R.id.collage_colorpicker_color_14);
        // The centre pixel of the sticker shows the colour in use, and it must not be white.
        int picked = EditorDriver.centre(mSphere.getStickerBitmap());
        assertNotEquals(0xffffffff, picked);

        // The split-screen change must leave the sticker in the same colour.
        mActivity.onMultiWindowModeChanged(true, mActivity.getResources().getConfiguration());
        EditorDriver.idle(200);
        assertEquals(picked, EditorDriver.centre(mSphere.getStickerBitmap()));
    }

    /**
     * Stamps a sticker that covers rect of a 1000 x 1000 view looking straight down with the given
     * yaw into an empty 2000 x 1000 panorama.
     */
    private Bitmap stampDown(Bitmap sticker, RectF rect, float yaw) {
        // A new ARGB_8888 bitmap starts fully transparent, so every pixel counted afterwards came
        // from the sticker.
        Bitmap pano = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        new AddImageHelper(mActivity, mSphere).doAddImage(pano, sticker, rect, 90, yaw, 0, 90, 1000, 1000, false);
        return pano;
    }

    /** The number of pixels within 40 of the colour in each of red, green and blue. */
    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                boolean close = true;
                // Shifts 0, 8 and 16 pick blue, green and red. For RED, a pixel 0xfff02010 differs
                // by 16, 32 and 15 and counts as close.
                for (int shift = 0; shift < 24; shift += 8) {
                    close &= Math.abs((p >> shift & 255) - (colour >> shift & 255)) < 40;
                }
                // An alpha above 200 is also required, so transparent or faintly blended pixels
                // are left out.
                n += close && (p >>> 24) > 200 ? 1 : 0;
            }
        }
        return n;
    }

    /** A 40 px square sticker centred at (x, y) on the view, as the decoration app reports it. */
    private static StickerInfo sticker(float x, float y) {
        return new StickerInfo(0, x, y, 40, 40, false, 1, 40, 40, 0, new ArrayList<String>(), false, new float[14]);
    }

    /** Writes a 40 x 40 sticker of one colour where the decoration app leaves its stickers. */
    private static void writeSticker(int id, int colour) throws Exception {
        // The folder is fixed when Decoration's class loads, which under Robolectric can be in an
        // earlier test with another storage folder.
        Field dir = Decoration.class.getDeclaredField("FILE_DIR");
        dir.setAccessible(true);
        File folder = new File((String) dir.get(null));
        folder.mkdirs();
        // Each file is raw: 1600 ints, one ARGB value for each pixel of the 40 x 40 square,
        // written big-endian by DataOutputStream and named by its id.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "stickers" + id + ".raw")))) {
            for (int i = 0; i < 40 * 40; i++) {
                out.writeInt(colour);
            }
        }
    }

    private ShadowActivity.IntentForResult startDecoration() {
        click(R.id.decoration);
        // The test peeks until a started activity appears, then takes it off the queue, so the
        // next call to startDecoration sees only its own start.
        EditorDriver.waitUntil("the decoration app", () -> shadowOf(mActivity).peekNextStartedActivityForResult() != null);
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    private void open(Bitmap panorama) throws Exception {
        EditorDriver.putImage("pano.jpg", panorama);
        // The activity, sphere, app manager and image data are looked up again on each open, so
        // the fields refer to the current test's editor.
        mActivity = EditorDriver.openFirst(EditorDriver.startGrid()).get();
        mSphere = EditorDriver.sphere(mActivity);
        mAppManager = PE360.getAppManager();
        mData = mAppManager.getImageData();
        EditorDriver.idle(500);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Each click idles 400 ms so the screen it opens has settled before the next step.
        EditorDriver.idle(400);
    }
}
