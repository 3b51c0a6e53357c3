// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_main.xml; keep it in step with that layout.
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
 * Typed access to the root LinearLayout of R.layout.fragment_main and its six buttons; bind fills
 * every field, so a built binding never holds a null button.
 */
public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button noticeButton;

  @NonNull
  public final Button updateButton;

  @NonNull
  public final Button menuButton;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final Button mapButton;

  @NonNull
  public final Button nearBusStopsButton;

  /**
   * Private, so only bind, after all six lookups succeed, can create an instance; parameters
   * follow the field order.
   */
  private FragmentMainBinding(@NonNull LinearLayout rootView,
      @NonNull Button noticeButton,
      @NonNull Button updateButton,
      @NonNull Button menuButton,
      @NonNull Button searchButton,
      @NonNull Button mapButton,
      @NonNull Button nearBusStopsButton) {
    this.rootView = rootView;
    this.noticeButton = noticeButton;
    this.updateButton = updateButton;
    this.menuButton = menuButton;
    this.searchButton = searchButton;
    this.mapButton = mapButton;
    this.nearBusStopsButton = nearBusStopsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, the form for when the caller adds the
    // root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false gives the root parent's layout params while still
    // returning the root; addView follows only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // Lookups go notice, update, menu, search, map, near-bus-stops; with several missing, only
      // the first in that order is reported.
      id = R.id.noticeButton;
      Button noticeButton = rootView.findViewById(id);
      if (noticeButton == null) {
        break missingId;
      }

      id = R.id.updateButton;
      Button updateButton = rootView.findViewById(id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.menuButton;
      Button menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.searchButton;
      Button searchButton = rootView.findViewById(id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.mapButton;
      Button mapButton = rootView.findViewById(id);
      if (mapButton == null) {
        break missingId;
      }

      // Last check; getting past it means all six buttons exist.
      id = R.id.nearBusStopsButton;
      Button nearBusStopsButton = rootView.findViewById(id);
      if (nearBusStopsButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, after every lookup
      // has already succeeded.
      return new FragmentMainBinding((LinearLayout) rootView,
          noticeButton,
          updateButton,
          menuButton,
          searchButton,
          mapButton,
          nearBusStopsButton);
    }
    // id still holds the failing lookup's id, for example R.id.menuButton when the notice and
    // update buttons exist but the menu button does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
