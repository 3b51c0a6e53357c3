// Hand-written in the shape of what the view binding compiler generates for
// res/layout/view_area_item.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
 * Typed access to one area row inflated from R.layout.view_area_item: its root LinearLayout,
 * image, label and checkbox; instances come only from bind.
 */
public final class ViewAreaItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final CheckBox checkBox;

  /**
   * Private, so all three views have passed bind's null checks before a binding exists.
   */
  private ViewAreaItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView,
      @NonNull TextView textView,
      @NonNull CheckBox checkBox) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.textView = textView;
    this.checkBox = checkBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAreaItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the row gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAreaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the row take parent's layout params while the call
    // returns the row itself; attachToParent true adds it via addView and so needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_area_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAreaItemBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // Order is image, text, checkbox; with several missing, the earliest in that order is named.
      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.checkBox;
      // A view with this id that is not a CheckBox makes the assignment throw ClassCastException
      // instead of yielding null.
      CheckBox checkBox = rootView.findViewById(id);
      if (checkBox == null) {
        break missingId;
      }

      return new ViewAreaItemBinding((LinearLayout) rootView, imageView, textView, checkBox);
    }
    // Looks up the resource name of whichever id broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
