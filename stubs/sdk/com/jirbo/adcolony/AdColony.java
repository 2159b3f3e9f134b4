// Stand-in for the AdColony SDK, which can't be had here: only the members the library calls, with
// no ads. It keeps what configure is given and the activity between resume and pause.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {

    private static String appId = null;
    private static String zoneId = null;
    /** The activity resumed last; null while paused. */
    public static Activity activity = null;
    /** The settings string configure was given last. */
    public static String clientOptions = null;

    public static void configure(Activity activity, String clientOptions, String appId, String zoneId) {
        AdColony.activity = activity;
        AdColony.clientOptions = clientOptions;
        AdColony.appId = appId;
        AdColony.zoneId = zoneId;
    }

    /**
     * Only "active" or "invalid" in this stub, while the AdColony SDK also reports other zone
     * states, such as loading or off.
     */
    public static String statusForZone(String zoneId) {
        return appId != null && zoneId.equals(AdColony.zoneId) ? "active" : "invalid";
    }

    public static void resume(Activity activity) {
        AdColony.activity = activity;
    }

    public static void pause() {
        activity = null;
    }
}
