// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_item_list.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.mobeta.android.dslv.DragSortListView;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Typed access to the root FrameLayout of R.layout.fragment_item_list, its DragSortListView and
 * the end-reorder button; instances come only from bind, which checks both.
 */
public final class FragmentItemListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Declared as DragSortListView, so bind's assignment fails with ClassCastException if the view
   * with that id is another list type.
   */
  @NonNull
  public final DragSortListView listView;

  @NonNull
  public final Button endReorderButton;

  private FragmentItemListBinding(@NonNull FrameLayout rootView,
      @NonNull DragSortListView listView,
      @NonNull Button endReorderButton) {
    this.rootView = rootView;
    this.listView = listView;
    this.endReorderButton = endReorderButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentItemListBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentItemListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the call returns the layout root, not parent; parent, when given, only
    // shapes the root's layout params, and attachToParent true needs it non-null.
    View root = inflater.inflate(R.layout.fragment_item_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentItemListBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // Lookups run list then button; whichever is first missing ends the block with id still
      // naming it.
      id = R.id.listView;
      DragSortListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.endReorderButton;
      Button endReorderButton = rootView.findViewById(id);
      if (endReorderButton == null) {
        break missingId;
      }

      return new FragmentItemListBinding((FrameLayout) rootView, listView, endReorderButton);
    }
    // Builds the message from the resource name of the id left set by the failing lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
