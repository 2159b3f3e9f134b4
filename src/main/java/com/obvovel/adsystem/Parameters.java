/*
 * Constants for the integer keys of the settings map. A provider's key base is its EProviders
 * ordinal shifted left by 8, so its flags sit at the base and up to 255 settings follow. For
 * example, CHARTBOOST is ordinal 5, so its flags key is 1280 and its ID and signature are 1281 and
 * 1282.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;

/**
 * Keys of the provider settings map given to AdSystem. A provider's flags live under its id << 8,
 * its settings right after them.
 */
@Keep
public class Parameters {

    @Keep
    public enum EProviders {
        /**
         * Order matters: the ordinals are the ids behind EKey and the flags keys, so inserting or
         * moving an entry shifts the keys of every entry after it.
         */
        ADCOLONY, ADDUPLEX, ADMOB, ADWORDS, AMAZON, CHARTBOOST, FLURRY, IAD, INMOBI, MILLENNIAL,
        OBVOVEL, SPONSORPAY, TAPJOY, TUNE;

        @Keep
        public int asInt() {
            return ordinal();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Keep
    public static class EKey {
        public static final int ADCOLONY_APP_ID = (0 << 8) + 1;
        public static final int ADCOLONY_VIDEO_ZONE_ID = (0 << 8) + 2;
        public static final int CHARTBOOST_ID = (5 << 8) + 1;
        public static final int CHARTBOOST_SIGNATURE = (5 << 8) + 2;
        public static final int INMOBI_APP_ID = (8 << 8) + 1;
        public static final int INMOBI_PLACEMENT_ID = (8 << 8) + 2;
    }

    // ---------------------------------------------------------------------------------------------

    @Keep
    public static class EFlags {
        /**
         * Bits that can be combined: as the registry tests show, a provider's flags must hold
         * every bit asked for, so a mask of 3 needs both.
         */
        public static final int BANNERS = 1;
        public static final int INTERSTITIALS = 2;
    }
}
