/*
 * Drives the editor's Effects screen and the effect manager it starts for a result under
 * Robolectric, mostly through touch events dispatched to the decor view. The first two tests open
 * an image with EditorDriver, read the thumbnail labels, click the manage button, build the
 * manager from the recorded intent, tap and drag grid buttons, press Done or Cancel, and hand the
 * result back with receiveResult. The other two seed the effects_pref preference directly and
 * start the manager on its own. The touch helpers idle the main looper after their events, so
 * posted click and long-press work runs before the assertions.
 */
package com.sec.android.mimage.gear360editor.ui.effectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.EditorDriver;
import com.sec.android.mimage.gear360editor.PE360;
import com.sec.android.mimage.gear360editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The effect manager screen (J9): re-ordering effects and switching them off. */
@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {
    /**
     * The intent action the manage button must use. It is checked against the recorded intent and
     * resolved to EffectManagerActivity by the package manager.
     */
    private static final String ACTION = "com.sec.android.mimage.gear360editor.ui.effectmanager.EffectManagerActivity";

    @Test
    public void doneStoresTheNewOrderAndTheEffectsScreenHidesTheSwitchedOffEffect() throws Exception {
        ActivityController<PE360> editor = openEffects();
        List<String> before = effectNames(editor.get());
        // Only the first five labels are pinned down. The full list is kept as the baseline that
        // the expected order is derived from.
        assertEquals(List.of("No effect", "Vintage", "Nostalgia", "Greyscale", "Tint"), before.subList(0, 5));

        // The click does not launch the manager. The shadow only records the intent and request
        // code, which the test then inspects and starts by hand.
        ShadowActivity.IntentForResult started = clickManage(editor.get());
        assertEquals(ACTION, started.intent.getAction());
        assertEquals(3, started.requestCode);
        assertEquals(EffectManagerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(started.intent, 0).activityInfo.name);

        // A copy of the recorded intent is used, so the manager's own intent is a separate object
        // from started.intent, which receiveResult reuses below.
        EffectManagerActivity manager = Robolectric.buildActivity(EffectManagerActivity.class, new Intent(started.intent)).setup().get();
        ViewGroup grid = manager.findViewById(R.id.button_control_layout);
        View done = manager.getActionBar().getCustomView().findViewById(R.id.done);
        // Done starts disabled and must turn on only once the grid differs from what was loaded.
        assertFalse(done.isEnabled());
        // Going by the expected list below, grid child 3 holds Tint and child 0 holds Vintage.
        // Grid positions run one behind the Effects screen, whose first label is No effect.
        tap(manager, grid.getChildAt(3));
        drag(manager, grid.getChildAt(0), grid.getChildAt(2));
        assertTrue(done.isEnabled());
        done.performClick();

        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
        shadowOf(editor.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Worked example: from No effect, Vintage, Nostalgia, Greyscale, Tint, …, the switched-off
        // Tint disappears and Vintage, dropped on grid child 2, lands at screen index 3. That
        // gives No effect, Nostalgia, Greyscale, Vintage, ….
        List<String> expected = new ArrayList<>(before);
        expected.remove("Tint");
        expected.remove("Vintage");
        expected.add(3, "Vintage");
        // Polls rather than asserting at once, because the refreshed thumbnails need not be in
        // place when receiveResult returns.
        EditorDriver.waitUntil("the effects in their new order", () -> effectNames(editor.get()).equals(expected));
    }

    @Test
    public void cancelChangesNothing() throws Exception {
        ActivityController<PE360> editor = openEffects();
        List<String> before = effectNames(editor.get());
        // Comparing the raw stored string shows directly whether Cancel wrote anything. The null
        // default makes an absent preference compare equal too.
        String stored = editor.get().getSharedPreferences("effects_pref", 0).getString("effects_info", null);

        ShadowActivity.IntentForResult started = clickManage(editor.get());
        EffectManagerActivity manager = Robolectric.buildActivity(EffectManagerActivity.class, new Intent(started.intent)).setup().get();
        ViewGroup grid = manager.findViewById(R.id.button_control_layout);
        // The same kinds of edit as the Done test, a switch and a move, so a Cancel that still
        // saved would show up.
        tap(manager, grid.getChildAt(1));
        drag(manager, grid.getChildAt(0), grid.getChildAt(2));
        manager.getActionBar().getCustomView().findViewById(R.id.cancel).performClick();

        assertTrue(manager.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(manager).getResultCode());
        shadowOf(editor.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Gives the editor time to act on the cancelled result before checking that neither the
        // preference nor the thumbnails changed.
        EditorDriver.idle(500);
        assertEquals(stored, editor.get().getSharedPreferences("effects_pref", 0).getString("effects_info", null));
        assertEquals(before, effectNames(editor.get()));
    }

    @Test
    public void aPressThatSlidesOffTheButtonBeforeLiftingSwitchesNothing() {
        // Three entries, each marked true, which the grid shows as checked buttons. commit writes
        // synchronously, so the activity built next reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("effects_pref", 0).edit()
                .putString("effects_info", "[[4119,true],[4138,true],[4137,true]]").commit();
        // Built without an intent: this test and the next depend only on the stored list, not on
        // the editor.
        EffectManagerActivity manager = Robolectric.buildActivity(EffectManagerActivity.class).setup().get();
        MyButton button = (MyButton) ((ViewGroup) manager.findViewById(R.id.button_control_layout)).getChildAt(1);
        float[] at = centre(button);
        long down = SystemClock.uptimeMillis();
        touch(manager, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Moves by one button height. Since the press starts at the centre, the finger ends half a
        // button below the bottom edge.
        touch(manager, down, MotionEvent.ACTION_MOVE, at[0], at[1] + button.getHeight());
        touch(manager, down, MotionEvent.ACTION_UP, at[0], at[1] + button.getHeight());
        shadowOf(Looper.getMainLooper()).idle();

        // A release outside the button must not toggle it or count as a change, so Done stays
        // disabled.
        assertTrue(button.isChecked());
        assertFalse(manager.getActionBar().getCustomView().findViewById(R.id.done).isEnabled());
        // A normal tap afterwards still toggles, showing the abandoned press left the button able
        // to take a new one.
        tap(manager, button);
        assertFalse(button.isChecked());
    }

    @Test
    public void aListOfOneEffectIsLaidOutAndSwitches() {
        RuntimeEnvironment.getApplication().getSharedPreferences("effects_pref", 0).edit()
                .putString("effects_info", "[[4119,true]]").commit();
        EffectManagerActivity manager = Robolectric.buildActivity(EffectManagerActivity.class).setup().get();
        ViewGroup grid = manager.findViewById(R.id.button_control_layout);
        // A single entry gives one grid child, and the tap checks that the one-item layout still
        // receives touches.
        assertEquals(1, grid.getChildCount());
        tap(manager, grid.getChildAt(0));
        assertFalse(((MyButton) grid.getChildAt(0)).isChecked());
    }

    /** Opens an image and its Effects screen, and waits until every effect thumbnail is shown. */
    private static ActivityController<PE360> openEffects() throws Exception {
        // The image is put in place before startGrid, so the grid has it to open.
        EditorDriver.putImage("pano.jpg", EditorDriver.panorama(800, 400));
        ActivityController<PE360> editor = EditorDriver.openFirst(EditorDriver.startGrid());
        PE360 activity = editor.get();
        activity.findViewById(R.id.effects).performClick();
        // Waits for both the manage button and more than one thumbnail, so callers can read the
        // label list straight away.
        EditorDriver.waitUntil("the effect thumbnails", () -> activity.findViewById(R.id.effects_manager).getVisibility() == View.VISIBLE
                && effectNames(activity).size() > 1);
        return editor;
    }

    private static ShadowActivity.IntentForResult clickManage(PE360 activity) {
        activity.findViewById(R.id.effects_manager).performClick();
        // Returns the intent the click started for a result, or null if it started none. Each call
        // consumes one recorded start.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The labels of the Effects screen's thumbnails, in order. */
    private static List<String> effectNames(Activity activity) {
        ViewGroup parent = activity.findViewById(R.id.thumbs_parent);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Each thumbnail carries its label in a child TextView with id text. The order follows
            // the children of thumbs_parent.
            names.add(((TextView) parent.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    /** Presses and releases a button of the grid, as a finger would. */
    private static void tap(Activity activity, View button) {
        float[] at = centre(button);
        // DOWN and UP share one down time, so the view treats them as a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, down, MotionEvent.ACTION_UP, at[0], at[1]);
        // Idling runs the click the view posts on release, so the button's state has changed when
        // tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses one button of the grid and drags it onto another. */
    private static void drag(Activity activity, View button, View target) {
        float[] from = centre(button);
        float[] to = centre(target);
        // Aims a quarter of the dragged button's width right of the target's centre. With a
        // 200-pixel button, the finger ends 50 pixels past the centre.
        to[0] += button.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Holding for a full second outlasts the platform's default long-press timeout, so the
        // grid starts dragging before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps from start to end: step 5 puts the finger halfway and step 10
            // exactly on the end point. The 200 ms of idling after each step lets posted drag work
            // run.
            touch(activity, down, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        touch(activity, down, MotionEvent.ACTION_UP, to[0], to[1]);
        // Idling after release lets the drop and any following layout settle before the test reads
        // the grid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        // Window coordinates are what dispatching to the decor view expects, so the computed
        // centre hits the view itself.
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y) {
        // The event time is taken fresh, while downTime is the gesture's start. A metaState of 0
        // means no modifier keys.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // Recycling returns the event to the pool, so it is done only after dispatch has finished
        // with it.
        event.recycle();
    }
}
