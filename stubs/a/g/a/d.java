package a.g.a;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

// Stand-in for the outside library's androidx.customview.widget.ViewDragHelper: drags a child of
// its parent with one pointer, tells its callback (c_2) of edge touches, drags and releases, and
// settles a view with a scroller stepped on animation frames.
public class d {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    private final ViewGroup parent;
    private final c_2 callback;
    private final int trackingEdges;
    private final int edgeSize;
    private final int touchSlop;
    private final float minVelocity;
    private final float maxVelocity;
    private final Scroller scroller;
    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            if (continueSettling()) {
                parent.postOnAnimation(this);
            }
        }
    };
    private VelocityTracker velocityTracker;
    private View captured;
    private int state = STATE_IDLE;
    private int edgesTouched;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public d(ViewGroup parent, c_2 callback, int trackingEdges) {
        this.parent = parent;
        this.callback = callback;
        this.trackingEdges = trackingEdges;
        final ViewConfiguration vc = ViewConfiguration.get(parent.getContext());
        edgeSize = (int) (20 * parent.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = vc.getScaledTouchSlop();
        minVelocity = vc.getScaledMinimumFlingVelocity();
        maxVelocity = vc.getScaledMaximumFlingVelocity();
        scroller = new Scroller(parent.getContext());
    }

    /** The captured view, or null. */
    public View c() {
        return captured;
    }

    /** The width of the edge that counts as an edge touch. */
    public int d() {
        return edgeSize;
    }

    public int getViewDragState() {
        return state;
    }

    /** Captures the child for dragging by the pointer. */
    public void a(View child, int activePointerId) {
        captured = child;
        callback.a(child, activePointerId);
        setDragState(STATE_DRAGGING);
    }

    /** Settles the captured view at the position; false if it is there already. */
    public boolean b(int finalLeft, int finalTop) {
        return settle(finalLeft, finalTop);
    }

    /** Slides the child to the position; false if it is there already. */
    public boolean b(View child, int finalLeft, int finalTop) {
        captured = child;
        return settle(finalLeft, finalTop);
    }

    /** Follows the touch the parent is handling; true once a drag has started. */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        onTouch(ev, false);
        return state == STATE_DRAGGING;
    }

    public void processTouchEvent(MotionEvent ev) {
        onTouch(ev, true);
    }

    private void onTouch(MotionEvent ev, boolean handling) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && velocityTracker != null) {
            velocityTracker.clear();
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        final float x = ev.getX();
        final float y = ev.getY();
        final int pointerId = ev.getPointerId(0);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            final View child = findTopChildUnder((int) x, (int) y);
            // A finger on a settling view catches it
            if (child != null && child == captured && state == STATE_SETTLING) {
                tryCapture(child, pointerId);
            }
            edgesTouched = ((x < edgeSize ? EDGE_LEFT : 0)
                    | (x > parent.getWidth() - edgeSize ? EDGE_RIGHT : 0)) & trackingEdges;
            if (edgesTouched != 0) {
                callback.b(edgesTouched, pointerId);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (state == STATE_DRAGGING) {
                if (handling) {
                    dragTo((int) (x - lastX), (int) (y - lastY));
                }
            } else {
                final float adx = Math.abs(x - downX);
                final float ady = Math.abs(y - downY);
                if (edgesTouched != 0 && ady > touchSlop && adx < ady / 2
                        && callback.b(edgesTouched)) {
                    edgesTouched = 0;
                } else if (edgesTouched != 0 && adx > touchSlop) {
                    callback.a(edgesTouched, pointerId);
                    edgesTouched = 0;
                }
                if (state != STATE_DRAGGING && adx > touchSlop) {
                    final View child = findTopChildUnder((int) x, (int) y);
                    if (child != null && callback.a(child) > 0) {
                        tryCapture(child, pointerId);
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (handling && state == STATE_DRAGGING) {
                float xvel = 0;
                float yvel = 0;
                if (action == MotionEvent.ACTION_UP) {
                    velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                    xvel = Math.abs(velocityTracker.getXVelocity()) < minVelocity ? 0
                            : velocityTracker.getXVelocity();
                    yvel = Math.abs(velocityTracker.getYVelocity()) < minVelocity ? 0
                            : velocityTracker.getYVelocity();
                }
                callback.a(captured, xvel, yvel);
                // The callback settled nothing
                if (state == STATE_DRAGGING) {
                    setDragState(STATE_IDLE);
                }
            }
            velocityTracker.recycle();
            velocityTracker = null;
        }
        lastX = x;
        lastY = y;
    }

    private void tryCapture(View child, int pointerId) {
        if (callback.b(child, pointerId)) {
            a(child, pointerId);
        }
    }

    private void dragTo(int dx, int dy) {
        final int oldLeft = captured.getLeft();
        final int oldTop = captured.getTop();
        final int left = dx != 0 ? callback.a(captured, oldLeft + dx, dx) : oldLeft;
        final int top = dy != 0 ? callback.b(captured, oldTop + dy, dy) : oldTop;
        captured.offsetLeftAndRight(left - oldLeft);
        captured.offsetTopAndBottom(top - oldTop);
        if (dx != 0 || dy != 0) {
            callback.a(captured, left, top, left - oldLeft, top - oldTop);
        }
    }

    private boolean settle(int finalLeft, int finalTop) {
        final int dx = finalLeft - captured.getLeft();
        final int dy = finalTop - captured.getTop();
        parent.removeCallbacks(settleStep);
        if (dx == 0 && dy == 0) {
            scroller.abortAnimation();
            setDragState(STATE_IDLE);
            captured = null;
            return false;
        }
        scroller.startScroll(captured.getLeft(), captured.getTop(), dx, dy);
        setDragState(STATE_SETTLING);
        parent.postOnAnimation(settleStep);
        return true;
    }

    private boolean continueSettling() {
        if (state != STATE_SETTLING) {
            return false;
        }
        scroller.computeScrollOffset();
        final int x = scroller.getCurrX();
        final int y = scroller.getCurrY();
        final int dx = x - captured.getLeft();
        final int dy = y - captured.getTop();
        captured.offsetLeftAndRight(dx);
        captured.offsetTopAndBottom(dy);
        if (dx != 0 || dy != 0) {
            callback.a(captured, x, y, dx, dy);
        }
        if (scroller.isFinished()) {
            setDragState(STATE_IDLE);
        }
        return state == STATE_SETTLING;
    }

    private void setDragState(int newState) {
        if (state != newState) {
            state = newState;
            callback.c(newState);
            if (newState == STATE_IDLE) {
                captured = null;
            }
        }
    }

    private View findTopChildUnder(int x, int y) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
                    && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}
