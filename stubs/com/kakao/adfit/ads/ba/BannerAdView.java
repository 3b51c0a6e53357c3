// Stand-in for Kakao AdFit (not servable here): an empty banner view whose every load fails.
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {
    /** See the AdMob stand-in: failures come after a pause so the app's ad rotation does not spin. */
    private static final long FAILURE_DELAY_MS = 1000L;
    private static final int ERROR_NO_CLIENT_ID = 1;
    private static final int ERROR_NO_AD_SERVER = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private String clientId;
    private boolean destroyed;
    private final Runnable fail = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailed(clientId == null || clientId.isEmpty() ? ERROR_NO_CLIENT_ID : ERROR_NO_AD_SERVER);
            }
        }
    };

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /** Loads nothing: reports failure later on the main looper (nothing after destroy). */
    public void loadAd() {
        if (destroyed) return;
        handler.removeCallbacks(fail);
        handler.postDelayed(fail, FAILURE_DELAY_MS);
    }

    public void pause() {
        // Nothing is shown or refreshed, so there is nothing to pause.
    }

    public void resume() {
        // Nothing to resume.
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(fail);
    }
}
