/*
 * Runs the editor end to end on an image whose embedded metadata carries two links, and checks
 * where a tap on the sphere leads. A tap on the 360 hotspot decodes the linked image and shows it,
 * and back then returns to the root image without finishing the activity. A tap away from both
 * hotspots toggles the bottom menu, and a tap on the phone hotspot starts a dial intent. Before
 * each test the setup writes the child JPEG, embeds it under a key in the parent, adds both link
 * entries, opens the grid and waits until the link manager has parsed the links.
 */
package com.sec.android.mimage.gear360editor.link;

import static com.sec.android.mimage.gear360editor.EditorDriver.assertClose;
import static com.sec.android.mimage.gear360editor.EditorDriver.centre;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sec.android.mimage.gear360editor.EditorDriver;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;
import com.sec.android.mimage.gear360editor.link.LinkUtil.LinkItem;
import com.sec.android.mimage.gear360editor.ui.BottomUIManager;
import com.sec.android.mimage.gear360editor.ui.SphericalView;
import com.samsung.android.media.SemExtendedFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 360 links: an image that holds a linked 360 image straight ahead (geometry 0, 270) and a phone
 * link behind (0, 90), opened in the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTest {
    /**
     * The fill colour of the linked image, looked for at the view centre to tell the linked image
     * apart from the panorama.
     */
    private static final int GREEN = 0xff20c040;

    private Activity mActivity;
    private SphericalView mSphere;
    private LinkManager mLinks;

    @Before
    public void openImageWithLinks() throws Exception {
        Bitmap child = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        child.eraseColor(GREEN);
        File childFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "child.jpg");
        try (FileOutputStream out = new FileOutputStream(childFile)) {
            // JPEG at quality 95 keeps the fill near enough to GREEN for assertClose to match
            // later.
            child.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        String parent = EditorDriver.putImage("links.jpg", EditorDriver.panorama(800, 400));
        // The key given here must equal the first extra of the 360 link below, since the link
        // finds its embedded image through that extra.
        SemExtendedFormat.addData(new File(parent), "img0", childFile, 1, 1);
        LinkUtil.addJsonMeta(parent, new LinkItem(LinkUtil.TYPE_360, new String[] {"img0", "0", "270", "2"},
                new float[] {0, 270}));
        LinkUtil.addJsonMeta(parent, new LinkItem(LinkUtil.TYPE_PHONE, new String[] {"5550100"}, new float[] {0, 90}));

        mActivity = EditorDriver.openFirst(EditorDriver.startGrid()).get();
        mSphere = EditorDriver.sphere(mActivity);
        mLinks = PE360.getAppManager().getLinkManager();
        // The links are parsed away from this call, so the test polls until the root's list exists
        // before it taps anything.
        EditorDriver.waitUntil("the links", () -> mLinks.getRootLink().getLinks() != null);
        EditorDriver.idle(500);
    }

    @Test
    public void tapOnTheHotspotOpensTheLinkedImageAndBackReturns() {
        Bitmap root = mSphere.requestBitmap();
        LinkItem link = mLinks.getRootLink().getLinks().get(0);
        // The view opens facing the 360 link, so the centre of the view falls on its hotspot.
        tap(mSphere.getWidth() / 2f, mSphere.getHeight() / 2f);
        EditorDriver.waitUntil("the linked image", () -> link.decodedBmp != null);
        // Taking the manager's lock blocks until any thread that still holds it lets go.
        synchronized (mLinks) {
            // The decode has finished.
        }
        // The idle covers the switch to the linked image before the state and the frame are
        // checked.
        EditorDriver.idle(1400);
        assertFalse(mLinks.isRoot());
        assertClose(GREEN, centre(mSphere.requestBitmap()));

        mActivity.onBackPressed();
        EditorDriver.idle(1400);
        assertTrue(mLinks.isRoot());
        assertFalse(mActivity.isFinishing());
        // Back must restore the earlier frame exactly, compared pixel by pixel.
        assertTrue(mSphere.requestBitmap().sameAs(root));
    }

    @Test
    public void tapBesideTheHotspotsFollowsNoneAndAPhoneLinkDials() {
        BottomUIManager menu = PE360.getAppManager().getBottomManager();
        boolean menuShown = menu.isMenuShown();
        // Three quarters of the way down the view lies off both hotspots, so the tap reaches the
        // menu toggle instead.
        tap(mSphere.getWidth() / 2f, mSphere.getHeight() * 3 / 4f);
        EditorDriver.idle(1400);
        assertTrue(mLinks.isRoot());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertNotEquals("the menu toggles instead", menuShown, menu.isMenuShown());

        // This rotation turns the view to face the phone link, which sits behind the starting
        // direction.
        mSphere.updateRotation(new float[] {0, 90, 0, 90});
        tap(mSphere.getWidth() / 2f, mSphere.getHeight() / 2f);
        Intent dial = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getData().toString());
        // Following a phone link starts the dialer and leaves the editor on the root image.
        assertTrue(mLinks.isRoot());
    }

    /**
     * Sends a down and an up at one point 50 ms apart, which is a tap, not a press and hold, and
     * then idles so the view can react.
     */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        mSphere.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        mSphere.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        EditorDriver.idle(100);
    }
}
