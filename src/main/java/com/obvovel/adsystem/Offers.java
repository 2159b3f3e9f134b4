/*
 * Turns offer data pushed to this module into calls on an IOffers listener, queued through
 * AdSystem.AddCallback instead of being called directly. Refresh handles live data, and
 * RefreshFromCache replays saved data with its times shortened by the minutes elapsed since
 * saving. lastOfferType, shared by both methods, remembers whether an offer was active, so
 * OnOffersExpired fires only when an active offer disappears.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

@Keep
public class Offers extends Module {

    /**
     * Same value, 1, as OFFER_HALF_OF_GAME_COST.
     */
    @Deprecated
    public static final int OFFER_HALf_OF_GAME_COST = 1;

    public static final int OFFER_HALF_OF_GAME_COST = 1;
    public static final int OFFER_RESERVED = 2;
    public static final int OFFER_BUY_FOR_HALF_PRICE = 3;
    public static final int OFFER_SPECIAL_GAME = 4;
    public static final int OFFER_AMAZON_FULL_GAME_SALE = 5;
    public static final int OFFER_AMAZON_POINTS_FOR_FREE = 6;
    public static final int OFFER_AMAZON_CE_UPGRADE_FOR_FREE = 7;

    /**
     * OfferID of the last offer passed on, where 0 means none is active.
     */
    private int lastOfferType = 0;
    @Nullable
    final IOffers listener;

    @Keep
    public Offers(@NonNull Communicator comm, @Nullable IOffers listener) {
        super(comm, "Offers");
        this.listener = listener;
        PostInit();
    }

    @Override
    protected void Refresh(int refreshId, @NonNull final JSONObject data) {
        // Each key is read with 0 as the fallback, and a type of 0 means there is no current
        // offer.
        final int id = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int type = Utils.OptIntFormJson(data, "OfferID", 0);
        final int time = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int nextOfferType = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferStart = Utils.OptIntFormJson(data, "NextOfferTime", 0);
        // An update is queued whenever a type is present. With no type, an expiry is queued only
        // if the previous refresh had an offer, so repeated empty refreshes stay silent. For
        // example, types 4, 0, 0 give one update and then one expiry.
        if (type != 0) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    // The listener is checked when the callback runs, not when it is queued.
                    if (listener != null)
                        listener.OnOffersUpdate(id, type, time, data.optString("OfferData"));

                }
            });
        } else if (lastOfferType != 0) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnOffersExpired();

                }
            });
        }
        // The next-offer notice does not depend on the current offer and is sent whenever
        // NextOfferID is non-zero.
        if (nextOfferType != 0) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnOffersUpdateNext(nextOfferType, nextOfferStart);

                }
            });
        }
        lastOfferType = type;
    }

    @Override
    protected void RefreshFromCache(@NonNull final JSONObject data, long saveTime, long savedUptime) {
        final int id = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int type = Utils.OptIntFormJson(data, "OfferID", 0);
        final int time = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int nextOfferType = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferStart = Utils.OptIntFormJson(data, "NextOfferTime", 0);
        long current = System.currentTimeMillis();
        // Minutes elapsed since the data was cached
        int diff = (int) ((current - saveTime) / 60000);
        // With no cached offer, lastOfferType is left as it is.
        if (type != 0) {
            // OfferTime saved 30 minutes ahead and read 12 minutes later gives 18 minutes left and
            // an update. Read 35 minutes later it gives -5, so the offer is dropped and
            // lastOfferType resets to 0 without any expiry callback.
            final int timeLeft = time - diff;
            if (timeLeft > 0) {
                lastOfferType = type;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnOffersUpdate(id, type, timeLeft, data.optString("OfferData"));

                    }
                });
            } else
                lastOfferType = 0;
        }
        if (nextOfferType != 0) {
            // The upcoming offer gets the same shift by elapsed minutes, and a start at or below 0
            // is not reported.
            final int offerStart = nextOfferStart - diff;
            if (offerStart > 0) {
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.OnOffersUpdateNext(nextOfferType, offerStart);
                    }
                });
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Keep
    public interface IOffers {
        void OnOffersUpdate(int offerId, int type, int time, @NonNull String offerData);

        void OnOffersExpired();

        void OnOffersUpdateNext(int offerType, int offerStart);
    }
}
