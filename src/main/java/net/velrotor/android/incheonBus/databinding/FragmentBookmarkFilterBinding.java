// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_bookmark_filter.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Typed access to the root LinearLayout of R.layout.fragment_bookmark_filter and its one button;
 * every instance comes from bind, so no held view is null.
 */
public final class FragmentBookmarkFilterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button filterButton;

  private FragmentBookmarkFilterBinding(@NonNull LinearLayout rootView,
      @NonNull Button filterButton) {
    this.rootView = rootView;
    this.filterButton = filterButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookmarkFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookmarkFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root layout params from parent yet returns the
    // root itself, not parent; attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_bookmark_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookmarkFilterBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // id lives outside the labelled block so that, after a break, it still holds the id that
      // failed.
      id = R.id.filterButton;
      Button filterButton = rootView.findViewById(id);
      if (filterButton == null) {
        break missingId;
      }

      // Reached only when the button exists; the cast throws ClassCastException if the root is not
      // a LinearLayout.
      return new FragmentBookmarkFilterBinding((LinearLayout) rootView, filterButton);
    }
    // getResourceName gives the id's "package:id/entry" name, so the message names the view rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
