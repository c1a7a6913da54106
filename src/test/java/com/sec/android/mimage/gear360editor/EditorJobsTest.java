/*
 * Robolectric tests that drive the editor as a user does, through EditorDriver and real clicks and
 * touch events on the editor's views. Each test starts from the 400 x 200 ramp panorama written in
 * putSource, opens it from the grid with open(), and then checks the ImageData buffers, the
 * HistoryManager steps, the saved files, the toasts, the dialogs and the started intents. The
 * fields set by open() are shared by every helper and are cleared by closeEditor after each test.
 * Several tests hold a background worker with a CountDownLatch, so that jobs run in a chosen order
 * against undo, redo or leaving.
 */
package com.sec.android.mimage.gear360editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.samsung.android.media.SemExtendedFormat;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.BGThreadManager;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.history.FileHandler;
import com.sec.android.mimage.gear360editor.history.HistoryEvent;
import com.sec.android.mimage.gear360editor.history.HistoryManager;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.XmpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The editor's jobs as a user does them: open an image from the grid, edit it with Tone and
 * Effects, undo and redo, save, share and leave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
    /**
     * Both storage permissions are granted together, and the editor's permission result is
     * reported with this same array, so each result in the int arrays matches the permission at
     * the same index.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** A pixel on the blue left edge of the 400 x 200 test image, where the first effect shows. */
    private static final int LEFT_EDGE = 100 * 400 + 20;
    /**
     * Namespace of the ProjectionType property that the save test writes into the source and reads
     * back from the saved file; it is registered under the prefix GPano.
     */
    private static final String GPANO = "http://ns.google.com/photos/1.0/panorama/";

    /**
     * Absolute path of pano.jpg as returned by putImage; its parent folder is where the editor
     * saves.
     */
    private String mSource;
    /**
     * Set by open(); the leaving test destroys the editor itself and nulls this so that
     * closeEditor does not destroy it a second time.
     */
    private ActivityController<PE360> mController;
    private PE360 mEditor;
    /**
     * Taken from PE360's static getAppManager() after the editor opens, so it belongs to the
     * editor of the current test.
     */
    private AppManager mAppManager;

    /**
     * Runs before each test, before any editor exists, so the temporary folder is empty when the
     * editor starts.
     */
    @Before
    public void putSource() throws Exception {
        // Editors are told apart by their start time, which the test clock repeats, so undo
        // steps left by an earlier test's editor would be read as this one's.
        deleteAll(new File(FileHandler.TMP_FOLDER));
        // The first putImage of a test's application empties the grid folder, so pano.jpg is its
        // only file; the tests that count folder entries expect 1 before a save and 2 after it.
        mSource = EditorDriver.putImage("pano.jpg", EditorDriver.panorama(400, 200));
        // Room to save: the editor refuses below about 110 MiB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @Test
    public void theTappedImageOpensDecodedAndATapTogglesTheMenus() {
        open();
        assertEquals(mSource, mEditor.getIntent().getStringExtra("input"));
        ImageData data = mAppManager.getImageData();
        assertEquals(400, data.getPreviewWidth());
        assertEquals(200, data.getPreviewHeight());
        // The ramp runs from blue on the left to red on the right.
        int left = data.getPreviewBuffer()[100 * 400 + 10];
        // The buffer is row-major and 400 wide, so index 100 * 400 + 10 is row 100, column 10; the
        // ramp there gives r = 255 * 10 / 400 = 6 and b = 249, and at column 390 r = 248.
        int right = data.getPreviewBuffer()[100 * 400 + 390];
        // Blue is the low byte and red the third byte; both sides keep well above 200 after the
        // JPEG round trip.
        assertTrue((left & 0xff) > 200 && (right >> 16 & 0xff) > 200);
        // Loading makes one step, and with nothing before it undo stays disabled.
        assertNotNull("the first history step", mAppManager.getHistoryManager().getCurrentEvent(0));
        assertFalse(view(R.id.action_bar_undo_bg).isEnabled());

        View bottom = view(R.id.main_btn_parent);
        // The visibility that toggles belongs to the bar's container, two parents above the custom
        // action bar view.
        View bar = (View) mEditor.getActionBar().getCustomView().getParent().getParent();
        // The first tap on the sphere hides both the bottom buttons and the bar, and the second
        // tap shows them again.
        tap(sphere());
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        tap(sphere());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void toneSliderChangesThePreviewAndDoneUndoAndRedoStepThroughIt() {
        open();
        ImageData data = mAppManager.getImageData();
        // A clone, so that the snapshot stays fixed even if the editor writes into the same array
        // later.
        int[] loaded = data.getPreviewBuffer().clone();
        int shownBefore = centre();

        view(R.id.tone).performClick();
        // Lets the Tone panel come up before its slider is dragged.
        EditorDriver.idle(400);
        drag(view(R.id.seekbar), 0.7f);

        assertNotEquals("the sphere shows the toned image", shownBefore, centre());
        // Dragging changes only what the sphere renders; the preview buffer is still the loaded
        // one.
        assertArrayEquals("nothing is committed before Done", loaded, data.getPreviewBuffer());

        view(R.id.action_bar_done).performClick();
        // Undo becomes enabled once Done has added the tone step.
        EditorDriver.waitUntil("the tone step", () -> view(R.id.action_bar_undo_bg).isEnabled());
        int[] toned = data.getPreviewBuffer().clone();
        assertFalse(Arrays.equals(loaded, toned));

        view(R.id.action_bar_undo_bg).performClick();
        EditorDriver.idle(200);
        // Undo restores the loaded pixels exactly and enables redo; redo then restores the toned
        // pixels and, now at the newest step, disables itself.
        assertArrayEquals(loaded, data.getPreviewBuffer());
        assertTrue(view(R.id.action_bar_redo_bg).isEnabled());
        view(R.id.action_bar_redo_bg).performClick();
        EditorDriver.idle(200);
        assertArrayEquals(toned, data.getPreviewBuffer());
        assertFalse(view(R.id.action_bar_redo_bg).isEnabled());
    }

    @Test
    public void anAppliedEffectBecomesAHistoryStepOnPreviewAndOriginal() {
        open();
        ImageData data = mAppManager.getImageData();
        // The full-size original is decoded after the preview, so its buffer can be null just
        // after opening.
        EditorDriver.waitUntil("the full-size original", () -> data.getOriginalBuffer() != null);
        // LEFT_EDGE is 100 * 400 + 20 = 40020, row 100 and column 20, where the ramp's blue is 255
        // - 255 * 20 / 400 = 243.
        int loadedBlue = data.getPreviewBuffer()[LEFT_EDGE] & 0xff;
        int originalBlue = data.getOriginalBuffer()[LEFT_EDGE] & 0xff;

        applyFirstEffect();
        int editedBlue = data.getPreviewBuffer()[LEFT_EDGE] & 0xff;
        assertTrue("the preview shows the effect", Math.abs(editedBlue - loadedBlue) > 20);
        // The full-size original, which Save writes, gets the same effect afterwards.
        EditorDriver.waitUntil("the effect on the original",
                () -> (data.getOriginalBuffer()[LEFT_EDGE] & 0xff) != originalBlue);
        // The original may differ slightly from the preview, so a difference of 3 is allowed.
        assertEquals(editedBlue, data.getOriginalBuffer()[LEFT_EDGE] & 0xff, 3);
    }

    @Test
    public void aNewEditAfterUndoDropsTheRedoBranch() {
        open();
        int[] loaded = mAppManager.getImageData().getPreviewBuffer().clone();
        View undo = view(R.id.action_bar_undo_bg);
        View redo = view(R.id.action_bar_redo_bg);
        applyFirstEffect();
        undo.performClick();
        EditorDriver.idle(200);
        assertTrue(redo.isEnabled());

        // Applying an effect after an undo removes the undone step, so redo is disabled, and one
        // undo then reaches the loaded image, before which nothing lies.
        applyFirstEffect();
        assertFalse("the undone step is gone", redo.isEnabled());
        undo.performClick();
        EditorDriver.idle(200);
        assertArrayEquals(loaded, mAppManager.getImageData().getPreviewBuffer());
        assertFalse("only the loaded image is before it", undo.isEnabled());
    }

    @Test
    public void redoToAStepWhosePreviewIsStillBeingWrittenLeavesTheScreenFree() {
        open();
        ImageData data = mAppManager.getImageData();
        HistoryManager history = mAppManager.getHistoryManager();
        CountDownLatch writing = new CountDownLatch(1);
        try {
            // The preview writer is still busy with an earlier file.
            mAppManager.getThreadManager().addHistoryPreview(new int[1], new BGThreadManager.HistoryJobCallback() {
                @Override
                public void onJobStarted() {
                }

                @Override
                public void onJobDone(int handle) {
                    try {
                        writing.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            });
            // A step whose preview is written in the background, as a crop adds it.
            int[] edited = new int[data.getPreviewBuffer().length];
            // An all-green preview, plainly different from the ramp, so the redone step can be
            // recognised in the buffer.
            Arrays.fill(edited, 0xff00ff00);
            HistoryEvent step = new HistoryEvent(mAppManager, false, false);
            step.setPreviewData(edited, data.getPreviewWidth(), data.getPreviewHeight());
            history.addHistoryEvent(step);
            // Undo and then redo go back to the step whose preview is queued behind the blocked
            // writer.
            mAppManager.doUndo();
            mAppManager.doRedo();

            // Idling for 300 ms ends well within 1500 ms only if no main-thread task waits for the
            // writer, which is held for up to 10 seconds.
            long start = System.currentTimeMillis();
            EditorDriver.idle(300);
            assertTrue("the UI thread was held", System.currentTimeMillis() - start < 1500);
            writing.countDown();
            // Once the writer is released, redo completes and the green preview becomes the
            // current buffer.
            EditorDriver.waitUntil("the redone step", () -> history.getCurrentEvent(0) == step);
            assertArrayEquals(edited, data.getPreviewBuffer());
        } finally {
            // Releases the writer even when an assertion fails, so later tests do not find it
            // blocked.
            writing.countDown();
        }
    }

    @Test
    public void anEffectUndoneBeforeItsFullSizeJobRunsIsNotSaved() throws Exception {
        grantStorage();
        open();
        ImageData data = mAppManager.getImageData();
        EditorDriver.waitUntil("the full-size original", () -> data.getOriginalBuffer() != null);
        int loadedBlue = data.getPreviewBuffer()[LEFT_EDGE] & 0xff;
        // As on a slow device, the effect's full-size job runs only after the undo.
        CountDownLatch undone = new CountDownLatch(1);
        // This job holds the original-buffer worker until the latch opens, so the effect's
        // full-size job queues behind it and runs only after the undo.
        mAppManager.getThreadManager().addOriginalJob(() -> {
            try {
                undone.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        applyFirstEffect();
        view(R.id.action_bar_undo_bg).performClick();
        EditorDriver.idle(200);
        undone.countDown();
        // The save must wait until no full-size job is running, or it could write the original
        // before the effect's job has been dropped.
        EditorDriver.waitUntil("the full-size job", () -> !mAppManager.getThreadManager().isOriginalRunning());

        Bitmap written = BitmapFactory.decodeFile(save().getPath());
        // Pixel (20, 100) is the same place as LEFT_EDGE; a tolerance of 10 allows for the JPEG
        // encoding.
        assertEquals("the saved image is the loaded one", loadedBlue, written.getPixel(20, 100) & 0xff, 10);
    }

    @Test
    public void saveWritesANewJpegBesideTheSourceWithItsXmpAndExtendedData() throws Exception {
        // XMP and an extended-data block are written into the source before opening, so the editor
        // reads them from its input file.
        XMPMeta xmp = XMPMetaFactory.create();
        XMPMetaFactory.getSchemaRegistry().registerNamespace(GPANO, "GPano");
        xmp.setProperty(GPANO, "ProjectionType", "equirectangular");
        XmpUtil.writeXMPMeta(mSource, xmp);
        byte[] block = "camera data".getBytes(StandardCharsets.US_ASCII);
        SemExtendedFormat.addData(new File(mSource), "Camera_Info", block, 1, 0);
        grantStorage();
        open();
        applyFirstEffect();

        File saved = save();
        // The new file lands in the source's own folder, and save() has already checked that
        // pano.jpg was kept beside it.
        assertEquals(new File(mSource).getParentFile(), saved.getParentFile());
        // The file holds the edited image.
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        int edited = mAppManager.getImageData().getPreviewBuffer()[LEFT_EDGE];
        assertEquals(edited & 0xff, written.getPixel(20, 100) & 0xff, 10);
        XMPMeta savedXmp = XmpUtil.extractXMPMeta(new FileInputStream(saved));
        assertNotNull("the saved file carries XMP", savedXmp);
        assertEquals("equirectangular", savedXmp.getPropertyString(GPANO, "ProjectionType"));
        // The extended-data block is copied byte for byte under the same name.
        assertArrayEquals(block, SemExtendedFormat.getData(saved, "Camera_Info"));

        // Saved work leaves without a question.
        mEditor.onBackPressed();
        assertTrue(mEditor.isFinishing());
    }

    @Test
    public void aSaveThatCannotOpenItsFileLeavesTheChangesUnsaved() {
        grantStorage();
        open();
        applyFirstEffect();
        View save = view(R.id.action_bar_save_bg);
        // Folders stand where the files of the next minute would go, so no file can be opened.
        File folder = new File(mSource).getParentFile();
        SimpleDateFormat names = new SimpleDateFormat("yyyyMMdd_HHmmss");
        long now = System.currentTimeMillis();
        try {
            for (int i = 0; i < 60; i++) {
                // Each name is yyyyMMdd_HHmmss.jpg for one of the 60 seconds from now to now + 59
                // s; creating the child x makes each name a folder.
                new File(folder, names.format(new Date(now + i * 1000L)) + ".jpg/x").mkdirs();
            }
            save.performClick();
            // The save has ended once the latest dialog is no longer showing.
            EditorDriver.waitUntil("the save to end", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            EditorDriver.idle(300);
            assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved in"));
            assertTrue("the changes can be saved again", save.isEnabled());
        } finally {
            // Each child is deleted before its folder, because File.delete fails on a folder that
            // is not empty; this runs even when the test fails.
            for (int i = 0; i < 60; i++) {
                File blocked = new File(folder, names.format(new Date(now + i * 1000L)) + ".jpg");
                new File(blocked, "x").delete();
                blocked.delete();
            }
        }
    }

    @Test
    public void shareAfterASaveOffersTheSavedImage() {
        grantStorage();
        open();
        applyFirstEffect();
        // The saved file is given a media store row, so that share can offer it.
        Uri row = indexAsTheSystemDoes(save());
        View share = view(R.id.action_bar_share_bg);
        assertEquals(View.VISIBLE, share.getVisibility());

        share.performClick();
        // Share starts a chooser that wraps an ACTION_SEND intent whose stream has the row's path.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(row.getPath(), stream.getPath());
    }

    @Test
    public void backWithUnsavedChangesAsksToSaveDiscardOrCancel() {
        open();
        applyFirstEffect();

        mEditor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Save, Discard and Cancel sit on the positive, negative and neutral buttons.
        assertEquals(mEditor.getString(R.string.save), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(mEditor.getString(R.string.discard), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(mEditor.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        EditorDriver.idle(100);
        assertFalse("Cancel stays in the editor", mEditor.isFinishing());

        mEditor.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        EditorDriver.idle(100);
        assertTrue("Discard leaves", mEditor.isFinishing());
        // Discarding writes nothing, so pano.jpg is still alone.
        assertEquals("nothing was saved", 1, new File(mSource).getParentFile().list().length);
    }

    @Test
    public void aDeniedStoragePermissionStopsSaveAndAGrantRedoesIt() {
        open();
        applyFirstEffect();
        File folder = new File(mSource).getParentFile();

        // Without the permission, Save asks for it instead of saving; READ_EXTERNAL_STORAGE is the
        // first permission asked for.
        view(R.id.action_bar_save_bg).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(mEditor).getLastRequestedPermission().requestedPermissions[0]);
        // The same request code is reported back for both the denial and the grant.
        int request = shadowOf(mEditor).getLastRequestedPermission().requestCode;
        mEditor.onRequestPermissionsResult(request, STORAGE,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        EditorDriver.idle(500);
        assertEquals("denied: nothing saved", 1, folder.list().length);

        // The shadow grant comes before the result, so the save started by the result finds the
        // permission held.
        grantStorage();
        mEditor.onRequestPermissionsResult(request, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        EditorDriver.waitUntil("the saved file", () -> folder.list().length == 2);
    }

    @Test
    public void leavingWhileUndoRedrawsTheThumbnailCrashesNothing() throws Exception {
        open();
        applyFirstEffect();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread that would otherwise crash unseen; the previous
        // handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CountDownLatch busy = new CountDownLatch(1);
        try {
            // Another background task still runs, so the thumbnail that undo redraws waits for it.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        busy.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return null;
                }
            }.execute();
            view(R.id.action_bar_undo_bg).performClick();
            // The editor is destroyed while the thumbnail redraw is still queued, and the field is
            // nulled so that closeEditor skips it.
            mController.pause().stop().destroy();
            mController = null;
            busy.countDown();
            // Once the task is released, the queued redraw runs after destroy; it must raise
            // nothing.
            EditorDriver.idle(500);
            assertEquals(List.of(), crashes);
        } finally {
            busy.countDown();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Destroys the editor after each test, so no editor outlives its test.
     */
    @After
    public void closeEditor() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    /**
     * Starts the grid, taps the first thumbnail and waits for the decoded preview; the AppManager
     * is read only after the editor has opened.
     */
    private void open() {
        mController = EditorDriver.openFirst(EditorDriver.startGrid());
        mEditor = mController.get();
        mAppManager = PE360.getAppManager();
    }

    private View view(int id) {
        return mEditor.findViewById(id);
    }

    private SphericalView sphere() {
        return EditorDriver.sphere(mEditor);
    }

    /** The colour the sphere shows in the middle of the screen. */
    private int centre() {
        // Renders the sphere to a bitmap and takes its middle pixel.
        return EditorDriver.centre(sphere().requestBitmap());
    }

    /**
     * A short tap: down and up at (50, 50), 50 ms apart, followed by 400 ms of idling for the
     * menus to react.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        EditorDriver.idle(400);
    }

    /** Drags the slider's thumb from its left end to the given fraction of its width. */
    private static void drag(View seekBar, float fraction) {
        // The drag starts at x = 20 and reaches the end in 10 even moves; with a width of 1000 and
        // a fraction of 0.7 the end is 700, each move adds 68, and the up event comes 100 ms after
        // the last move.
        long t = SystemClock.uptimeMillis();
        float y = seekBar.getHeight() / 2f;
        float end = seekBar.getWidth() * fraction;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * (end - 20) / 10, y, 0));
        }
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, end, y, 0));
        EditorDriver.idle(400);
    }

    /** Opens Effects, taps the first effect and Done, and waits for the history step. */
    private void applyFirstEffect() {
        // The effect thumbnails appear later; the one with id 1 is taken as the first.
        view(R.id.effects).performClick();
        ViewGroup thumbs = (ViewGroup) view(R.id.thumbs_parent);
        EditorDriver.waitUntil("effect thumbnails", () -> thumbs.findViewById(1) != null);
        thumbs.findViewById(1).performClick();
        // Gives the tapped effect time to reach the preview before Done commits it.
        EditorDriver.idle(300);
        view(R.id.action_bar_done).performClick();
        EditorDriver.waitUntil("the effect step", () -> view(R.id.action_bar_undo_bg).isEnabled());
    }

    /** Taps Save and returns the new file once the editor reports it saved. */
    private File save() {
        File folder = new File(mSource).getParentFile();
        view(R.id.action_bar_save_bg).performClick();
        EditorDriver.waitUntil("the saved message",
                () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved in"));
        // pano.jpg is the only file in the folder besides the saved one, so exactly one other file
        // must be found.
        File[] files = folder.listFiles((dir, name) -> !name.equals("pano.jpg"));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Removes a tree depth first; listFiles returns null for a plain file or a missing path, which
     * ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    private void grantStorage() {
        // Grants both storage permissions to the application, so the editor's permission check
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /**
     * The system's media store lists each new image file; under Robolectric nothing does, so this
     * adds the file's row as the system would and returns its address.
     */
    private Uri indexAsTheSystemDoes(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is inserted with a name and type first, and its DATA column is then set to the
        // file's path by an update on the returned address.
        Uri row = mEditor.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values.clear();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        mEditor.getContentResolver().update(row, values, null, null);
        return row;
    }
}
