// Stand-in for Google AdMob (not servable here): what initialization reports (nothing to report here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
