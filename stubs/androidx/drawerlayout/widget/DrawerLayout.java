package androidx.drawerlayout.widget;

import androidx.customview.widget.ViewDragHelper;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

// Stand-in for the outside library's androidx.drawerlayout.widget.DrawerLayout: a content view
// with drawers at the left and right edge. The project's ViewDragCallback drags each edge's drawer
// through a ViewDragHelper, its AccessibilityDelegate is the layout's accessibility delegate and
// its ChildAccessibilityDelegate each child's.
public class DrawerLayout extends ViewGroup {

    /** Whether the platform hides descendants from accessibility itself (API 19 and up). */
    static final boolean CAN_HIDE_DESCENDANTS = Build.VERSION.SDK_INT >= 19;

    private final ViewDragCallback leftCallback = new ViewDragCallback(this, Gravity.LEFT);
    private final ViewDragCallback rightCallback = new ViewDragCallback(this, Gravity.RIGHT);
    private final ViewDragHelper leftDragger =
            new ViewDragHelper(this, leftCallback, ViewDragHelper.EDGE_LEFT);
    private final ViewDragHelper rightDragger =
            new ViewDragHelper(this, rightCallback, ViewDragHelper.EDGE_RIGHT);
    private final ChildAccessibilityDelegate childAccessibilityDelegate =
            new ChildAccessibilityDelegate();
    private int lockModeLeft;
    private int lockModeRight;
    private CharSequence titleLeft;
    private CharSequence titleRight;

    public DrawerLayout(Context context) {
        super(context);
        leftCallback.setDragger(leftDragger);
        rightCallback.setDragger(rightDragger);
        setAccessibilityDelegate(new androidx.drawerlayout.widget.AccessibilityDelegate(this));
    }

    /** Whether the child is included for accessibility. */
    static boolean includeChildForAccessibility(View child) {
        final int importance = child.getImportantForAccessibility();
        return importance != IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                && importance != IMPORTANT_FOR_ACCESSIBILITY_NO;
    }

    /** The open drawer, or null. */
    View findVisibleDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (lp(child).isOpen) {
                return child;
            }
        }
        return null;
    }

    /** The drawer's gravity with START and END resolved to LEFT and RIGHT. */
    int getDrawerViewAbsoluteGravity(View drawerView) {
        return Gravity.getAbsoluteGravity(lp(drawerView).gravity, getLayoutDirection());
    }

    /** The title of the drawer at the edge, or null. */
    public CharSequence getDrawerTitle(int edgeGravity) {
        final int absGravity = Gravity.getAbsoluteGravity(edgeGravity, getLayoutDirection());
        return absGravity == Gravity.LEFT ? titleLeft : absGravity == Gravity.RIGHT ? titleRight
                : null;
    }

    public void setDrawerTitle(int edgeGravity, CharSequence title) {
        if (Gravity.getAbsoluteGravity(edgeGravity, getLayoutDirection()) == Gravity.LEFT) {
            titleLeft = title;
        } else {
            titleRight = title;
        }
    }

    /** A drag helper's state changed; a drawer at rest fully in or out is open or closed. */
    void updateDrawerState(int gravity, int state, View activeDrawer) {
        if (activeDrawer == null || state != ViewDragHelper.STATE_IDLE) {
            return;
        }
        final DrawerLayout.LayoutParams lp = lp(activeDrawer);
        if ((lp.onScreen == 0 || lp.onScreen == 1) && lp.isOpen != (lp.onScreen == 1)) {
            lp.isOpen = lp.onScreen == 1;
            // Accessibility sees the open drawer alone, or else the content alone
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.setImportantForAccessibility(
                        (lp.isOpen ? child == activeDrawer : !isDrawerView(child))
                        ? IMPORTANT_FOR_ACCESSIBILITY_YES
                        : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
            if (lp.isOpen && hasWindowFocus()) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            }
        }
    }

    /** The drawer at the edge, or null. */
    View findDrawerWithGravity(int gravity) {
        final int absGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if ((getDrawerViewAbsoluteGravity(child) & Gravity.HORIZONTAL_GRAVITY_MASK)
                    == absGravity) {
                return child;
            }
        }
        return null;
    }

    /** Slides the drawer closed. */
    public void closeDrawer(View drawerView) {
        if (checkDrawerViewAbsoluteGravity(drawerView, Gravity.LEFT)) {
            leftDragger.smoothSlideViewTo(drawerView, -drawerView.getWidth(), drawerView.getTop());
        } else {
            rightDragger.smoothSlideViewTo(drawerView, getWidth(), drawerView.getTop());
        }
    }

    /** Slides the drawer open. */
    public void openDrawer(View drawerView) {
        if (checkDrawerViewAbsoluteGravity(drawerView, Gravity.LEFT)) {
            leftDragger.smoothSlideViewTo(drawerView, 0, drawerView.getTop());
        } else {
            rightDragger.smoothSlideViewTo(drawerView, getWidth() - drawerView.getWidth(),
                    drawerView.getTop());
        }
    }

    /** Whether the drawer's absolute gravity has that of checkFor. */
    boolean checkDrawerViewAbsoluteGravity(View drawerView, int checkFor) {
        return (getDrawerViewAbsoluteGravity(drawerView) & checkFor) == checkFor;
    }

    /** Sets the fraction of the drawer on screen. */
    void setDrawerViewOffset(View drawerView, float slideOffset) {
        lp(drawerView).onScreen = slideOffset;
    }

    /** Whether the child is a drawer. */
    boolean isDrawerView(View child) {
        return (getDrawerViewAbsoluteGravity(child) & (Gravity.LEFT | Gravity.RIGHT)) != 0;
    }

    /** The lock mode of the drawer: 0 unlocked; any other keeps it from being dragged. */
    public int getDrawerLockMode(View drawerView) {
        return checkDrawerViewAbsoluteGravity(drawerView, Gravity.LEFT) ? lockModeLeft
                : lockModeRight;
    }

    public void setDrawerLockMode(int lockMode, int edgeGravity) {
        if (Gravity.getAbsoluteGravity(edgeGravity, getLayoutDirection()) == Gravity.LEFT) {
            lockModeLeft = lockMode;
        } else {
            lockModeRight = lockMode;
        }
    }

    /** The fraction of the drawer on screen. */
    float getDrawerViewOffset(View drawerView) {
        return lp(drawerView).onScreen;
    }

    /** Cancels the touch the children are following. */
    void cancelChildViewTouch() {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL,
                0, 0, 0);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).dispatchTouchEvent(cancelEvent);
        }
        cancelEvent.recycle();
    }

    private static DrawerLayout.LayoutParams lp(View child) {
        return (DrawerLayout.LayoutParams) child.getLayoutParams();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setImportantForAccessibility(findVisibleDrawer() != null || isDrawerView(child)
                ? IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : IMPORTANT_FOR_ACCESSIBILITY_YES);
        child.setAccessibilityDelegate(childAccessibilityDelegate);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new DrawerLayout.LayoutParams(p.width, p.height, Gravity.NO_GRAVITY);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof DrawerLayout.LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // The content fills the layout; a drawer has its own width and the full height
            child.measure(isDrawerView(child)
                    ? getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final DrawerLayout.LayoutParams lp = lp(child);
            final int childWidth = child.getMeasuredWidth();
            int childLeft = 0;
            if (isDrawerView(child)) {
                // The on-screen part of a drawer shows at its edge
                childLeft = checkDrawerViewAbsoluteGravity(child, Gravity.LEFT)
                        ? (int) (childWidth * lp.onScreen) - childWidth
                        : r - l - (int) (childWidth * lp.onScreen);
                child.setVisibility(lp.onScreen > 0 ? VISIBLE : INVISIBLE);
            }
            child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final boolean intercept = leftDragger.shouldInterceptTouchEvent(ev)
                | rightDragger.shouldInterceptTouchEvent(ev);
        afterTouch(ev);
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        leftDragger.processTouchEvent(ev);
        rightDragger.processTouchEvent(ev);
        afterTouch(ev);
        return true;
    }

    private void afterTouch(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final boolean ended = action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL;
        // A drag or a lifted finger ends the wait for a peek; a lifted one closes a peeking drawer
        if (ended || leftDragger.getViewDragState() == ViewDragHelper.STATE_DRAGGING
                || rightDragger.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
            leftCallback.removeCallbacks();
            rightCallback.removeCallbacks();
        }
        for (int i = 0; ended && i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (lp(child).isPeeking) {
                lp(child).isPeeking = false;
                closeDrawer(child);
            }
        }
    }

    // Stand-in for the outside library's DrawerLayout.LayoutParams.
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** Gravity of a drawer (LEFT, RIGHT, START or END); NO_GRAVITY for the content. */
        public int gravity;
        /** Fraction of the drawer on screen, 0 closed to 1 open. */
        float onScreen;
        /** Whether the drawer peeks out after an edge touch. */
        boolean isPeeking;
        /** Whether the drawer is open. */
        boolean isOpen;

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }
    }
}
