package androidx.drawerlayout.widget;

/**
 * Posted by ViewDragCallback when its edge is touched; runs its peek.
 */
class PeekRunnable implements Runnable {

    final ViewDragCallback a;

    PeekRunnable(ViewDragCallback aCallback) {
        a = aCallback;
    }

    @Override
    public void run() {
        a.a();
    }
}
