package androidx.customview.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

// Stand-in for the outside library's androidx.customview.widget.ViewDragHelper: drags a child of
// its parent with one pointer, tells its Callback of edge touches, drags and releases, and
// settles a view with a scroller stepped on animation frames.
public class ViewDragHelper {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    private final ViewGroup parent;
    private final Callback callback;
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

    public ViewDragHelper(ViewGroup parent, Callback callback, int trackingEdges) {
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
    public View getCapturedView() {
        return captured;
    }

    /** The width of the edge that counts as an edge touch. */
    public int getEdgeSize() {
        return edgeSize;
    }

    public int getViewDragState() {
        return state;
    }

    /** Captures the child for dragging by the pointer. */
    public void captureChildView(View child, int activePointerId) {
        captured = child;
        callback.onViewCaptured(child, activePointerId);
        setDragState(STATE_DRAGGING);
    }

    /** Settles the captured view at the position; false if it is there already. */
    public boolean settleCapturedViewAt(int finalLeft, int finalTop) {
        return settle(finalLeft, finalTop);
    }

    /** Slides the child to the position; false if it is there already. */
    public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop) {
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
                callback.onEdgeTouched(edgesTouched, pointerId);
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
                        && callback.onEdgeLock(edgesTouched)) {
                    edgesTouched = 0;
                } else if (edgesTouched != 0 && adx > touchSlop) {
                    callback.onEdgeDragStarted(edgesTouched, pointerId);
                    edgesTouched = 0;
                }
                if (state != STATE_DRAGGING && adx > touchSlop) {
                    final View child = findTopChildUnder((int) x, (int) y);
                    if (child != null && callback.getViewHorizontalDragRange(child) > 0) {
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
                callback.onViewReleased(captured, xvel, yvel);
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
        if (callback.tryCaptureView(child, pointerId)) {
            captureChildView(child, pointerId);
        }
    }

    private void dragTo(int dx, int dy) {
        final int oldLeft = captured.getLeft();
        final int oldTop = captured.getTop();
        final int left = dx != 0 ? callback.clampViewPositionHorizontal(captured, oldLeft + dx, dx)
                : oldLeft;
        final int top = dy != 0 ? callback.clampViewPositionVertical(captured, oldTop + dy, dy)
                : oldTop;
        captured.offsetLeftAndRight(left - oldLeft);
        captured.offsetTopAndBottom(top - oldTop);
        if (dx != 0 || dy != 0) {
            callback.onViewPositionChanged(captured, left, top, left - oldLeft, top - oldTop);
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
            callback.onViewPositionChanged(captured, x, y, dx, dy);
        }
        if (scroller.isFinished()) {
            setDragState(STATE_IDLE);
        }
        return state == STATE_SETTLING;
    }

    private void setDragState(int newState) {
        if (state != newState) {
            state = newState;
            callback.onViewDragStateChanged(newState);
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

    // Stand-in for the outside library's ViewDragHelper.Callback: what a drag helper reports to
    // its owner and asks of it.
    public abstract static class Callback {

        /** The drag state changed to STATE_IDLE, STATE_DRAGGING or STATE_SETTLING. */
        public abstract void onViewDragStateChanged(int state);

        /** The captured view moved to left, top, by dx, dy. */
        public abstract void onViewPositionChanged(View changedView, int left, int top, int dx,
                int dy);

        /** Whether the pointer may capture the child for a drag. */
        public abstract boolean tryCaptureView(View child, int pointerId);

        /** A touch went down on the tracked edges (EDGE_LEFT, EDGE_RIGHT). */
        public abstract void onEdgeTouched(int edgeFlags, int pointerId);

        /** The top the dragged child may take. */
        public abstract int clampViewPositionVertical(View child, int top, int dy);

        /** The child was captured. */
        public abstract void onViewCaptured(View capturedChild, int activePointerId);

        /** The pointer let go of the child, with its velocity in pixels per second. */
        public abstract void onViewReleased(View releasedChild, float xvel, float yvel);

        /** A drag started from the tracked edges while nothing was captured. */
        public abstract void onEdgeDragStarted(int edgeFlags, int pointerId);

        /** How far the child can move horizontally; 0 keeps it from being dragged. */
        public abstract int getViewHorizontalDragRange(View child);

        /** The left the dragged child may take. */
        public abstract int clampViewPositionHorizontal(View child, int left, int dx);

        /** Whether a mostly vertical move from the edges ends edge drags for this touch. */
        public abstract boolean onEdgeLock(int edgeFlags);
    }
}
