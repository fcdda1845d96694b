/*
 * Handles drawer dragging for one edge of a DrawerLayout through the ViewDragHelper passed to
 * setDragger, which must be set before any drag callback runs. Only drawer views on this edge with
 * lock mode 0 are captured. Horizontal positions are clamped between fully hidden and fully shown,
 * and each move becomes an offset from 0 to 1 that is passed to the layout. On release, the drawer
 * settles open or closed by velocity and offset. An edge touch schedules a peek that slides the
 * drawer in by the edge size. Capturing or peeking closes the drawer on the opposite edge.
 */
package androidx.drawerlayout.widget;

import androidx.customview.widget.ViewDragHelper;

import android.view.Gravity;
import android.view.View;

/**
 * Drag callback for one edge; the gravity given at construction is kept in absGravity.
 */
class ViewDragCallback extends ViewDragHelper.Callback {
    final DrawerLayout drawerLayout;
    private final int absGravity;
    /**
     * One instance per callback, so removeCallbacks cancels only the peek this callback posted.
     */
    private final Runnable peekRunnable = new PeekRunnable(this);
    private ViewDragHelper dragger;

    ViewDragCallback(DrawerLayout aDrawerLayout, int gravity) {
        drawerLayout = aDrawerLayout;
        absGravity = gravity;
    }

    public void setDragger(ViewDragHelper dragHelper) {
        this.dragger = dragHelper;
    }

    public void removeCallbacks() {
        drawerLayout.removeCallbacks(peekRunnable);
    }

    @Override
    public void onViewDragStateChanged(int state) {
        // Every helper state change is reported with this callback's gravity and the view the
        // helper holds at that moment.
        drawerLayout.updateDrawerState(absGravity, state, dragger.getCapturedView());
    }

    private void closeOtherDrawer() {
        // Any gravity other than Gravity.LEFT counts as the right edge, so the opposite side is
        // then LEFT.
        final int otherGravity = absGravity == Gravity.LEFT ? Gravity.RIGHT : Gravity.LEFT;
        final View toClose = drawerLayout.findDrawerWithGravity(otherGravity);
        if (toClose != null) drawerLayout.closeDrawer(toClose);
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        final float childWidth = changedView.getWidth();

        // Fraction of the drawer that is on screen.
        final float offset = drawerLayout.checkDrawerViewAbsoluteGravity(changedView, Gravity.LEFT)
                ? (childWidth + left) / childWidth
                : (drawerLayout.getWidth() - left) / childWidth;
        drawerLayout.setDrawerViewOffset(changedView, offset);
        // Hidden only when the offset is exactly 0, which means fully off screen.
        changedView.setVisibility(offset == 0.d ? View.INVISIBLE : View.VISIBLE);
        drawerLayout.invalidate();
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        // Only capture views where the gravity matches what we're looking for.
        return drawerLayout.isDrawerView(child)
                && drawerLayout.checkDrawerViewAbsoluteGravity(child, absGravity)
                && drawerLayout.getDrawerLockMode(child) == 0;
    }

    @Override
    public void onEdgeTouched(int edgeFlags, int pointerId) {
        // Runs peekRunnable after 160 ms; removeCallbacks() removes the pending callback again.
        drawerLayout.postDelayed(peekRunnable, 160L);
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // Keeping the current top confines drags to the horizontal axis.
        return child.getTop();
    }

    @Override
    public void onViewCaptured(View capturedChild, int activePointerId) {
        ((DrawerLayout.LayoutParams) capturedChild.getLayoutParams()).isPeeking = false;
        // Runs closeOtherDrawer() for the opposite edge once a drawer is captured.
        closeOtherDrawer();
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        // Read back from the layout, which onViewPositionChanged updates on every move.
        final float offset = drawerLayout.getDrawerViewOffset(releasedChild);
        final int childWidth = releasedChild.getWidth();

        int left;
        if (drawerLayout.checkDrawerViewAbsoluteGravity(releasedChild, Gravity.LEFT)) {
            // Velocity decides first. With zero velocity the drawer opens only past half. Example:
            // width 300 and offset 0.6 gives 0 (open); offset 0.4 gives -300.
            left = xvel > 0 || xvel == 0 && offset > 0.5f ? 0 : 0 - childWidth;
        } else {
            final int width = drawerLayout.getWidth();
            // Mirror of the left rule: width - childWidth is open, width is closed.
            left = xvel < 0 || xvel == 0 && offset > 0.5f ? width - childWidth : width;
        }

        // The settle runs over later frames, so the layout is invalidated to redraw as it moves.
        dragger.settleCapturedViewAt(left, releasedChild.getTop());
        drawerLayout.invalidate();
    }

    void peekDrawer() {
        // The peek shows as much of the drawer as the helper's edge zone is wide.
        final int peekDistance = dragger.getEdgeSize();
        final boolean leftEdge = absGravity == Gravity.LEFT;
        final View toCapture;
        final int childLeft;
        if (leftEdge) {
            toCapture = drawerLayout.findDrawerWithGravity(Gravity.LEFT);
            // Example: drawer 300 wide and peek 20 give -280. When toCapture is null the value is
            // never used, because the check below requires a view.
            childLeft = (toCapture != null ? -toCapture.getWidth() : 0) + peekDistance;
        } else {
            toCapture = drawerLayout.findDrawerWithGravity(Gravity.RIGHT);
            // Example: layout 1000 and edge size 20 give 980, so 20 pixels of the drawer show.
            childLeft = drawerLayout.getWidth() - peekDistance;
        }
        // Only peek if it would mean making the drawer more visible
        if (toCapture != null && ((leftEdge && toCapture.getLeft() < childLeft)
                || (!leftEdge && toCapture.getLeft() > childLeft))
                && drawerLayout.getDrawerLockMode(toCapture)
                == 0) {
            final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) toCapture.getLayoutParams();
            dragger.smoothSlideViewTo(toCapture, childLeft, toCapture.getTop());
            // Set here and cleared in onViewCaptured, so a real drag that follows a peek ends the
            // peeking state.
            lp.isPeeking = true;
            drawerLayout.invalidate();

            closeOtherDrawer();

            drawerLayout.cancelChildViewTouch();
        }
    }

    @Override
    public void onEdgeDragStarted(int edgeFlags, int pointerId) {
        View toCapture;
        // Bit 1 selects the left drawer; any other flags select the right.
        if ((edgeFlags & 1) == 1) {
            toCapture = drawerLayout.findDrawerWithGravity(Gravity.LEFT);
        } else {
            toCapture = drawerLayout.findDrawerWithGravity(Gravity.RIGHT);
        }
        // captureChildView skips tryCaptureView, so the lock-mode check is repeated here.
        if (toCapture != null && drawerLayout.getDrawerLockMode(toCapture) == 0) {
            dragger.captureChildView(toCapture, pointerId);
        }
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
        // A range of 0 for other views keeps them from being dragged horizontally.
        return drawerLayout.isDrawerView(child) ? child.getWidth() : 0;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        if (drawerLayout.checkDrawerViewAbsoluteGravity(child, Gravity.LEFT)) {
            // Example: width 300 clamps left to [-300, 0], so -400 becomes -300 and 50 becomes 0.
            return Math.max(-child.getWidth(), Math.min(left, 0));
        } else {
            final int width = drawerLayout.getWidth();
            // Example: parent 1000 and drawer 300 clamp left to [700, 1000].
            return Math.max(width - child.getWidth(), Math.min(left, width));
        }
    }

    @Override
    public boolean onEdgeLock(int i) {
        // Returning false never locks the edge, so an edge drag can start however long the touch
        // stays at the edge.
        return false;
    }
}
