// Stand-in for the Cauly ad SDK (not servable here): a banner view that loads no ad. When it is
// attached to a window with its settings, or resumed, it reports a failed request to its listener a
// network round trip later, as the SDK does when it cannot reach its server (none while paused or
// after destroy).
package com.fsn.cauly;

import android.content.Context;
import android.widget.RelativeLayout;

public class CaulyAdView extends RelativeLayout {
    private static final long FAILURE_DELAY_MS = 1000L;
    private static final int ERROR_NETWORK = -200;

    private CaulyAdInfo adInfo;
    private CaulyAdViewListener listener;
    private boolean paused;
    private boolean destroyed;
    private final Runnable request = new Runnable() {
        @Override
        public void run() {
            if (destroyed || paused || adInfo == null || listener == null) return;
            listener.onFailedToReceiveAd(CaulyAdView.this, ERROR_NETWORK, "no ad server in this build");
        }
    };

    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public void setAdViewListener(CaulyAdViewListener listener) {
        this.listener = listener;
    }

    private void request() {
        removeCallbacks(request);
        postDelayed(request, FAILURE_DELAY_MS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        request();
    }

    public void pause() {
        paused = true;
        removeCallbacks(request);
    }

    public void resume() {
        paused = false;
        if (isAttachedToWindow()) request();
    }

    public void destroy() {
        destroyed = true;
        removeCallbacks(request);
    }
}
