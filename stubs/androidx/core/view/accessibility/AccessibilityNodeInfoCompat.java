package androidx.core.view.accessibility;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

// Stand-in for the outside library's androidx.core.view.accessibility.AccessibilityNodeInfoCompat:
// a wrapper over the platform node info with the members the project calls.
@SuppressWarnings("deprecation")
public class AccessibilityNodeInfoCompat {

    /** The wrapped platform node info. */
    public final AccessibilityNodeInfo info;

    public AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    /** A new node with the fields of the other. */
    public static AccessibilityNodeInfoCompat obtain(AccessibilityNodeInfoCompat other) {
        return new AccessibilityNodeInfoCompat(AccessibilityNodeInfo.obtain(other.info));
    }

    public void setSource(View source) {
        info.setSource(source);
    }

    public void setParent(View parent) {
        info.setParent(parent);
    }

    public void getBoundsInParent(Rect outBounds) {
        info.getBoundsInParent(outBounds);
    }

    public void setBoundsInParent(Rect bounds) {
        info.setBoundsInParent(bounds);
    }

    public void getBoundsInScreen(Rect outBounds) {
        info.getBoundsInScreen(outBounds);
    }

    public void setBoundsInScreen(Rect bounds) {
        info.setBoundsInScreen(bounds);
    }

    public boolean isVisibleToUser() {
        return info.isVisibleToUser();
    }

    public void setVisibleToUser(boolean visibleToUser) {
        info.setVisibleToUser(visibleToUser);
    }

    public CharSequence getPackageName() {
        return info.getPackageName();
    }

    public void setPackageName(CharSequence packageName) {
        info.setPackageName(packageName);
    }

    public CharSequence getClassName() {
        return info.getClassName();
    }

    public void setClassName(CharSequence className) {
        info.setClassName(className);
    }

    public CharSequence getContentDescription() {
        return info.getContentDescription();
    }

    public void setContentDescription(CharSequence contentDescription) {
        info.setContentDescription(contentDescription);
    }

    public boolean isEnabled() {
        return info.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        info.setEnabled(enabled);
    }

    public boolean isClickable() {
        return info.isClickable();
    }

    public void setClickable(boolean clickable) {
        info.setClickable(clickable);
    }

    public boolean isFocusable() {
        return info.isFocusable();
    }

    public void setFocusable(boolean focusable) {
        info.setFocusable(focusable);
    }

    public boolean isFocused() {
        return info.isFocused();
    }

    public void setFocused(boolean focused) {
        info.setFocused(focused);
    }

    public boolean isAccessibilityFocused() {
        return info.isAccessibilityFocused();
    }

    public void setAccessibilityFocused(boolean focused) {
        info.setAccessibilityFocused(focused);
    }

    public boolean isSelected() {
        return info.isSelected();
    }

    public void setSelected(boolean selected) {
        info.setSelected(selected);
    }

    public boolean isLongClickable() {
        return info.isLongClickable();
    }

    public void setLongClickable(boolean longClickable) {
        info.setLongClickable(longClickable);
    }

    /** The standard actions as a bit mask. */
    public int getActions() {
        return info.getActions();
    }

    /** Adds the standard actions of the bit mask. */
    public void addAction(int actions) {
        info.addAction(actions);
    }

    public void recycle() {
        info.recycle();
    }

    public void addChild(View child) {
        info.addChild(child);
    }

    public void removeAction(AccessibilityActionCompat action) {
        info.removeAction(action.action);
    }

    // Stand-in for the library's AccessibilityActionCompat: the two actions the project calls.
    public static class AccessibilityActionCompat {

        /** Take input focus. */
        public static final AccessibilityActionCompat ACTION_FOCUS =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_FOCUS);
        /** Give up input focus. */
        public static final AccessibilityActionCompat ACTION_CLEAR_FOCUS =
                new AccessibilityActionCompat(AccessibilityAction.ACTION_CLEAR_FOCUS);

        final AccessibilityAction action;

        private AccessibilityActionCompat(AccessibilityAction action) {
            this.action = action;
        }
    }
}
