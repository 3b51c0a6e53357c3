// Stand-in for androidx.viewbinding (not on the compile path here): the interface generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
