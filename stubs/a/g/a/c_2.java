package a.g.a;

import android.view.View;

// Stand-in for the outside library's androidx.customview.widget.ViewDragHelper.Callback: what a
// drag helper (d) reports to its owner and asks of it.
public abstract class c_2 {

    /** The drag state changed to d.STATE_IDLE, STATE_DRAGGING or STATE_SETTLING. */
    public abstract void c(int state);

    /** The captured view moved to left, top, by dx, dy. */
    public abstract void a(View changedView, int left, int top, int dx, int dy);

    /** Whether the pointer may capture the child for a drag. */
    public abstract boolean b(View child, int pointerId);

    /** A touch went down on the tracked edges (d.EDGE_LEFT, EDGE_RIGHT). */
    public abstract void b(int edgeFlags, int pointerId);

    /** The top the dragged child may take. */
    public abstract int b(View child, int top, int dy);

    /** The child was captured. */
    public abstract void a(View capturedChild, int activePointerId);

    /** The pointer let go of the child, with its velocity in pixels per second. */
    public abstract void a(View releasedChild, float xvel, float yvel);

    /** A drag started from the tracked edges while nothing was captured. */
    public abstract void a(int edgeFlags, int pointerId);

    /** How far the child can move horizontally; 0 keeps it from being dragged. */
    public abstract int a(View child);

    /** The left the dragged child may take. */
    public abstract int a(View child, int left, int dx);

    /** Whether a mostly vertical move from the edges ends edge drags for this touch. */
    public abstract boolean b(int edgeFlags);
}
