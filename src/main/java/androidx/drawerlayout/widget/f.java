package androidx.drawerlayout.widget;

/**
 * Posted by g when its edge is touched; runs g's peek.
 */
class f implements Runnable {

    final g a;

    f(g aCallback) {
        a = aCallback;
    }

    @Override
    public void run() {
        a.a();
    }
}
