package a.e.f.a;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

// Stand-in for the outside library's androidx.core.view.accessibility
// .AccessibilityNodeInfoCompat.AccessibilityActionCompat: the two actions the project calls.
public class a_2 {

    /** Take input focus. */
    public static final a_2 a = new a_2(AccessibilityAction.ACTION_FOCUS);
    /** Give up input focus. */
    public static final a_2 b = new a_2(AccessibilityAction.ACTION_CLEAR_FOCUS);

    final AccessibilityAction action;

    private a_2(AccessibilityAction action) {
        this.action = action;
    }
}
