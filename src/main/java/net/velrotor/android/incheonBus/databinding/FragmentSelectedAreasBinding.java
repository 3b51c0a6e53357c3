// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_selected_areas.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Typed access to the root HorizontalScrollView of R.layout.fragment_selected_areas and the
 * LinearLayout inside it; scrollView and getRoot name the same view.
 */
public final class FragmentSelectedAreasBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  /**
   * Set by bind to the root itself, not found by id, so it cannot be missing.
   */
  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final LinearLayout containerLayout;

  private FragmentSelectedAreasBinding(@NonNull HorizontalScrollView rootView,
      @NonNull HorizontalScrollView scrollView,
      @NonNull LinearLayout containerLayout) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.containerLayout = containerLayout;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectedAreasBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectedAreasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the call returns the scroll view root, not parent; parent only shapes
    // layout params, and attachToParent true needs it non-null for addView.
    View root = inflater.inflate(R.layout.fragment_selected_areas, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectedAreasBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // Throws ClassCastException right away for a root that is not a HorizontalScrollView, before
      // the one id check.
      HorizontalScrollView scrollView = (HorizontalScrollView) rootView;

      // The only lookup, so it is the only id the message below can name.
      id = R.id.containerLayout;
      LinearLayout containerLayout = rootView.findViewById(id);
      if (containerLayout == null) {
        break missingId;
      }

      // The same root object fills both the root and scrollView slots.
      return new FragmentSelectedAreasBinding((HorizontalScrollView) rootView,
          scrollView,
          containerLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
