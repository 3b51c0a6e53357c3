// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_placeholder.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Typed access to the root LinearLayout of R.layout.fragment_placeholder, its image and its
 * message text; backgroundLayout and getRoot return the same view.
 */
public final class FragmentPlaceholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not looked up by id: bind sets it to the root, so it can never be reported missing.
   */
  @NonNull
  public final LinearLayout backgroundLayout;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView messageTextView;

  private FragmentPlaceholderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout backgroundLayout,
      @NonNull ImageView imageView,
      @NonNull TextView messageTextView) {
    this.rootView = rootView;
    this.backgroundLayout = backgroundLayout;
    this.imageView = imageView;
    this.messageTextView = messageTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, no attach; the root gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root parent-derived layout params but returns the
    // root; attachToParent true requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaceholderBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // This cast throws ClassCastException before any id is checked if the root is not a
      // LinearLayout; id is first set on the next step, and every break follows an assignment.
      LinearLayout backgroundLayout = (LinearLayout) rootView;

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.messageTextView;
      TextView messageTextView = rootView.findViewById(id);
      if (messageTextView == null) {
        break missingId;
      }

      // Root and backgroundLayout are passed as the same object.
      return new FragmentPlaceholderBinding((LinearLayout) rootView,
          backgroundLayout,
          imageView,
          messageTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports imageView if both lookups fail, since it is checked first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
