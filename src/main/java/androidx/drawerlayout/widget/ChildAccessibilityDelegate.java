/*
 * Builds a view's node info with the superclass first. For views that
 * DrawerLayout.includeChildForAccessibility rejects, it then clears the node's parent, so the node
 * has no upward link.
 */
package androidx.drawerlayout.widget;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import android.view.View;

final class ChildAccessibilityDelegate extends AccessibilityDelegateCompat {

    @Override
    public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat aInfo) {
        super.onInitializeAccessibilityNodeInfo(view, aInfo);

        // For children that DrawerLayout.includeChildForAccessibility rejects, passes null where
        // AccessibilityDelegate passes the host's parent view.
        if (!DrawerLayout.includeChildForAccessibility(view)) aInfo.setParent((View) null);
    }
}
