// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_info_text.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Typed access to the root FrameLayout of R.layout.fragment_info_text and its TextView, built only
 * through bind.
 */
public final class FragmentInfoTextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView infoTextView;

  /**
   * Private, so every instance has passed bind's null check.
   */
  private FragmentInfoTextBinding(@NonNull FrameLayout rootView, @NonNull TextView infoTextView) {
    this.rootView = rootView;
    this.infoTextView = infoTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInfoTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInfoTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root take parent's layout params while
    // the call returns the root itself; addView then attaches it only when asked, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_info_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInfoTextBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // The sole required view; a null lookup skips the constructor and falls to the throw below.
      id = R.id.infoTextView;
      TextView infoTextView = rootView.findViewById(id);
      if (infoTextView == null) {
        break missingId;
      }

      // Casting to FrameLayout throws ClassCastException for any other root type, matching
      // getRoot's return type.
      return new FragmentInfoTextBinding((FrameLayout) rootView, infoTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The throw replaces what would otherwise be a null field with an error that names the missing
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
