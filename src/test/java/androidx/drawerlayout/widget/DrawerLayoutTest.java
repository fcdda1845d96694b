/*
 * Drives a DrawerLayout's dragging without the layout's own touch handling: synthetic MotionEvents
 * go straight to two ViewDragHelpers, one per drawer, and time is stepped by hand. press, release
 * and touch share the time and lastX fields. A time of 0 means no finger is down, so the next
 * touch is ACTION_DOWN, and each event adds 10 ms. settle advances the main looper in 10 ms steps
 * and runs each helper's settling and the layout's computeScroll, which every position assertion
 * relies on.
 */
package androidx.drawerlayout.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutTest {

    private DrawerLayout layout;
    private View content, left, right;
    /**
     * Index 0 serves the left drawer and index 1 the right one. Every touch goes to both helpers.
     */
    private final ViewDragCallback[] callbacks = new ViewDragCallback[2];
    private final ViewDragHelper[] helpers = new ViewDragHelper[2];
    /**
     * Event time in ms within the current gesture, 0 between gestures.
     */
    private long time;
    private float lastX;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new DrawerLayout(activity);
        ViewCompat.setAccessibilityDelegate(layout, new AccessibilityDelegate(layout));
        content = new View(activity);
        left = new View(activity);
        right = new View(activity);
        layout.addView(content);
        // Width 200 px and height -1 (MATCH_PARENT). Each drawer starts closed: the left one at
        // -200, the right one at the layout's width.
        layout.addView(left, new DrawerLayout.LayoutParams(200, -1, Gravity.START));
        layout.addView(right, new DrawerLayout.LayoutParams(200, -1, Gravity.END));
        for (View child : new View[] {content, left, right}) {
            ViewCompat.setAccessibilityDelegate(child, new ChildAccessibilityDelegate());
        }
        activity.setContentView(layout);
        for (int i = 0; i < 2; i++) {
            callbacks[i] = new ViewDragCallback(layout, i == 0 ? Gravity.LEFT : Gravity.RIGHT);
            helpers[i] = ViewDragHelper.create(layout, 1.0f, callbacks[i]);
            callbacks[i].setDragger(helpers[i]);
            helpers[i].setEdgeTrackingEnabled(i + 1); // EDGE_LEFT, EDGE_RIGHT
        }
        // Runs the pending layout pass so widths and drawer offsets are set before any test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragSettlesOpenOrClosedByHalfOrFling() {
        final int w = layout.getWidth();
        // Past half and let go slowly: opens
        press(5, 30, 150);
        assertEquals(-80, left.getLeft());
        assertEquals(View.VISIBLE, left.getVisibility());
        // The 500 ms rest makes the release velocity near zero, so the drawer settles by its
        // position alone.
        release(500);
        assertTrue(left.getLeft() == 0 && layout.isDrawerOpen(left));
        // Short of half: closes; only sideways
        press(150, 130, 10);
        assertEquals(-140, left.getLeft());
        // touch drifts y by x/8, so this checks that the vertical drift is ignored.
        assertEquals(0, left.getTop());
        release(500);
        assertEquals(-200, left.getLeft());
        assertFalse(left.getVisibility() == View.VISIBLE || layout.isDrawerOpen(left));
        // Short of half but flung: opens
        press(5, 30, 60);
        // A short pause keeps the last movement's speed in the release, which counts as a fling.
        release(10);
        assertEquals(0, left.getLeft());
        // Kept within the drawer's width; flung back: closes from past half
        press(150, 120, 1000);
        assertEquals(0, left.getLeft());
        // time is still set, so this continues the same gesture as a further move.
        press(-1000);
        assertEquals(-200, left.getLeft());
        press(-850, -880);
        release(10);
        assertEquals(-200, left.getLeft());
        // A locked drawer is not captured
        layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        press(5, 30, 150);
        release(500);
        assertEquals(-200, left.getLeft());
        // The right drawer mirrors it
        press(w - 5, w - 30, w - 150);
        assertEquals(w - 120, right.getLeft());
        release(500);
        assertEquals(w - 200, right.getLeft());
        press(w - 150, w + 300, w - 400, w - 270); // held at w, then at w - 200
        release(500);
        assertEquals(w, right.getLeft());
        // Nor is a locked open one dragged closed
        layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.RIGHT);
        // Lets the opening that LOCKED_OPEN starts finish before the drag.
        settle(1000);
        press(w - 150, w - 130, w - 10);
        release(500);
        assertEquals(w - 200, right.getLeft());
    }

    @Test
    public void edgeTouchPeeksAndCaptureClosesTheOtherDrawer() {
        layout.openDrawer(right, false);
        // Dragging captures the left drawer, and that capture closes the open right one.
        press(5, 30);
        callbacks[0].removeCallbacks(); // as the library does past the touch slop: no peek
        settle(1000);
        assertEquals(layout.getWidth(), right.getLeft());
        assertEquals(-200, left.getLeft());
        release(500);
        // An edge touch peeks after 160 ms
        press(5);
        // 150 ms is short of the peek delay, so the drawer has not moved yet.
        settle(150);
        assertEquals(-200, left.getLeft());
        settle(1000);
        // The peek shows 20 px of the 200 px drawer.
        assertEquals(-180, left.getLeft());
    }

    @Test
    public void accessibilityShowsTheOpenDrawerWithItsTitle() {
        // No focus actions, whether the layout has the focus or not
        for (View focused : new View[] {layout, content}) {
            focused.setFocusable(true);
            focused.requestFocus();
            var info = layout.createAccessibilityNodeInfo();
            assertEquals(DrawerLayout.class.getName(), info.getClassName());
            assertFalse(info.getActionList().contains(AccessibilityAction.ACTION_FOCUS)
                    || info.getActionList().contains(AccessibilityAction.ACTION_CLEAR_FOCUS));
            assertFalse(info.isFocusable() || info.isFocused());
        }
        // A hidden (closed) drawer gets no parent; the content does
        assertFalse(hasParent(left));
        assertTrue(hasParent(content));

        layout.setDrawerTitle(Gravity.LEFT, "Menu");
        // The event text carries the open drawer's title, and is empty while no drawer is open.
        assertEquals("[]", windowStateText());
        layout.openDrawer(left, false);
        assertEquals("[Menu]", windowStateText());
        assertFalse(hasParent(content));
        assertTrue(hasParent(left));
    }

    /** Whether the view's node has the layout for its parent. */
    private boolean hasParent(View view) {
        // The cast keeps the low 32 bits of the node id, which is the part compared with the
        // layout's accessibility view id.
        long parent = view.createAccessibilityNodeInfo().getParentNodeId();
        return (int) parent == layout.getAccessibilityViewId();
    }

    private String windowStateText() {
        var event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        layout.onInitializeAccessibilityEvent(event);
        assertEquals(DrawerLayout.class.getName(), event.getClassName());
        assertTrue(layout.dispatchPopulateAccessibilityEvent(event));
        return event.getText().toString();
    }

    /** Touches down (unless the finger is down) and moves through the xs. */
    private void press(float... xs) {
        // time is 0 only before a gesture's first event, so only the first x of a fresh gesture
        // becomes a down.
        for (float x : xs) touch(time == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x);
    }

    /** Rests the finger for the pause in ms, lifts it and lets the drawers settle. */
    private void release(long pause) {
        time += pause;
        // This stationary move after the pause lets the velocity fall before the lift. A short
        // pause instead keeps the last speed.
        touch(MotionEvent.ACTION_MOVE, lastX);
        touch(MotionEvent.ACTION_UP, lastX);
        time = 0;
        settle(1000);
    }

    private void touch(int action, float x) {
        // Time advances 10 ms per event, and y = 100 + x/8 gives every move a vertical drift.
        MotionEvent event = MotionEvent.obtain(0, time += 10, action, x, 100 + x / 8, 0);
        for (ViewDragHelper helper : helpers) helper.processTouchEvent(event);
        event.recycle();
        lastX = x;
    }

    /** Lets ms pass, settling the helpers' drawers and (computeScroll) the layout's. */
    private void settle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (ViewDragHelper helper : helpers) helper.continueSettling(false);
            layout.computeScroll();
        }
    }
}
