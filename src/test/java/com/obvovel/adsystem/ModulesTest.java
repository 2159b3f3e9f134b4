/*
 * Checks how a Communicator passes back-end data to the modules registered on it, and how a later
 * Communicator on the same connection restores that data from the cache. Each test runs against a
 * TestBackEnd whose reply is one JSON object keyed by module name, after TestSupport.Start has
 * reset and restarted the system. RecordingModule and OffersRecorder turn module and listener
 * calls into strings. The Offers tests also call Refresh and RefreshFromCache directly, to check
 * expiry and how cached times are reduced by the whole minutes since saving.
 */
package com.obvovel.adsystem;

import static com.obvovel.adsystem.TestSupport.NewActivity;
import static com.obvovel.adsystem.TestSupport.Start;
import static com.obvovel.adsystem.TestSupport.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Module data from the back end and its cache, and the offers built on it. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * Registers under the name Recording, which is the key of its part in the back end's reply.
     * The cache restore a later test sees must happen within this constructor, because those calls
     * are checked with no wait.
     */
    static class RecordingModule extends Module {
        /**
         * Copy-on-write because the test thread polls the list while callbacks may arrive from
         * another thread.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        long saveTime;

        RecordingModule(Communicator communicator) {
            super(communicator, "Recording");
            PostInit();
        }

        @Override
        protected void Refresh(int refreshId, JSONObject data) {
            calls.add(refreshId + " " + data);
        }

        @Override
        protected void RefreshFromCache(JSONObject data, long saveTime, long savedUptime) {
            this.saveTime = saveTime;
            calls.add("cache " + data);
        }
    }

    static class OffersRecorder implements Offers.IOffers {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void OnOffersUpdate(int offerId, int type, int time, String offerData) {
            calls.add("update " + offerId + " " + type + " " + time + " " + offerData);
        }

        @Override
        public void OnOffersExpired() {
            calls.add("expired");
        }

        @Override
        public void OnOffersUpdateNext(int offerType, int offerStart) {
            calls.add("next " + offerType + " " + offerStart);
        }
    }

    /**
     * Offer 3 has 30 minutes left, data half and OfferUID 7, and offer 4 is due in 120 minutes.
     * The listener should report these as update 7 3 30 half and next 4 120.
     */
    private static final String OFFERS = "{\"OfferUID\":7,\"OfferID\":3,\"OfferTime\":30,\"OfferData\":\"half\","
            + "\"NextOfferID\":4,\"NextOfferTime\":120}";

    private TestBackEnd backEnd;
    private Connection connection;

    @Before
    public void setUp() throws Exception {
        // The reply holds both the Offers and the Recording part, so one back end serves every
        // test here.
        backEnd = new TestBackEnd("{\"Offers\":" + OFFERS + ",\"Recording\":{\"a\":1}}");
        connection = new Connection(backEnd.address);
        // Start clears the device id and waits for a new one, which the first request is later
        // checked to carry.
        Start(NewActivity(), AdSystem.EMarket.GOOGLE, new HashMap<>(), null);
    }

    @After
    public void tearDown() {
        backEnd.server.stop(0);
    }

    @Test
    public void refreshHandsEachModuleItsPartAndANewCommunicatorRestoresIt() throws Exception {
        Communicator communicator = new Communicator(connection);
        RecordingModule module = new RecordingModule(communicator);
        // Each Refresh gets the next refresh id, counting from 1, and the module receives only its
        // own part of the reply.
        communicator.Refresh();
        WaitFor(() -> module.calls.size() == 1);
        communicator.Refresh();
        WaitFor(() -> module.calls.size() == 2);
        assertEquals(List.of("1 {\"a\":1}", "2 {\"a\":1}"), module.calls);
        assertEquals(Device.GENERATED_DEVICE_ID, new JSONObject(backEnd.received.get(0)).getString("GENERATED_DEVICE_ID"));

        long now = System.currentTimeMillis();
        // A new Communicator on the same connection hands the saved part to the module at
        // construction. Its save time must fall within the last ten seconds.
        RecordingModule later = new RecordingModule(new Communicator(connection));
        assertEquals(List.of("cache {\"a\":1}"), later.calls);
        assertTrue(later.saveTime <= now && later.saveTime > now - 10000);
    }

    @Test
    public void offersComeFromTheBackEndAndFromTheCache() throws Exception {
        Communicator communicator = new Communicator(connection);
        OffersRecorder listener = new OffersRecorder();
        new Offers(communicator, listener);
        communicator.Refresh();
        // One reply yields two calls: the current offer first, then the next one.
        WaitFor(() -> listener.calls.size() == 2);
        assertEquals(List.of("update 7 3 30 half", "next 4 120"), listener.calls);

        OffersRecorder cached = new OffersRecorder();
        // The second Offers gets the same two calls from the cache alone, with no Refresh. The
        // times match because under a minute has passed since saving.
        new Offers(new Communicator(connection), cached);
        WaitFor(() -> cached.calls.size() == 2);
        assertEquals(listener.calls, cached.calls);
    }

    @Test
    public void anEmptyRefreshExpiresOnlyAnActiveOffer() throws Exception {
        OffersRecorder listener = new OffersRecorder();
        Offers offers = new Offers(new Communicator(connection), listener);
        // An empty refresh with no active offer reports nothing. The offer from refresh 2 lacks
        // OfferUID and OfferData, so it is reported as 0 and an empty string. Refresh 3 expires
        // it, and refresh 4 finds nothing left to expire.
        offers.Refresh(1, new JSONObject());
        offers.Refresh(2, new JSONObject("{\"OfferID\":3,\"OfferTime\":30}"));
        offers.Refresh(3, new JSONObject());
        offers.Refresh(4, new JSONObject());
        assertEquals(List.of("update 0 3 30 ", "expired"), listener.calls);
    }

    @Test
    public void cachedTimesLoseTheMinutesElapsedAndAnOfferWhoseTimeIsUpIsDropped() throws Exception {
        OffersRecorder listener = new OffersRecorder();
        Offers offers = new Offers(new Communicator(connection), listener);
        // Twelve minutes and one second ago, so 12 whole minutes are taken off each time: 30
        // becomes 18 and 120 becomes 108.
        long twelveMinutesAgo = System.currentTimeMillis() - 12 * 60000 - 1000;
        offers.RefreshFromCache(new JSONObject(OFFERS), twelveMinutesAgo, 0);
        assertEquals(List.of("update 7 3 18 half", "next 4 108"), listener.calls);

        listener.calls.clear();
        // With 12 minutes on both offers, the 12 elapsed minutes use them up, so neither is
        // reported. The empty refresh that follows then has no active offer to expire.
        offers.RefreshFromCache(new JSONObject("{\"OfferID\":3,\"OfferTime\":12,\"NextOfferID\":4,\"NextOfferTime\":12}"),
                twelveMinutesAgo, 0);
        offers.Refresh(1, new JSONObject());
        assertEquals(List.of(), listener.calls);
    }
}
