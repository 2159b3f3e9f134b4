/*
 * Checks Request against a TestBackEnd on 127.0.0.1. Sync returns the body or null, while Start
 * reports to a Listener subclass whose calls are recorded. Request.Data merges default data, reset
 * here to a single device name, into the JSON it sends. The back end's Content-Hash decides
 * whether a reply is accepted. Tests cover retries on gateway timeouts, moving on past an address
 * that refuses connections, cancelling during retries, and a listener that rejects the reply in
 * OnResponseReceived.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pair;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Requests to a back end on 127.0.0.1 that answers with a given status, body and Content-Hash. */
public class RequestTest {

    private static final String BODY = "{\"Offers\":{}}";

    private TestBackEnd backEnd;
    private String address;

    @Before
    public void setUp() throws Exception {
        backEnd = new TestBackEnd(BODY);
        address = backEnd.address;
        // The defaults are static, so they are reset to DEVICE_NAME device here whatever an
        // earlier test or Start left in them.
        Request.Data.ResetDefaultData(new JSONObject("{\"DEVICE_NAME\":\"device\"}"));
    }

    @After
    public void tearDown() {
        backEnd.server.stop(0);
    }

    /**
     * Binds a free port and closes it when the try ends, so nothing listens at the returned
     * address and connecting to it is refused.
     */
    private static String ClosedAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Records each call; done counts down on the last call a request makes. */
    static class Recorder extends Request.Listener {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * When false, OnResponseReceived rejects the reply and counts down itself, because no
         * validation call follows.
         */
        boolean validate = true;

        @Override
        protected void OnRequestCanceled() {
            calls.add("canceled");
            done.countDown();
        }

        @Override
        protected void OnRequestFailed(Error error) {
            calls.add("failed");
            done.countDown();
        }

        @Override
        protected boolean OnResponseReceived(Pair<String, String> data) {
            calls.add("received");
            if (!validate)
                done.countDown();
            return validate;
        }

        @Override
        protected void OnResponseValidationFailed(Pair<String, String> data) {
            calls.add("invalid");
            done.countDown();
        }

        @Override
        protected void OnResponseValidated(String data) {
            calls.add("valid " + data);
            done.countDown();
        }

        List<String> Await() throws InterruptedException {
            // Ten seconds bounds the wait; if the last call never comes, the assertion fails the
            // test.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return calls;
        }
    }

    /**
     * The listener is set before Start, so the first callback already has somewhere to go.
     */
    private Recorder Start(Request request, boolean validate) {
        Recorder recorder = new Recorder();
        recorder.validate = validate;
        request.SetListener(recorder);
        request.Start();
        return recorder;
    }

    // ---------------------------------------------------------------------------------------------

    @Test
    public void syncSendsTheDataWithTheDefaultsAndAnswersTheValidatedBody() throws Exception {
        // The body the back end received must equal the data merged with the defaults, written out
        // the way JSONObject.toString orders the keys.
        assertEquals(BODY, new Request(new Request.Data(new JSONObject("{\"a\":1}")), new Connection(address)).Sync());
        assertEquals(new JSONObject("{\"DEVICE_NAME\":\"device\",\"a\":1}").toString(), backEnd.received.get(0));
    }

    @Test
    public void dataBuildsRawFirstThenJsonWithOrWithoutTheDefaults() throws Exception {
        Request.Data data = new Request.Data(new JSONObject("{\"DEVICE_NAME\":\"mine\"}"));
        // Data's own DEVICE_NAME wins over the default one.
        assertEquals("{\"DEVICE_NAME\":\"mine\"}", data.Build());
        data.SetAddDefaults(false);
        data.SetData(new JSONObject("{\"b\":2}"));
        assertEquals("{\"b\":2}", data.Build());
        // Raw data is sent as it is, even with defaults turned back on. A Data built with no
        // arguments sends only the defaults.
        data.SetRawData("raw");
        data.SetAddDefaults(true);
        assertEquals("raw", data.Build());
        assertEquals("{\"DEVICE_NAME\":\"device\"}", new Request.Data().Build());
    }

    @Test
    public void syncAnswersNullForAWrongOrMissingHash() throws Exception {
        // A hash that does not match the body, or no Content-Hash header at all, makes Sync return
        // null.
        backEnd.hash = "0123";
        assertNull(new Request(new Request.Data(), new Connection(address)).Sync());
        backEnd.hash = null;
        assertNull(new Request(new Request.Data(), new Connection(address)).Sync());
    }

    @Test
    public void aGatewayTimeoutIsRetriedOnTheSameAddress() throws Exception {
        // Statuses are answered in order, so 504, 504 and then 200 take three requests, all to the
        // same address.
        backEnd.statuses = new int[]{504, 504, 200};
        assertEquals(BODY, new Request(new Request.Data(), new Connection(address)).Sync());
        assertEquals(3, backEnd.received.size());
    }

    @Test
    public void aRefusedAddressMovesOnToTheNextAndNoneAnsweringFails() throws Exception {
        String closed = ClosedAddress();
        // The closed address comes first, yet the request succeeds on the second. With only the
        // closed address, Start ends in a single failed call.
        assertEquals(BODY, new Request(new Request.Data(), new Connection(closed, address)).Sync());
        assertEquals(List.of("failed"), Start(new Request(new Request.Data(), new Connection(closed)), true).Await());
    }

    @Test
    public void startTellsTheListenerOfTheValidation() throws Exception {
        assertEquals(List.of("received", "valid " + BODY), Start(new Request(new Request.Data(), new Connection(address)), true).Await());
        backEnd.hash = "0123";
        assertEquals(List.of("received", "invalid"), Start(new Request(new Request.Data(), new Connection(address)), true).Await());
        // Rejecting in OnResponseReceived ends the request there: after a short extra wait,
        // neither invalid nor valid has been recorded.
        Recorder recorder = Start(new Request(new Request.Data(), new Connection(address)), false);
        recorder.Await();
        Thread.sleep(200);
        assertEquals(List.of("received"), recorder.calls);
    }

    @Test
    public void cancelEndsTheRetriesWithOnRequestCanceled() throws Exception {
        // A lone 504 repeats for every request, so the request keeps retrying. Waiting for the
        // first received body makes sure Cancel lands during the retries.
        backEnd.statuses = new int[]{504};
        Request request = new Request(new Request.Data(), new Connection(address));
        Recorder recorder = Start(request, true);
        while (backEnd.received.isEmpty())
            Thread.sleep(10);
        request.Cancel();
        assertEquals(List.of("canceled"), recorder.Await());
    }
}
