package com.obvovel.adsystem;

import android.support.annotation.Keep;

/**
 * The keys of the parameter maps the game hands to the Communicator, the modules and the providers, and
 * the enums that cross to the game as ints.
 */
@Keep
public class Parameters
{
    @Keep
    public static final class EKey
    {
        /** String: the ad server's addresses, tried in order, separated by ',' or '|'. */
        public static final int COMMUNICATOR_ADDRESSES                  = 0x010100;
        /** String: the secret the requests and answers are signed with. */
        public static final int COMMUNICATOR_SHARED_SECRET              = 0x010101;
        /** Integer: an ELogLevels ordinal. */
        public static final int COMMUNICATOR_LOG_LEVEL                  = 0x010102;

        public static final int TUNE_ADVERTISER_ID                      = 0x010200;
        public static final int TUNE_CONVERSION_KEY                     = 0x010201;
        public static final int TUNE_PACKAGE_NAME                       = 0x010202;
        /** Integer: 1 turns automatic purchase measurement on. */
        public static final int TUNE_AUTOMATIC_PURCHASE_MEASUREMENT     = 0x010203;

        /** String: the ad unit of the rewarded video. */
        public static final int ADMOB_VIDEO_AD_UNIT                     = 0x010300;

        /** String: the languages of the interstitial's packages. */
        public static final int OBVOVEL_INTERSTITIAL_LANGUAGES          = 0x010700;
    }

    @Keep
    public enum EProviders
    {
        TUNE(1),
        ADMOB(2);

        private final int value;
        EProviders(int value) { this.value = value; }
        public int asInt() { return value; }
    }

    /** Ordered from quiet to verbose: a level is enabled up to the Communicator's level. */
    @Keep
    public enum ELogLevels
    {
        NONE,
        ERRORS,
        ALL
    }
}
