// Hand-written in the shape of what the view binding compiler generates for
// res/layout/activity_info.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Holds the views of activity_info: the FrameLayout root, titleLayout and the refresh, bookmark
 * and shortcut buttons. The private constructor means instances come from bind() or inflate().
 */
public final class ActivityInfoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final Button refreshButton;

  @NonNull
  public final Button bookmarkButton;

  @NonNull
  public final Button shortcutButton;

  private ActivityInfoBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout titleLayout,
      @NonNull Button refreshButton,
      @NonNull Button bookmarkButton,
      @NonNull Button shortcutButton) {
    this.rootView = rootView;
    this.titleLayout = titleLayout;
    this.refreshButton = refreshButton;
    this.bookmarkButton = bookmarkButton;
    this.shortcutButton = shortcutButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added afterwards, which keeps
    // the inflated root, not the parent, as what bind() receives.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    // Lookups run in the order titleLayout, refreshButton, bookmarkButton, shortcutButton and stop
    // at the first null; with only shortcutButton absent, three lookups succeed, id ends as
    // R.id.shortcutButton and the exception names it.
    missingId: {
      id = R.id.titleLayout;
      LinearLayout titleLayout = rootView.findViewById(id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = rootView.findViewById(id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.bookmarkButton;
      Button bookmarkButton = rootView.findViewById(id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.shortcutButton;
      Button shortcutButton = rootView.findViewById(id);
      if (shortcutButton == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw ClassCastException.
      return new ActivityInfoBinding((FrameLayout) rootView,
          titleLayout,
          refreshButton,
          bookmarkButton,
          shortcutButton);
    }
    // getResourceName gives the id's full package:type/entry name, which the NullPointerException
    // carries as its message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
