package androidx.core.view;

import android.view.View;
import android.view.ViewParent;

// Stand-in for the outside library's androidx.core.view.ViewCompat: the one member the project
// calls.
public class ViewCompat {

    /** The parent of the view for accessibility. */
    public static ViewParent getParentForAccessibility(View view) {
        return view.getParentForAccessibility();
    }
}
