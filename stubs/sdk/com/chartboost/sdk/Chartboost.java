// Stand-in for the Chartboost SDK, which can't be had here: only the members the library calls,
// with no ads shown. A cached location is shown once, displayed then dismissed at once.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

    private static ChartboostDelegate delegate = new ChartboostDelegate() {};
    private static final Set<String> cached = new HashSet<>();
    /** The last lifecycle call the host activity made: "create", "start", ... "destroy". */
    public static String state = null;

    /**
     * The app ID and signature are ignored in this stub and it only forgets cached locations,
     * while the Chartboost SDK uses them to start its session.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        cached.clear();
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }

    public static void setLoggingLevel(CBLogging.Level level) {}

    public static void onCreate(Activity activity) {
        state = "create";
    }

    public static void onStart(Activity activity) {
        state = "start";
    }

    public static void onResume(Activity activity) {
        state = "resume";
    }

    public static void onPause(Activity activity) {
        state = "pause";
    }

    public static void onStop(Activity activity) {
        state = "stop";
    }

    public static void onDestroy(Activity activity) {
        state = "destroy";
    }

    public static void cacheInterstitial(String location) {
        if (delegate.shouldRequestInterstitial(location)) {
            cached.add(location);
            delegate.didCacheInterstitial(location);
        }
    }

    public static void showInterstitial(String location) {
        if (!cached.contains(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayInterstitial(location)) {
            cached.remove(location);
            delegate.didDisplayInterstitial(location);
            delegate.didDismissInterstitial(location);
        }
    }
}
