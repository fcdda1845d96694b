package androidx.core.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

// Stand-in for the outside library's androidx.core.view.AccessibilityDelegateCompat. It is itself
// a platform View.AccessibilityDelegate, so a view given one routes Android's accessibility calls
// to the members below; their defaults are the platform's own handling.
public class AccessibilityDelegateCompat extends View.AccessibilityDelegate {

    /** Fills the node info of the host. */
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        super.onInitializeAccessibilityNodeInfo(host, info.info);
    }

    /** Initializes an event the host sends. */
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
    }

    /** Populates an event with the host's text; true if it is complete. */
    public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(host, event);
    }

    /** Whether an event of a child may be sent on; false drops it. */
    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
            AccessibilityEvent event) {
        return super.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        onInitializeAccessibilityNodeInfo(host, new AccessibilityNodeInfoCompat(info));
    }
}
