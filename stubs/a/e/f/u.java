package a.e.f;

import android.view.View;
import android.view.ViewParent;

// Stand-in for the outside library's androidx.core.view.ViewCompat: the one member the project
// calls.
public class u {

    /** The parent of the view for accessibility. */
    public static ViewParent i(View view) {
        return view.getParentForAccessibility();
    }
}
