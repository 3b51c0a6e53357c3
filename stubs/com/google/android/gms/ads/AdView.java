// Stand-in for Google AdMob (not servable here): an empty banner view whose every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /**
     * A failed load is reported this long after loadAd, as a network round trip would be. The app
     * asks the next network as soon as one fails, so an immediate report would spin the rotation
     * without pause (and never let a test's looper run dry).
     */
    private static final long FAILURE_DELAY_MS = 1000L;
    private static final int ERROR_NO_AD_SERVER = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;
    private final Runnable fail = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(ERROR_NO_AD_SERVER, "no ad server in this build"));
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Loads nothing: reports failure later on the main looper (nothing after destroy). */
    public void loadAd(AdRequest request) {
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
