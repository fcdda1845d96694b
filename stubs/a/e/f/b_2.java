package a.e.f;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

// Stand-in for the outside library's androidx.core.view.AccessibilityDelegateCompat. It is itself
// a platform View.AccessibilityDelegate, so a view given one routes Android's accessibility calls
// to the members below; their defaults are the platform's own handling.
public class b_2 extends View.AccessibilityDelegate {

    /** Fills the node info of the host. */
    public void a(View host, a.e.f.a.b_2 info) {
        super.onInitializeAccessibilityNodeInfo(host, info.info);
    }

    /** Initializes an event the host sends. */
    public void b(View host, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);
    }

    /** Populates an event with the host's text; true if it is complete. */
    public boolean a(View host, AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(host, event);
    }

    /** Whether an event of a child may be sent on; false drops it. */
    public boolean a(ViewGroup host, View child, AccessibilityEvent event) {
        return super.onRequestSendAccessibilityEvent(host, child, event);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        a(host, new a.e.f.a.b_2(info));
    }

    @Override
    public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        b(host, event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
        return a(host, event);
    }

    @Override
    public final boolean onRequestSendAccessibilityEvent(ViewGroup host, View child,
            AccessibilityEvent event) {
        return a(host, child, event);
    }
}
