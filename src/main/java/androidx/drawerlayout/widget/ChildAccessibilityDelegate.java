package androidx.drawerlayout.widget;

import android.view.View;

final class ChildAccessibilityDelegate extends a.e.f.b_2 {

    @Override
    public void a(View view, a.e.f.a.b_2 aInfo) {
        super.a(view, aInfo);

        // For children that DrawerLayout.g rejects, passes null where b_2 passes the host's parent
        // view.
        if (!DrawerLayout.g(view)) aInfo.b((View) null);
    }
}
