// Hand-written in the shape of what the view binding compiler generates for
// res/layout/activity_wrapper_for_ads.xml; keep it in step with that layout.
package net.velrotor.android.incheonBus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.gms.ads.AdView;
import com.kakao.adfit.ads.ba.BannerAdView;
import java.lang.NullPointerException;
import java.lang.Override;
import java.lang.String;
import net.velrotor.android.incheonBus.R;

/**
 * Holds the views of activity_wrapper_for_ads: the LinearLayout root and the two banner views
 * adfitAdView and admobAdView, each of a different banner library's view type. Instances are
 * created by bind() or inflate().
 */
public final class ActivityWrapperForAdsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BannerAdView adfitAdView;

  @NonNull
  public final AdView admobAdView;

  private ActivityWrapperForAdsBinding(@NonNull LinearLayout rootView,
      @NonNull BannerAdView adfitAdView,
      @NonNull AdView admobAdView) {
    this.rootView = rootView;
    this.adfitAdView = adfitAdView;
    this.admobAdView = admobAdView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWrapperForAdsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWrapperForAdsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and then added to parent by hand, so what bind() checks is
    // this layout's root and not parent.
    View root = inflater.inflate(R.layout.activity_wrapper_for_ads, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWrapperForAdsBinding bind(@NonNull View rootView) {
    // Each view is looked up by its id; the first one missing is reported by name.
    int id;
    // adfitAdView is looked up first; if it is missing, admobAdView is never searched and id still
    // holds R.id.adfitAdView for the message.
    missingId: {
      id = R.id.adfitAdView;
      BannerAdView adfitAdView = rootView.findViewById(id);
      if (adfitAdView == null) {
        break missingId;
      }

      id = R.id.admobAdView;
      AdView admobAdView = rootView.findViewById(id);
      if (admobAdView == null) {
        break missingId;
      }

      // The root must be a LinearLayout, else this cast throws ClassCastException.
      return new ActivityWrapperForAdsBinding((LinearLayout) rootView, adfitAdView, admobAdView);
    }
    // getResourceName gives the id's full package:type/entry name, which is appended to the fixed
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
