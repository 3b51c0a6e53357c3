// Hand-written in the shape of what the view binding compiler generates for
// res/layout/activity_search.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Holds the views of activity_search: the LinearLayout root, the editText field, filterTypeButton
 * and areaSelectButton. The constructor is private, so bind() and inflate() are the only ways to
 * get one.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final Button filterTypeButton;

  @NonNull
  public final Button areaSelectButton;

  private ActivitySearchBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editText,
      @NonNull Button filterTypeButton,
      @NonNull Button areaSelectButton) {
    this.rootView = rootView;
    this.editText = editText;
    this.filterTypeButton = filterTypeButton;
    this.areaSelectButton = areaSelectButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the root is added to parent afterwards so that bind() gets the
    // search layout's root rather than parent.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    // Each break leaves id at the lookup that failed; with editText and filterTypeButton present
    // but areaSelectButton missing, two views are found, id is R.id.areaSelectButton and the
    // exception names it.
    missingId: {
      id = R.id.editText;
      EditText editText = rootView.findViewById(id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.filterTypeButton;
      Button filterTypeButton = rootView.findViewById(id);
      if (filterTypeButton == null) {
        break missingId;
      }

      id = R.id.areaSelectButton;
      Button areaSelectButton = rootView.findViewById(id);
      if (areaSelectButton == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root and throws ClassCastException otherwise.
      return new ActivitySearchBinding((LinearLayout) rootView,
          editText,
          filterTypeButton,
          areaSelectButton);
    }
    // The message joins the fixed text with the id's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
