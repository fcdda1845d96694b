/*
 * Controls how a DrawerLayout appears to accessibility services. When CAN_HIDE_DESCENDANTS holds,
 * the superclass builds the node. Otherwise the node is copied field by field from a scratch node,
 * so that its child list holds only the children includeChildForAccessibility accepts. Either way,
 * the node is reported as a DrawerLayout that cannot take input focus. Window state events get the
 * visible drawer's title, and events from rejected children are refused, so one filter governs
 * both nodes and events.
 */
package androidx.drawerlayout.widget;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;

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
class AccessibilityDelegate extends AccessibilityDelegateCompat {

    /**
     * Used only for the drawer and title lookups in dispatchPopulateAccessibilityEvent; the other
     * methods work on the host view passed to them.
     */
    final DrawerLayout drawerLayout;
    /**
     * Reused on every call instead of allocating; its contents only matter within a single call.
     */
    private final Rect tmpRect = new Rect();

    AccessibilityDelegate(DrawerLayout aDrawerLayout) {
        drawerLayout = aDrawerLayout;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat aInfo) {
        // If CAN_HIDE_DESCENDANTS is set, the superclass fills the node directly and the per-child
        // filtering below is skipped.
        if (DrawerLayout.CAN_HIDE_DESCENDANTS) {
            super.onInitializeAccessibilityNodeInfo(view, aInfo);
        } else {
            // Fill a separate node and copy its fields so the child list can be rebuilt by hand
            AccessibilityNodeInfoCompat superNode = AccessibilityNodeInfoCompat.obtain(aInfo);
            // obtain(aInfo) gives a copy, so the superclass writes into superNode and leaves aInfo
            // to be filled by the lines below.
            super.onInitializeAccessibilityNodeInfo(view, superNode);

            // Source and parent are set by hand because nothing below copies them from superNode;
            // the parent is the nearest ancestor that matters for accessibility, not always the
            // direct parent.
            aInfo.setSource(view);
            ViewParent parent = ViewCompat.getParentForAccessibility(view);
            if (parent instanceof View) {
                aInfo.setParent((View) parent);
            }

            // The one tmpRect carries both bounds in turn: each is read into it and written out
            // before the next read overwrites it.
            superNode.getBoundsInParent(tmpRect);
            aInfo.setBoundsInParent(tmpRect);
            superNode.getBoundsInScreen(tmpRect);
            aInfo.setBoundsInScreen(tmpRect);

            aInfo.setVisibleToUser(superNode.isVisibleToUser());
            aInfo.setPackageName(superNode.getPackageName());
            aInfo.setClassName(superNode.getClassName());
            aInfo.setContentDescription(superNode.getContentDescription());
            aInfo.setEnabled(superNode.isEnabled());
            aInfo.setClickable(superNode.isClickable());
            aInfo.setFocusable(superNode.isFocusable());
            aInfo.setFocused(superNode.isFocused());
            aInfo.setAccessibilityFocused(superNode.isAccessibilityFocused());
            aInfo.setSelected(superNode.isSelected());
            aInfo.setLongClickable(superNode.isLongClickable());
            // getActions returns a bitmask, so this one call carries over all of superNode's
            // actions.
            aInfo.addAction(superNode.getActions());

            // superNode is recycled after its last read and must not be used below this point.
            superNode.recycle();
            // Assumes the host is a ViewGroup; any other view type throws ClassCastException here.
            final ViewGroup group = (ViewGroup) view;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = group.getChildAt(i);
                // Only children includeChildForAccessibility accepts join the node, so the others
                // are left out of its child list.
                if (DrawerLayout.includeChildForAccessibility(child)) aInfo.addChild(child);
            }
        }
        // Runs on both branches and replaces whatever class name the superclass or the copy set.
        aInfo.setClassName(DrawerLayout.class.getName());

        // Also runs on both branches, so the layout's own node never offers focus or the focus
        // actions.
        aInfo.setFocusable(false);
        aInfo.setFocused(false);
        aInfo.removeAction(AccessibilityActionCompat.ACTION_FOCUS);
        aInfo.removeAction(AccessibilityActionCompat.ACTION_CLEAR_FOCUS);
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        // The superclass fills the event first; only the class name is then replaced, matching the
        // node.
        super.onInitializeAccessibilityEvent(host, event);
        event.setClassName(DrawerLayout.class.getName());
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        // For window state changes the title for the current drawer's gravity is added to the
        // event text, but only when both the drawer and a title exist. Returning true skips the
        // superclass handling for this event type.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            List<CharSequence> child = event.getText();
            final View drawerView = drawerLayout.findVisibleDrawer();
            if (drawerView != null) {
                final int gravity = drawerLayout.getDrawerViewAbsoluteGravity(drawerView);
                final CharSequence drawerTitle = drawerLayout.getDrawerTitle(gravity);
                if (drawerTitle != null) {
                    child.add(drawerTitle);
                }
            }
            // true is returned even when no drawer or no title was found, so the superclass never
            // adds its own text for window state events.
            return true;
        }
        return super.dispatchPopulateAccessibilityEvent(host, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
            AccessibilityEvent event) {

        // Unless CAN_HIDE_DESCENDANTS, events of children includeChildForAccessibility rejects are
        // dropped by returning false.
        if (DrawerLayout.CAN_HIDE_DESCENDANTS || DrawerLayout.includeChildForAccessibility(child)) {
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
        return false;
    }
}
