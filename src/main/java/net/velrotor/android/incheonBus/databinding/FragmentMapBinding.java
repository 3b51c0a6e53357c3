// Hand-written in the shape of what the view binding compiler generates for
// res/layout/fragment_map.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * Typed access to the root LinearLayout of R.layout.fragment_map and six required children: a
 * FrameLayout, a TextView and four Buttons; instances come only from bind.
 */
public final class FragmentMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout toolsLayout;

  /**
   * Typed as TextView, so bind accepts any TextView, a Button included, under this id.
   */
  @NonNull
  public final TextView placeAutoCompleteButton;

  @NonNull
  public final Button zoomForLoadBusStopsButton;

  @NonNull
  public final Button switchButton;

  @NonNull
  public final Button myLocationButton;

  @NonNull
  public final Button fullscreenButton;

  /**
   * Private; parameter order mirrors the field order and bind's lookup order.
   */
  private FragmentMapBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout toolsLayout,
      @NonNull TextView placeAutoCompleteButton,
      @NonNull Button zoomForLoadBusStopsButton,
      @NonNull Button switchButton,
      @NonNull Button myLocationButton,
      @NonNull Button fullscreenButton) {
    this.rootView = rootView;
    this.toolsLayout = toolsLayout;
    this.placeAutoCompleteButton = placeAutoCompleteButton;
    this.zoomForLoadBusStopsButton = zoomForLoadBusStopsButton;
    this.switchButton = switchButton;
    this.myLocationButton = myLocationButton;
    this.fullscreenButton = fullscreenButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the inflater returns the layout's root rather than parent, and parent only
    // supplies layout params; a true attachToParent then calls addView, so parent must be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMapBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // Checked first, so a missing toolsLayout is reported even if later views are missing too.
      id = R.id.toolsLayout;
      FrameLayout toolsLayout = rootView.findViewById(id);
      if (toolsLayout == null) {
        break missingId;
      }

      id = R.id.placeAutoCompleteButton;
      TextView placeAutoCompleteButton = rootView.findViewById(id);
      if (placeAutoCompleteButton == null) {
        break missingId;
      }

      id = R.id.zoomForLoadBusStopsButton;
      Button zoomForLoadBusStopsButton = rootView.findViewById(id);
      if (zoomForLoadBusStopsButton == null) {
        break missingId;
      }

      id = R.id.switchButton;
      Button switchButton = rootView.findViewById(id);
      if (switchButton == null) {
        break missingId;
      }

      id = R.id.myLocationButton;
      Button myLocationButton = rootView.findViewById(id);
      if (myLocationButton == null) {
        break missingId;
      }

      // Final lookup; the constructor below is reached only when all six views were found.
      id = R.id.fullscreenButton;
      Button fullscreenButton = rootView.findViewById(id);
      if (fullscreenButton == null) {
        break missingId;
      }

      // The root cast is the one step not guarded by a lookup and throws ClassCastException for a
      // non-LinearLayout root.
      return new FragmentMapBinding((LinearLayout) rootView,
          toolsLayout,
          placeAutoCompleteButton,
          zoomForLoadBusStopsButton,
          switchButton,
          myLocationButton,
          fullscreenButton);
    }
    // Resolves the id of the first failed lookup to its resource name, e.g. R.id.switchButton when
    // the tools, text and zoom views exist but the switch button does not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
