package androidx.drawerlayout.widget;

import a.g.a.d;

import android.view.Gravity;
import android.view.View;

/**
 * Drag callback for one edge; the gravity given at construction is kept in a.
 */
class ViewDragCallback extends a.g.a.c_2 {
    final DrawerLayout d;
    private final int a;
    private final Runnable c = new PeekRunnable(this);
    private d b;

    ViewDragCallback(DrawerLayout aDrawerLayout, int gravity) {
        d = aDrawerLayout;
        a = gravity;
    }

    public void a(d dragHelper) {
        this.b = dragHelper;
    }

    public void b() {
        d.removeCallbacks(c);
    }

    @Override
    public void c(int state) {
        d.a(a, state, b.c());
    }

    private void c() {
        // Any gravity other than Gravity.LEFT counts as the right edge, so the opposite side is
        // then LEFT.
        final int otherGravity = a == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT;
        final View toClose = d.a(otherGravity);
        if (toClose != null) d.a(toClose);
    }

    @Override
    public void a(View changedView, int left, int top, int dx, int dy) {
        final float childWidth = changedView.getWidth();

        // Fraction of the drawer that is on screen.
        final float offset = d.a(changedView, Gravity.LEFT) ? (childWidth + left) / childWidth
                : (d.getWidth() - left) / childWidth;
        d.c(changedView, offset);
        // Hidden only when the offset is exactly 0, which means fully off screen.
        changedView.setVisibility(offset == 0.d ? View.INVISIBLE : View.VISIBLE);
        d.invalidate();
    }

    @Override
    public boolean b(View child, int pointerId) {
        // Only capture views where the gravity matches what we're looking for.
        return d.j(child) && d.a(child, a)
                && d.d(child) == 0;
    }

    @Override
    public void b(int edgeFlags, int pointerId) {
        // Runs c after 160 ms; b() removes the pending callback again.
        d.postDelayed(c, 160L);
    }

    @Override
    public int b(View child, int top, int dy) {
        // Keeping the current top confines drags to the horizontal axis.
        return child.getTop();
    }

    @Override
    public void a(View capturedChild, int activePointerId) {
        ((DrawerLayout$LayoutParams) capturedChild.getLayoutParams()).c = false;
        // Runs c() for the opposite edge once a drawer is captured.
        c();
    }

    @Override
    public void a(View releasedChild, float xvel, float yvel) {
        final float offset = d.f(releasedChild);
        final int childWidth = releasedChild.getWidth();

        int left;
        if (d.a(releasedChild, Gravity.LEFT)) {
            // Velocity decides first. With zero velocity the drawer opens only past half. Example:
            // width 300 and offset 0.6 gives 0 (open); offset 0.4 gives -300.
            left = xvel > 0 || xvel == 0 && offset > 0.5f ? 0 : 0 - childWidth;
        } else {
            final int width = d.getWidth();
            // Mirror of the left rule: width - childWidth is open, width is closed.
            left = xvel < 0 || xvel == 0 && offset > 0.5f ? width - childWidth : width;
        }

        b.b(left, releasedChild.getTop());
        d.invalidate();
    }

    void a() {
        final int peekDistance = b.d();
        final boolean leftEdge = a == Gravity.LEFT;
        final View toCapture;
        final int childLeft;
        if (leftEdge) {
            toCapture = d.a(Gravity.LEFT);
            // Example: drawer 300 wide and peek 20 give -280. When toCapture is null the value is
            // never used, because the check below requires a view.
            childLeft = (toCapture != null ? -toCapture.getWidth() : 0) + peekDistance;
        } else {
            toCapture = d.a(Gravity.RIGHT);
            childLeft = d.getWidth() - peekDistance;
        }
        // Only peek if it would mean making the drawer more visible
        if (toCapture != null && ((leftEdge && toCapture.getLeft() < childLeft)
                || (!leftEdge && toCapture.getLeft() > childLeft)) && d.d(toCapture)
                == 0) {
            final DrawerLayout$LayoutParams lp = (DrawerLayout$LayoutParams) toCapture.getLayoutParams();
            b.b(toCapture, childLeft, toCapture.getTop());
            lp.c = true;
            d.invalidate();

            c();

            d.a();
        }
    }

    @Override
    public void a(int edgeFlags, int pointerId) {
        View toCapture;
        // Bit 1 selects the left drawer; any other flags select the right.
        if ((edgeFlags & 1) == 1) {
            toCapture = d.a(Gravity.LEFT);
        } else {
            toCapture = d.a(Gravity.RIGHT);
        }
        if (toCapture != null && d.d(toCapture) == 0) {
            b.a(toCapture, pointerId);
        }
    }

    @Override
    public int a(View child) {
        // A range of 0 for other views keeps them from being dragged horizontally.
        return d.j(child) ? child.getWidth() : 0;
    }

    @Override
    public int a(View child, int left, int dx) {
        if (d.a(child, Gravity.LEFT)) {
            // Example: width 300 clamps left to [-300, 0], so -400 becomes -300 and 50 becomes 0.
            return Math.max(-child.getWidth(), Math.min(left, 0));
        } else {
            final int width = d.getWidth();
            // Example: parent 1000 and drawer 300 clamp left to [700, 1000].
            return Math.max(width - child.getWidth(), Math.min(left, width));
        }
    }

    @Override
    public boolean b(int i) {
        return false;
    }
}
