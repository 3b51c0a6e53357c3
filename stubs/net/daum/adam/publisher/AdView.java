// Stand-in for Daum AdAM (not servable here): a banner view that loads no ad. Each time it gets a
// client id, is shown or enabled, it reports a failed request to its OnAdFailedListener a network
// round trip later, as the SDK does when it cannot reach its server (none after pause or destroy).
package net.daum.adam.publisher;

import android.content.Context;
import android.widget.RelativeLayout;

import net.daum.adam.publisher.impl.AdError;

public class AdView extends RelativeLayout {
    private static final long FAILURE_DELAY_MS = 1000L;

    public interface OnAdClickedListener {
        void OnAdClicked();
    }

    public interface OnAdFailedListener {
        void OnAdFailed(AdError error, String message);
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded();
    }

    public enum AnimationType {
        FLIP_HORIZONTAL
    }

    private String clientId;
    private int requestInterval;
    private AnimationType animationType;
    private OnAdClickedListener clickedListener;
    private OnAdFailedListener failedListener;
    private OnAdLoadedListener loadedListener;
    private boolean paused;
    private boolean destroyed;
    private final Runnable request = new Runnable() {
        @Override
        public void run() {
            if (destroyed || paused || clientId == null || !isShown() || !isEnabled()) return;
            if (failedListener != null) failedListener.OnAdFailed(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED, "no ad server in this build");
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
        request();
    }

    public void setRequestInterval(int seconds) {
        requestInterval = seconds;
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setOnAdClickedListener(OnAdClickedListener listener) {
        clickedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
        failedListener = listener;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        loadedListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) request();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) request();
    }

    private void request() {
        removeCallbacks(request);
        postDelayed(request, FAILURE_DELAY_MS);
    }

    public void pause() {
        paused = true;
        removeCallbacks(request);
    }

    public void destroy() {
        destroyed = true;
        removeCallbacks(request);
    }
}
