// Stand-in for Kakao AdFit (not servable here): banner load callbacks.
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
