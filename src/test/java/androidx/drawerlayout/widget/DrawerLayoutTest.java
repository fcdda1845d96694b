package androidx.drawerlayout.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutTest {

    private DrawerLayout layout;
    private View content;
    private View left;
    private View right;
    private long time;
    private float lastX;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new DrawerLayout(activity);
        content = new View(activity);
        left = new View(activity);
        right = new View(activity);
        layout.addView(content);
        layout.addView(left, new DrawerLayout.LayoutParams(200, -1, Gravity.START));
        layout.addView(right, new DrawerLayout.LayoutParams(200, -1, Gravity.END));
        activity.setContentView(layout);
        idle(0);
    }

    @Test
    public void dragSettlesOpenOrClosedByHalfOrFling() {
        final int w = layout.getWidth();
        // Past half and let go slowly: opens
        press(5, 30, 150);
        assertEquals(-80, left.getLeft());
        release(500);
        assertEquals(0, left.getLeft());
        assertSame(left, layout.findVisibleDrawer());
        // Short of half: closes
        press(150, 130, 10);
        assertEquals(-120, left.getLeft());
        release(500);
        assertEquals(-200, left.getLeft());
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertNull(layout.findVisibleDrawer());
        // Short of half but flung: opens
        press(5, 30, 60);
        release(10);
        assertEquals(0, left.getLeft());
        // Kept within the drawer's width; flung back: closes from past half
        press(150, 120, 1000);
        assertEquals(0, left.getLeft());
        press(-1000);
        assertEquals(-200, left.getLeft());
        press(-850, -880);
        assertEquals(-80, left.getLeft());
        release(10);
        assertEquals(-200, left.getLeft());
        // A locked drawer is not captured
        layout.setDrawerLockMode(1, Gravity.LEFT);
        press(5, 30, 150);
        release(500);
        assertEquals(-200, left.getLeft());
        // The right drawer mirrors it
        press(w - 5, w - 30, w - 150);
        assertEquals(w - 120, right.getLeft());
        release(500);
        assertEquals(w - 200, right.getLeft());
        assertSame(right, layout.findVisibleDrawer());
        // Nor is a locked open one dragged closed
        layout.setDrawerLockMode(1, Gravity.RIGHT);
        press(w - 150, w - 130, w - 10);
        release(500);
        assertEquals(w - 200, right.getLeft());
    }

    @Test
    public void edgeTouchPeeksAndCaptureClosesTheOtherDrawer() {
        layout.openDrawer(right);
        idle(1000);
        assertEquals(layout.getWidth() - 200, right.getLeft());
        press(5, 30);
        idle(1000);
        assertEquals(layout.getWidth(), right.getLeft());
        // The drag dropped the pending peek
        assertEquals(-200, left.getLeft());
        release(500);

        press(5);
        idle(150);
        assertEquals(-200, left.getLeft());
        idle(1000);
        assertEquals(-180, left.getLeft());
        // Lifting the finger closes a peeking drawer
        release(0);
        assertEquals(-200, left.getLeft());
    }

    @Test
    public void accessibilityShowsTheOpenDrawerWithItsTitle() {
        layout.setFocusable(true);
        content.setFocusable(true);
        // No focus actions, whether the layout has the focus or not
        for (View focused : new View[] {layout, content}) {
            focused.requestFocus();
            AccessibilityNodeInfo info = layout.createAccessibilityNodeInfo();
            assertEquals(DrawerLayout.class.getName(), info.getClassName());
            List<AccessibilityAction> actions = info.getActionList();
            assertFalse(actions.contains(AccessibilityAction.ACTION_FOCUS)
                    || actions.contains(AccessibilityAction.ACTION_CLEAR_FOCUS));
            assertFalse(info.isFocusable());
        }
        // A hidden (closed) drawer gets no parent; the content does
        assertNotEquals(layout.getAccessibilityViewId(), parentOf(left));
        assertEquals(layout.getAccessibilityViewId(), parentOf(content));

        layout.setDrawerTitle(Gravity.LEFT, "Menu");
        assertEquals("[]", windowStateText());
        layout.openDrawer(left);
        idle(1000);
        assertEquals("[Menu]", windowStateText());
        assertNotEquals(layout.getAccessibilityViewId(), parentOf(content));
        assertEquals(layout.getAccessibilityViewId(), parentOf(left));
    }

    /** The accessibility id of the view's parent node. */
    private static int parentOf(View view) {
        return (int) view.createAccessibilityNodeInfo().getParentNodeId();
    }

    private String windowStateText() {
        AccessibilityEvent event =
                new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        layout.dispatchPopulateAccessibilityEvent(event);
        return event.getText().toString();
    }

    /** Touches down at the first x (unless a touch is going on) and moves through the others. */
    private void press(float... xs) {
        int i = 0;
        if (time == 0) {
            time = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, xs[i++]);
        }
        while (i < xs.length) {
            time += 10;
            touch(MotionEvent.ACTION_MOVE, xs[i++]);
        }
    }

    /** Rests the finger for the pause in ms and lifts it, then lets the drawers settle. */
    private void release(long pause) {
        time += pause;
        touch(MotionEvent.ACTION_MOVE, lastX);
        time += 10;
        touch(MotionEvent.ACTION_UP, lastX);
        time = 0;
        idle(1000);
    }

    private void touch(int action, float x) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 100, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
        lastX = x;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
