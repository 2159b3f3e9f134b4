/*
 * Sends a request body over HTTP through a Connection and hands back the response body together
 * with its Content-Hash header. Data produces the body once, in the Request constructor, either
 * from a raw string or from JSON that may be merged with static defaults. Sync blocks the calling
 * thread and returns validated text, SyncWithoutValidation returns the raw pair, and Start does
 * the same work on a new thread and reports through a Listener. SendRequest walks the Connection's
 * address indexes, retrying and moving on until a response arrives, the addresses run out or the
 * thread is interrupted.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@Keep
public class Request {

    // Public classes
    // ---------------------------------------------------------------------------------------------

    @Keep
    static public class Listener {
        /**
         * Each hook runs on Start's worker thread and does nothing by default.
         */
        protected void OnRequestCanceled() {}
        protected void OnRequestFailed(@NonNull Error error) {}
        /**
         * Returning false stops here, skipping validation and both validation hooks.
         */
        protected boolean OnResponseReceived(@SuppressWarnings("UnusedParameters") @NonNull Pair<String, String> data) { return true; }
        protected void OnResponseValidationFailed(@NonNull Pair<String, String> data) {}
        protected void OnResponseValidated(@SuppressWarnings("UnusedParameters") @NonNull String data) {}
    }

    // ---------------------------------------------------------------------------------------------

    @Keep
    static public class Data {

        /**
         * Shared by every Data and read only when Build runs, so a change affects bodies built
         * afterwards.
         */
        @NonNull
        static JSONObject _defaultData = new JSONObject();

        /**
         * When true, Build merges the instance JSON with the shared defaults.
         */
        private boolean addDefaults = true;
        @Nullable
        private String rawData = null;
        @NonNull
        private JSONObject data = new JSONObject();

        static void ResetDefaultData(@Nullable JSONObject defaultData) {
            if (defaultData == null)
                _defaultData = new JSONObject();
            else {
                // Stores a copy, so later edits to the caller's object do not reach the defaults.
                JSONObject n = Utils.JSONCopy(defaultData);
                assert n != null;
                _defaultData = n;
            }
        }

        static void ApplyDefaultData(@NonNull JSONObject defaultData) {
            // Merges into the existing defaults, where ResetDefaultData replaces them.
            _defaultData = Utils.JSONExtend(_defaultData, defaultData, true);
        }

        @Keep
        public Data() {
        }

        @Keep
        public Data(@NonNull String data) {
            rawData = data;
        }

        @Keep
        public Data(@NonNull JSONObject data) {
            this.data = data;
        }

        @Keep
        public Data(@NonNull JSONObject data, boolean addDefaults) {
            this.data = data;
            this.addDefaults = addDefaults;
        }

        @Keep
        public void SetData(@Nullable JSONObject data) {
            this.data = (data != null) ? data : new JSONObject();
        }

        @Keep
        public void SetRawData(@Nullable String rawData) {
            this.rawData = rawData;
        }

        @Keep
        public void SetAddDefaults(boolean addDefaults) {
            this.addDefaults = addDefaults;
        }

        @CheckResult
        @Keep
        public @NonNull
        String Build() {
            String out;
            // rawData, when set, takes precedence over both the JSON and the defaults flag.
            if (rawData != null)
                out = rawData;
            else if (addDefaults)
                out = Utils.JSONExtend(_defaultData, data).toString();
            else
                out = data.toString();
            return out;
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    private Listener listener = null;
    @Nullable
    private Thread thread = null;
    private int index = 0;

    @NonNull
    private final Connection asConnection;
    @NonNull
    private final String requestString;

    // ---------------------------------------------------------------------------------------------

    @Keep
    public Request(@NonNull Data data, @NonNull Connection conn) {
        asConnection = conn;
        // The body is fixed here, so later changes to the Data or the defaults do not reach this
        // request.
        requestString = data.Build();
    }

    @Keep
    public void SetListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @CheckResult
    @Keep
    public @Nullable
    String Sync() {
        Pair<String, String> received = SyncWithoutValidation();
        // A missing response and a failed validation both come back as null.
        return (received == null) ? null : asConnection.Validate(received);
    }

    @CheckResult
    @Keep
    public @Nullable
    Pair<String, String> SyncWithoutValidation() {
        Pair<String, String> received = null;
        try {
            // Cancellation is an InterruptedIOException, so it and every other failure are
            // swallowed and give null.
            received = SendRequest();
        } catch (IOException ignore) {
        }
        return received;
    }

    @Keep
    public void Start() {
        thread = new Thread(new Runnable() {
            // Request worker thread
            // -------------------------------------------------------------------------------------
            @Override
            @WorkerThread
            public void run() {
                Pair<String, String> received;
                try {
                    received = SendRequest();
                } catch (InterruptedIOException ignore) {
                    // An interruption from Cancel ends up here.
                    Listener l = listener;
                    if (l != null)
                        l.OnRequestCanceled();
                    // Clearing the listener after a cancel or failure means no further callbacks
                    // go to it.
                    listener = null;
                    return;
                } catch (IOException e) {
                    Listener l = listener;
                    if (l != null)
                        l.OnRequestFailed(new Error("Couldn't get response", e));
                    listener = null;
                    return;
                }

                // Read once, so a SetListener(null) from another thread can't null it mid-call.
                Listener l = listener;
                // The listener is read once so that a concurrent SetListener(null) cannot change
                // it partway through this sequence.
                if (l != null && l.OnResponseReceived(received)) {
                    String data = asConnection.Validate(received);
                    if (data != null)
                        l.OnResponseValidated(data);
                    else
                        l.OnResponseValidationFailed(received);
                }
            }
            // -------------------------------------------------------------------------------------
        });
        thread.start();
    }

    @Keep
    public void Cancel() {
        // Has no effect before Start, and it cannot stop a Sync running on another thread.
        if (thread != null)
            thread.interrupt();
    }

    // Private methods
    // ---------------------------------------------------------------------------------------------

    @CheckResult
    private @NonNull
    Pair<String, String> SendRequest() throws IOException {
        // Thrown if the first index already yields no connection; otherwise it is replaced by the
        // last error seen.
        IOException ex = new IOException("No addresses provided");
        // Thread.interrupted clears the flag while checking it, so a Cancel ends one loop.
        while (!Thread.interrupted()) {
            HttpURLConnection con;
            try {
                // index is a field, so later calls resume at the address last reached. For
                // example, if address 0 fails and address 1 answers, the next call starts at 1.
                con = asConnection.BuildUrlConnection(requestString, index);
            } catch (IOException e) {
                ex = e;
                ++index;
                continue;
            }
            // Null marks the end of the address list, and the last recorded error is rethrown.
            if (con == null)
                throw ex;

            try {
                int code = con.getResponseCode();
                // A 504 retries the same address, as does a socket timeout. For error statuses
                // getInputStream throws, which moves on to the next address.
                if (code != 504) {
                    InputStream stream = con.getInputStream();
                    String buffer = Utils.InputStreamToString(stream);
                    stream.close();
                    String hash = con.getHeaderField("Content-Hash");
                    if (hash == null)
                        hash = "";
                    return Pair.create(buffer, hash);
                }
            } catch (SocketTimeoutException ignore) {
            } catch (InterruptedIOException e) {
                // SocketTimeoutException extends InterruptedIOException, so it is caught first and
                // retried; any other InterruptedIOException is a cancel and propagates.
                throw e;
            } catch (IOException e) {
                ex = e;
                ++index;
            } finally {
                // Disconnects on every path through the try block, including the retry, the move
                // to the next address and the return.
                con.disconnect();
            }
        }
        throw new InterruptedIOException("Canceled");
    }

    // ---------------------------------------------------------------------------------------------

}
