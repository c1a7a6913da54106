/*
 * Robolectric tests drive the PE360 editor through intents, clicks and delivered BixbyApi states,
 * then check what it shows. The change-player test saves an edit first, because the change-player
 * intent is expected to open the device dialog only once a saved file exists. It then picks the
 * one listed device and expects ImageViewer to report the saved path. The icon test serves a
 * non-image body from a local HttpServer to one ChangePlayerListAdapter row and counts fetches and
 * change notifications. The voice tests read the response result, the selected thumbnail, the
 * sphere and the image buffers, each on an editor opened from a fresh 800x400 pano.jpg.
 */
package com.sec.android.mimage.gear360editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.allshare.media.ImageViewer;
import com.samsung.android.sdk.bixby.BixbyApi;
import com.samsung.android.sdk.bixby.data.Parameter;
import com.samsung.android.sdk.bixby.data.State;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.nearby.ChangePlayerItem;
import com.sec.android.mimage.gear360editor.nearby.ChangePlayerListAdapter;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.sec.android.mimage.gear360editor.util.Constants;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Showing the saved image on a nearby device (J21) and voice commands for effects and tone (J23). */
@RunWith(RobolectricTestRunner.class)
public class NearbyAndBixbyTest {

    @Test
    public void changePlayerAfterSaveShowsTheSavedFileOnTheChosenDevice() throws Exception {
        // Mounted storage, registered free space and granted storage permissions let the save
        // write its file into the image folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<PE360> editor = openEditor();
        PE360 activity = editor.get();

        // Before any save, the change-player intent is expected to open no dialog at all.
        editor.newIntent(new Intent(Constants.INTENT_CHANGE_PLAYER));
        assertNull("nothing saved yet, so nothing to show", ShadowDialog.getLatestDialog());

        // Adjustment, then rotate, then done makes one edit, and that edit is what enables Save.
        click(activity, R.id.adjustment);
        click(activity, R.id.rotate);
        click(activity, R.id.action_bar_done);
        EditorDriver.waitUntil("Save enabled by the edit", () -> activity.getActionBar().getCustomView()
                .findViewById(R.id.action_bar_save_bg).isEnabled());
        activity.getActionBar().getCustomView().findViewById(R.id.action_bar_save_bg).performClick();
        EditorDriver.waitUntil("the saved message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image saved in"));
        // The filter skips pano.jpg, the source put there by openEditor, so exactly one other .jpg
        // must be the saved copy.
        File[] saved = new File(ImageGridActivity.IMAGE_FOLDER).listFiles((dir, name) -> name.endsWith(".jpg") && !name.equals("pano.jpg"));
        assertEquals(1, saved.length);

        // After the save, the same intent must now show the device list dialog.
        editor.newIntent(new Intent(Constants.INTENT_CHANGE_PLAYER));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView devices = dialog.findViewById(android.R.id.list);
        // Devices arrive after the dialog opens, so the test waits for exactly one adapter row
        // before clicking.
        EditorDriver.waitUntil("the nearby device", () -> devices.getAdapter().getCount() == 1);
        View row = devices.getAdapter().getView(0, null, devices);
        // Clicking position 0 picks the only device; the dialog must close and the viewer must end
        // up on the saved file's path.
        devices.performItemClick(row, 0, 0);

        assertFalse(dialog.isShowing());
        EditorDriver.waitUntil("the saved file on the device", () -> saved[0].getPath().equals(ImageViewer.getShownPath()));
    }

    @Test
    public void aDeviceIconThatIsNoImageIsFetchedOnceAndRedrawsNothing() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Binding port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() for the item's icon URI.
        HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request counts as one fetch and gets a 200 response whose body is HTML rather than
        // image bytes, so no icon can be decoded from it.
        device.createContext("/icon.png", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<html>no icon</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        device.start();
        try {
            ChangePlayerListAdapter adapter = new ChangePlayerListAdapter(RuntimeEnvironment.getApplication(),
                    R.layout.change_player_list_item);
            // One nearby-device item whose icon URI is the local server's /icon.png.
            adapter.add(new ChangePlayerItem(Uri.parse("http://127.0.0.1:" + device.getAddress().getPort() + "/icon.png"),
                    "TV", ChangePlayerItem.TYPE_NEARBY_DEVICE, "tv", null, false));
            ListView list = new ListView(RuntimeEnvironment.getApplication());
            AtomicInteger redraws = new AtomicInteger();
            // The dialog's list draws its rows again on each change.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    redraws.incrementAndGet();
                    // If the adapter signalled a change after the failed load, this redraw would
                    // start another fetch, and both counts below would catch it.
                    adapter.getView(0, null, list);
                }
            });
            // This single getView is the only call meant to trigger a fetch.
            adapter.getView(0, null, list);
            EditorDriver.idle(2000);
            assertEquals(1, fetches.get());
            assertEquals(0, redraws.get());
        } finally {
            // stop(0) shuts the server down without waiting on open exchanges, and the finally
            // block runs it even when an assertion fails.
            device.stop(0);
        }
    }

    @Test
    public void effectVoiceCommandOpensEffectsAndAppliesOnlyAnEffectThatExists() throws Exception {
        PE360 activity = openEditor().get();
        // getLastResponse is read right after each deliverState, so it gives the result of that
        // delivery.
        BixbyApi bixby = BixbyApi.getInstance();

        // A state with no parameters only opens the effects panel; the strip must hold more than
        // one thumbnail before names can be matched in it.
        bixby.deliverState(new State("Effect360", null));
        assertEquals(BixbyApi.ResponseResults.SUCCESS, bixby.getLastResponse());
        ViewGroup strip = activity.findViewById(R.id.thumbs_parent);
        EditorDriver.waitUntil("the effect thumbnails", () -> activity.findViewById(R.id.effects_manager).getVisibility() == View.VISIBLE
                && strip.getChildCount() > 1);

        // Sepia is a name shown in the strip, so the state succeeds and its thumbnail becomes
        // selected.
        bixby.deliverState(new State("Effect360", List.of(new Parameter("effect", "String", "Sepia"))));
        assertEquals(BixbyApi.ResponseResults.SUCCESS, bixby.getLastResponse());
        View sepia = thumbnail(strip, "Sepia");
        EditorDriver.waitUntil("Sepia chosen", sepia::isSelected);

        // Moonlight names no thumbnail, so the result is FAILURE and, after half a second, Sepia
        // must still be the selection.
        bixby.deliverState(new State("Effect360", List.of(new Parameter("effect", "String", "Moonlight"))));
        assertEquals(BixbyApi.ResponseResults.FAILURE, bixby.getLastResponse());
        EditorDriver.idle(500);
        assertTrue("the chosen effect stays", sepia.isSelected());

        // A valid name after a failure must still succeed, so one bad request leaves later ones
        // working.
        bixby.deliverState(new State("Effect360", List.of(new Parameter("effect", "String", "Impressionist"))));
        assertEquals(BixbyApi.ResponseResults.SUCCESS, bixby.getLastResponse());
        View impressionist = thumbnail(strip, "Impressionist");
        EditorDriver.waitUntil("Impressionist chosen", impressionist::isSelected);
    }

    @Test
    public void aToneLevelSetByVoiceShowsAndDoneGivesPreviewAndOriginalTheSameChange() throws Exception {
        PE360 activity = openEditor().get();
        ImageData data = PE360.getAppManager().getImageData();
        // The preview is decoded first and the full-size original later, so the test waits for the
        // original before copying the preview pixels.
        EditorDriver.waitUntil("the full-size original", () -> data.getOriginalBuffer() != null);
        // The clone keeps the pixels as loaded, so the comparison below still has them if the edit
        // writes into the same array.
        int[] loaded = data.getPreviewBuffer().clone();
        SphericalView sphere = EditorDriver.sphere(activity);
        // The centre pixel of the sphere's bitmap is the baseline for noticing the brightness
        // change.
        int shown = EditorDriver.centre(sphere.requestBitmap());
        BixbyApi bixby = BixbyApi.getInstance();

        // Tone360 opens the tone panel, and the idle gives it time before Tone360Apply sets
        // Brightness to level 40.
        bixby.deliverState(new State("Tone360", null));
        EditorDriver.idle(400);
        bixby.deliverState(new State("Tone360Apply", List.of(new Parameter("tone", "String", "Brightness"),
                new Parameter("level", "int", "40"))));
        assertEquals(BixbyApi.ResponseResults.SUCCESS, bixby.getLastResponse());
        EditorDriver.waitUntil("the brighter sphere", () -> EditorDriver.centre(sphere.requestBitmap()) != shown);

        click(activity, R.id.action_bar_done);
        // The step counts as done once the original-image queue has stopped running and undo has
        // become enabled.
        EditorDriver.waitUntil("the tone step", () -> !PE360.getAppManager().getThreadManager().isOriginalRunning()
                && activity.findViewById(R.id.action_bar_undo_bg).isEnabled());
        int gain = 0;
        // Every 4001st pixel is sampled; for an 800x400 preview that is i = 0, 4001, ..., 316079,
        // 80 samples in all.
        for (int i = 0; i < loaded.length; i += 4001) {
            // >> 8 & 0xff takes the green byte of an ARGB pixel, and indexing both buffers with i
            // expects the original to have the preview's size and the same change.
            gain += (data.getPreviewBuffer()[i] >> 8 & 0xff) - (loaded[i] >> 8 & 0xff);
            EditorDriver.assertClose(data.getPreviewBuffer()[i], data.getOriginalBuffer()[i]);
        }
        // For 80 samples the bound is 20 * 320000 / 4001 = 1599 in integer division, an average
        // green gain of about 20 per sample.
        assertTrue("the preview is brighter", gain > 20 * loaded.length / 4001);
    }

    /**
     * Puts an 800x400 pano.jpg into the grid folder, starts the grid and opens its first image in
     * the editor.
     */
    private static ActivityController<PE360> openEditor() throws Exception {
        EditorDriver.putImage("pano.jpg", EditorDriver.panorama(800, 400));
        return EditorDriver.openFirst(EditorDriver.startGrid());
    }

    private static void click(PE360 activity, int id) {
        // Ids not found in the activity's content are looked up in the action bar's custom view;
        // the 300 ms idle lets the click's work run.
        View view = activity.findViewById(id);
        (view != null ? view : activity.getActionBar().getCustomView().findViewById(id)).performClick();
        EditorDriver.idle(300);
    }

    /**
     * Returns the first strip child whose R.id.text label equals name exactly.
     */
    private static View thumbnail(ViewGroup strip, String name) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name)) {
                return strip.getChildAt(i);
            }
        }
        // A missing name fails the test with that name instead of returning null.
        throw new AssertionError("no thumbnail " + name);
    }
}
