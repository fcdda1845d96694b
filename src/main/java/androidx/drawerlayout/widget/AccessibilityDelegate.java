package androidx.drawerlayout.widget;

import a.e.f.u;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Accessibility delegate bound to the DrawerLayout passed in; that layout's title lookup is used
 * for window state events.
 */
class AccessibilityDelegate extends a.e.f.b_2 {

    final DrawerLayout d;
    /**
     * Reused on every call instead of allocating; its contents only matter within a single call.
     */
    private final Rect c = new Rect();

    AccessibilityDelegate(DrawerLayout aDrawerLayout) {
        d = aDrawerLayout;
    }

    @Override
    public void a(View view, a.e.f.a.b_2 aInfo) {
        // When DrawerLayout.c is set, the superclass fills the node directly and the per-child
        // filtering below is skipped.
        if (DrawerLayout.c) {
            super.a(view, aInfo);
        } else {
            // Fill a separate node and copy its fields so the child list can be rebuilt by hand
            a.e.f.a.b_2 superNode = a.e.f.a.b_2.a(aInfo);
            super.a(view, superNode);

            aInfo.c(view);
            ViewParent parent = u.i(view);
            if (parent instanceof View) {
                aInfo.b((View) parent);
            }

            superNode.a(c);
            aInfo.c(c);
            superNode.b(c);
            aInfo.d(c);

            aInfo.j(superNode.m());
            aInfo.c(superNode.e());
            aInfo.a(superNode.b());
            aInfo.b(superNode.c());
            aInfo.d(superNode.h());
            aInfo.c(superNode.g());
            aInfo.e(superNode.i());
            aInfo.f(superNode.j());
            aInfo.a(superNode.f());
            aInfo.i(superNode.l());
            aInfo.g(superNode.k());
            aInfo.a(superNode.a());

            superNode.n();
            // Assumes the host is a ViewGroup; any other view type throws ClassCastException here.
            final ViewGroup group = (ViewGroup) view;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = group.getChildAt(i);
                // Only children accepted by DrawerLayout.g are added to the node, so the others
                // are left out of its child list.
                if (DrawerLayout.g(child)) aInfo.a(child);
            }
        }
        aInfo.a(DrawerLayout.class.getName());

        aInfo.e(false);
        aInfo.f(false);
        aInfo.a(a.e.f.a.a_2.a);
        aInfo.a(a.e.f.a.a_2.b);
    }

    @Override
    public void b(View host, AccessibilityEvent event) {
        super.b(host, event);
        event.setClassName(DrawerLayout.class.getName());
    }

    @Override
    public boolean a(View host, AccessibilityEvent event) {
        // For window state changes the title for the current drawer's gravity is added to the
        // event text, but only when both the drawer and a title exist. Returning true skips the
        // superclass handling for this event type.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            List<CharSequence> child = event.getText();
            final View drawerView = d.d();
            if (drawerView != null) {
                final int gravity = d.e(drawerView);
                final CharSequence drawerTitle = d.c(gravity);
                if (drawerTitle != null) {
                    child.add(drawerTitle);
                }
            }
            return true;
        }
        return super.a(host, event);
    }

    @Override
    public boolean a(ViewGroup host, View child, AccessibilityEvent event) {

        // Unless DrawerLayout.c is set, events from children that DrawerLayout.g rejects are
        // dropped by returning false.
        if (DrawerLayout.c || DrawerLayout.g(child)) {
            return super.a(host, child, event);
        }
        return false;
    }
}
