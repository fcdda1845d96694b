package androidx.drawerlayout.widget;

import android.view.ViewGroup;

// Stand-in for the outside library's DrawerLayout.LayoutParams, as the top-level
// DrawerLayout$LayoutParams by which the project's ViewDragCallback calls it.
public class DrawerLayout$LayoutParams extends ViewGroup.LayoutParams {

    /** Gravity of a drawer (LEFT, RIGHT, START or END); NO_GRAVITY for the content. */
    public int a;
    /** Fraction of the drawer on screen, 0 closed to 1 open. */
    float b;
    /** Whether the drawer peeks out after an edge touch. */
    boolean c;
    /** Whether the drawer is open. */
    boolean d;

    public DrawerLayout$LayoutParams(int width, int height, int gravity) {
        super(width, height);
        a = gravity;
    }
}
