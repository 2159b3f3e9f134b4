// Stand-in for the InMobi SDK's banner, which can't be had here: an empty view whose load succeeds
// once the SDK is initialised with an account ID, and fails as an early refresh when it comes
// sooner than MIN_REFRESH_INTERVAL after the last success.
package com.inmobi.ads;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends View {

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner ad);

        void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status);

        void onAdInteraction(InMobiBanner ad, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner ad);

        void onAdDisplayed(InMobiBanner ad);

        void onAdDismissed(InMobiBanner ad);

        void onAdRewardActionCompleted(InMobiBanner ad, Map<Object, Object> params);
    }

    public static final long MIN_REFRESH_INTERVAL = 20000;

    private BannerAdListener listener = null;
    private Long lastLoad = null;

    /**
     * The placementId is ignored in this stub, unlike the InMobi SDK, which requests ads for that
     * placement.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    /**
     * Does nothing in this stub, while the InMobi SDK turns the banner's own periodic reloading on
     * or off.
     */
    public void setEnableAutoRefresh(boolean enabled) {}

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        long now = SystemClock.elapsedRealtime();
        InMobiAdRequestStatus.StatusCode failure = null;
        if (!InMobiSdk.isInitialized())
            failure = InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR;
        else if (lastLoad != null && now - lastLoad < MIN_REFRESH_INTERVAL)
            failure = InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST;
        else
            lastLoad = now;
        if (listener == null)
            return;
        if (failure == null)
            listener.onAdLoadSucceeded(this);
        else
            listener.onAdLoadFailed(this, new InMobiAdRequestStatus(failure));
    }
}
