// Hand-written in the shape of what the view binding compiler generates for
// res/layout/view_item.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Typed access to an item row inflated from R.layout.view_item: a root FrameLayout over a
 * container with area and type icons, title and subtitle, two content slots each made of a
 * FrameLayout, background image and text, a progress bar, a more-menu button and a reorder image;
 * bind builds every instance.
 */
public final class ViewItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final ImageView areaIconImageView;

  @NonNull
  public final ImageView typeImageView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final TextView subtitleTextView;

  /**
   * First of two parallel content slots; contentLayout2, contentBackgroundImageView2 and
   * contentTextView2 form the second with the same view types.
   */
  @NonNull
  public final FrameLayout contentLayout1;

  @NonNull
  public final ImageView contentBackgroundImageView1;

  @NonNull
  public final TextView contentTextView1;

  @NonNull
  public final FrameLayout contentLayout2;

  @NonNull
  public final ImageView contentBackgroundImageView2;

  @NonNull
  public final TextView contentTextView2;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button moreMenuButton;

  /**
   * Last field and last lookup in bind, so its absence is reported only when every other child is
   * present.
   */
  @NonNull
  public final ImageView reorderImageView;

  /**
   * Private; the fourteen child parameters follow the field order, and bind passes them in that
   * same order, so adding a view means changing fields, parameters, assignments and bind together.
   */
  private ViewItemBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout containerLayout,
      @NonNull ImageView areaIconImageView,
      @NonNull ImageView typeImageView,
      @NonNull TextView titleTextView,
      @NonNull TextView subtitleTextView,
      @NonNull FrameLayout contentLayout1,
      @NonNull ImageView contentBackgroundImageView1,
      @NonNull TextView contentTextView1,
      @NonNull FrameLayout contentLayout2,
      @NonNull ImageView contentBackgroundImageView2,
      @NonNull TextView contentTextView2,
      @NonNull ProgressBar progressBar,
      @NonNull Button moreMenuButton,
      @NonNull ImageView reorderImageView) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.areaIconImageView = areaIconImageView;
    this.typeImageView = typeImageView;
    this.titleTextView = titleTextView;
    this.subtitleTextView = subtitleTextView;
    this.contentLayout1 = contentLayout1;
    this.contentBackgroundImageView1 = contentBackgroundImageView1;
    this.contentTextView1 = contentTextView1;
    this.contentLayout2 = contentLayout2;
    this.contentBackgroundImageView2 = contentBackgroundImageView2;
    this.contentTextView2 = contentTextView2;
    this.progressBar = progressBar;
    this.moreMenuButton = moreMenuButton;
    this.reorderImageView = reorderImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the row has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent with attach false yields layout params from parent but returns the row root,
    // not parent; when attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.view_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewItemBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    missingId: {
      // Fourteen lookups run in field order; each one that comes back null breaks out at once, so
      // later ids are not checked.
      id = R.id.containerLayout;
      LinearLayout containerLayout = rootView.findViewById(id);
      if (containerLayout == null) {
        break missingId;
      }

      id = R.id.areaIconImageView;
      ImageView areaIconImageView = rootView.findViewById(id);
      if (areaIconImageView == null) {
        break missingId;
      }

      id = R.id.typeImageView;
      ImageView typeImageView = rootView.findViewById(id);
      if (typeImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.subtitleTextView;
      TextView subtitleTextView = rootView.findViewById(id);
      if (subtitleTextView == null) {
        break missingId;
      }

      // The two content slots are checked in full one after the other: layout, background image,
      // then text for slot 1, then the same for slot 2.
      id = R.id.contentLayout1;
      FrameLayout contentLayout1 = rootView.findViewById(id);
      if (contentLayout1 == null) {
        break missingId;
      }

      id = R.id.contentBackgroundImageView1;
      ImageView contentBackgroundImageView1 = rootView.findViewById(id);
      if (contentBackgroundImageView1 == null) {
        break missingId;
      }

      id = R.id.contentTextView1;
      TextView contentTextView1 = rootView.findViewById(id);
      if (contentTextView1 == null) {
        break missingId;
      }

      id = R.id.contentLayout2;
      FrameLayout contentLayout2 = rootView.findViewById(id);
      if (contentLayout2 == null) {
        break missingId;
      }

      id = R.id.contentBackgroundImageView2;
      ImageView contentBackgroundImageView2 = rootView.findViewById(id);
      if (contentBackgroundImageView2 == null) {
        break missingId;
      }

      id = R.id.contentTextView2;
      TextView contentTextView2 = rootView.findViewById(id);
      if (contentTextView2 == null) {
        break missingId;
      }

      // If both progressBar and moreMenuButton are missing, the message names progressBar, which
      // is checked first.
      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.moreMenuButton;
      Button moreMenuButton = rootView.findViewById(id);
      if (moreMenuButton == null) {
        break missingId;
      }

      // Last lookup; passing it means all fourteen children exist.
      id = R.id.reorderImageView;
      ImageView reorderImageView = rootView.findViewById(id);
      if (reorderImageView == null) {
        break missingId;
      }

      // The FrameLayout cast is the only unchecked step and throws ClassCastException if the row
      // root has another type.
      return new ViewItemBinding((FrameLayout) rootView,
          containerLayout,
          areaIconImageView,
          typeImageView,
          titleTextView,
          subtitleTextView,
          contentLayout1,
          contentBackgroundImageView1,
          contentTextView1,
          contentLayout2,
          contentBackgroundImageView2,
          contentTextView2,
          progressBar,
          moreMenuButton,
          reorderImageView);
    }
    // For example, with every view up to contentLayout2 present but contentBackgroundImageView2
    // missing, id holds R.id.contentBackgroundImageView2 and that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
