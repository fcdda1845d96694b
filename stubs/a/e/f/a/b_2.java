package a.e.f.a;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

// Stand-in for the outside library's androidx.core.view.accessibility.AccessibilityNodeInfoCompat:
// a wrapper over the platform node info with the members the project calls.
@SuppressWarnings("deprecation")
public class b_2 {

    /** The wrapped platform node info. */
    public final AccessibilityNodeInfo info;

    public b_2(AccessibilityNodeInfo info) {
        this.info = info;
    }

    /** A new node with the fields of the other. */
    public static b_2 a(b_2 other) {
        return new b_2(AccessibilityNodeInfo.obtain(other.info));
    }

    public void c(View source) {
        info.setSource(source);
    }

    public void b(View parent) {
        info.setParent(parent);
    }

    public void a(Rect outBounds) {
        info.getBoundsInParent(outBounds);
    }

    public void c(Rect bounds) {
        info.setBoundsInParent(bounds);
    }

    public void b(Rect outBounds) {
        info.getBoundsInScreen(outBounds);
    }

    public void d(Rect bounds) {
        info.setBoundsInScreen(bounds);
    }

    public boolean m() {
        return info.isVisibleToUser();
    }

    public void j(boolean visibleToUser) {
        info.setVisibleToUser(visibleToUser);
    }

    public CharSequence e() {
        return info.getPackageName();
    }

    public void c(CharSequence packageName) {
        info.setPackageName(packageName);
    }

    public CharSequence b() {
        return info.getClassName();
    }

    public void a(CharSequence className) {
        info.setClassName(className);
    }

    public CharSequence c() {
        return info.getContentDescription();
    }

    public void b(CharSequence contentDescription) {
        info.setContentDescription(contentDescription);
    }

    public boolean h() {
        return info.isEnabled();
    }

    public void d(boolean enabled) {
        info.setEnabled(enabled);
    }

    public boolean g() {
        return info.isClickable();
    }

    public void c(boolean clickable) {
        info.setClickable(clickable);
    }

    public boolean i() {
        return info.isFocusable();
    }

    public void e(boolean focusable) {
        info.setFocusable(focusable);
    }

    public boolean j() {
        return info.isFocused();
    }

    public void f(boolean focused) {
        info.setFocused(focused);
    }

    public boolean f() {
        return info.isAccessibilityFocused();
    }

    public void a(boolean focused) {
        info.setAccessibilityFocused(focused);
    }

    public boolean l() {
        return info.isSelected();
    }

    public void i(boolean selected) {
        info.setSelected(selected);
    }

    public boolean k() {
        return info.isLongClickable();
    }

    public void g(boolean longClickable) {
        info.setLongClickable(longClickable);
    }

    /** The standard actions as a bit mask. */
    public int a() {
        return info.getActions();
    }

    /** Adds the standard actions of the bit mask. */
    public void a(int actions) {
        info.addAction(actions);
    }

    public void n() {
        info.recycle();
    }

    public void a(View child) {
        info.addChild(child);
    }

    public void a(a_2 action) {
        info.removeAction(action.action);
    }
}
