/*
 * Lets a delayed post call ViewDragCallback.peekDrawer; the callback keeps one instance, so
 * removeCallbacks can cancel exactly that post.
 */
package androidx.drawerlayout.widget;

/**
 * Posted by ViewDragCallback when its edge is touched; runs its peekDrawer.
 */
class PeekRunnable implements Runnable {

    final ViewDragCallback callback;

    PeekRunnable(ViewDragCallback aCallback) {
        callback = aCallback;
    }

    @Override
    public void run() {
        callback.peekDrawer();
    }
}
