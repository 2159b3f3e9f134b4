// Stand-in for the InMobi SDK, which can't be had here: only the members the library calls. It
// keeps the account ID that banners need to load.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    public enum LogLevel {NONE, DEBUG}

    private static String accountId = null;

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static boolean isInitialized() {
        return accountId != null && !accountId.isEmpty();
    }

    public static void setLogLevel(LogLevel level) {}

    /**
     * A fixed string in this stub, not the SDK's version.
     */
    public static String getVersion() {
        return "stand-in";
    }
}
