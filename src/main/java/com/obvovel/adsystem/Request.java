/*
 * Sends one prepared request body over a Connection and tries its addresses in turn, either
 * blocking the caller or on a worker thread that reports through a Listener. Data turns JSON or
 * raw text into the body once, at construction, and merges process-wide defaults under the
 * caller's keys. Sync and Start both go through SendRequest, which keeps the address index and
 * retry budget in fields, so both carry over between calls on the same instance. Start hands the
 * response pair to Listener.OnResponseReceived and, if that allows it, to Connection.Validate,
 * then ends in at most one terminal callback. Cancel interrupts the worker, and SendRequest checks
 * for that before each attempt.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@SuppressWarnings("unused")
@Keep
public class Request
{
    /**
     * The hooks do nothing by default, and OnResponseReceived returns true, so validation runs
     * unless a subclass returns false.
     */
    @Keep
    public static class Listener
    {
        protected void OnRequestCanceled() {}
        protected void OnRequestFailed(@NonNull Error error) {}
        protected boolean OnResponseReceived(@NonNull Pair<String, String> response) { return true;}
        protected void OnResponseValidationFailed(@NonNull Pair<String, String> response) {}
        protected void OnResponseValidated(@NonNull String validated) {}
    }

    @Keep
    public static class Data
    {
        private boolean addDefaults = true;
        @Nullable private String rawData = null;
        private @NonNull JSONObject data = new JSONObject();
        /**
         * Shared by every Data in the process and read when Build runs, so a change reaches only
         * bodies built afterwards.
         */
        @NonNull static JSONObject _defaultData = new JSONObject();

        static void ResetDefaultData(@Nullable JSONObject defaultJsonData) {
            if(defaultJsonData == null)
                _defaultData = new JSONObject();
            else
                _defaultData = Utils.JSONCopy(defaultJsonData);
        }
        /**
         * Merges in place into appendJsonData: keys it already has win over the current defaults,
         * it gains the default keys it lacks, and that same object becomes the new defaults.
         * Defaults {a:1,b:2} plus {b:5} give {b:5,a:1}, and later edits to that object by the
         * caller also change the defaults.
         */
        static void ApplyDefaultData(@NonNull JSONObject appendJsonData) {
            _defaultData = Utils.JSONExtend(_defaultData, appendJsonData, true);
        }

        @Keep public Data() {}
        @Keep public Data(@NonNull String rawData) { this.rawData = rawData; }
        @Keep public Data(@NonNull JSONObject data) { this.data = data; }
        @Keep public Data(@NonNull JSONObject data, boolean addDefaults) { this.data = data; this.addDefaults = addDefaults; }

        @Keep
        public void SetData(@Nullable JSONObject data) { this.data = data == null ? new JSONObject() : data; }
        @Keep
        public void SetRawData(@Nullable String data) { this.rawData = data; }
        @Keep
        public void SetAddDefaults(boolean addDefaults) { this.addDefaults = addDefaults; }

        @Keep @CheckResult @NonNull
        public String Build() {
            // rawData, when set, is sent unchanged, and data and addDefaults are ignored.
            // Otherwise defaults fill only the keys missing from a copy of data, so data itself
            // stays untouched: data {b:5} with defaults {a:1,b:2} gives {b:5,a:1}.
            return rawData == null ?
                    (addDefaults ? Utils.JSONExtend(_defaultData, data).toString() : data.toString())
                    : rawData;
        }
    }

    //==============================================================================================

    @Keep
    public Request(@NonNull Data data, @NonNull Connection asConnection) {
        this.asConnection = asConnection;
        // The body is fixed here, so later edits to the Data or to the defaults do not reach this
        // request.
        requestString = data.Build();
    }


    @Keep
    public void SetListener(@Nullable Listener listener) { this.listener = listener; }
    @Keep
    public void SetRetryCount(int retryCount) { this.retryCount = retryCount; }

    /**
     * Blocks the calling thread for the whole address and retry loop, and returns null when
     * sending fails, is interrupted, or Validate returns null.
     */
    @Keep @CheckResult @Nullable
    public String Sync() {
        Pair<String, String> result = SyncWithoutValidation();
        return result == null ? null : asConnection.Validate(result);
    }

    /**
     * Every IOException collapses to null, including cancellation by interrupt and a timeout past
     * the retry budget, so callers cannot tell the causes apart.
     */
    @Keep @CheckResult @Nullable
    public Pair<String, String> SyncWithoutValidation() {
        try {
            return SendRequest();
        } catch (IOException e) {
            return null;
        }
    }

    @Keep
    public void Start() {
        // Each call starts a new thread and overwrites this field, so Cancel reaches only the
        // latest one.
        thread = new Thread(new Runnable() {
            @Override @WorkerThread
            public void run() {
                Pair<String, String> response;
                // The catch order matters: SocketTimeoutException is a subclass of
                // InterruptedIOException, so catching it first reports timeouts as failures rather
                // than as cancellations.
                try {
                    response = SendRequest();
                } catch (SocketTimeoutException e) {
                    Listener listener = Request.this.listener;
                    if(listener != null) listener.OnRequestFailed(new Error("Couldn't get response", e));
                    // Each failure path clears the listener after its callback, so a later Start
                    // on this instance reports to no one until SetListener is called again.
                    Request.this.listener = null;
                    return;
                } catch (InterruptedIOException e) {
                    Listener listener = Request.this.listener;
                    if(listener != null) listener.OnRequestCanceled();
                    Request.this.listener = null;
                    return;
                } catch (IOException e) {
                    Listener listener = Request.this.listener;
                    if(listener != null) listener.OnRequestFailed(new Error("Couldn't get response", e));
                    Request.this.listener = null;
                    return;
                }
                // A false return from OnResponseReceived, or no listener, skips validation
                // entirely. Each path reads the listener once, as SetListener may clear it from
                // another thread meanwhile.
                final Listener listener = Request.this.listener;
                if(listener == null || !listener.OnResponseReceived(response)) return;

                // Validate runs on the worker thread, and a null result counts as a rejected
                // response.
                String validated = Request.this.asConnection.Validate(response);
                if(validated != null) listener.OnResponseValidated(validated);
                else listener.OnResponseValidationFailed(response);
            }
        });
        thread.start();
    }

    @Keep
    public void Cancel() {
        // Before Start there is no thread, so Cancel does nothing and a later Start runs normally.
        if(thread == null) return;
        thread.interrupt();
    }

    //==============================================================================================
    @SuppressWarnings("WeakerAccess")
    @Keep
    public enum ECode {
        TIMEOUT(0),
        NO_INTERNET(1),
        CANNOT_CONNECT(2),
        UNRESOLVED_HOST(3),
        UNKNOWN(4);

        /**
         * asInt returns this fixed number, which does not shift if constants are reordered, unlike
         * ordinal().
         */
        private final int value;
        ECode(int value) { this.value = value; }
        public int asInt() { return value; }
    }
    //==============================================================================================

    private @Nullable Listener listener = null;
    private @Nullable Thread thread = null;
    /**
     * The address to try next. It is not reset on success, so a following call starts at the
     * address that last answered.
     */
    private int index = 0;
    /**
     * -1 retries timeouts without limit. A value n of zero or more allows n further timeouts in
     * total across all addresses before one is thrown, and the budget is used up rather than
     * restored between calls.
     */
    private int retryCount = -1;

    private final @NonNull String requestString;
    private final @NonNull Connection asConnection;

    @CheckResult @NonNull
    private Pair<String, String> SendRequest() throws IOException {
        HttpURLConnection connection = asConnection.BuildUrlConnection(requestString, index);
        // Cancellation is checked here, before each attempt, and Thread.interrupted also clears
        // the flag.
        while (!Thread.interrupted()) {
            if(connection == null) throw new IOException("No addresses provided");
            boolean ignoreException = false;
            try {
                // A 504 is treated like a local socket timeout, so it draws on the retry budget
                // and allows wrapping back to the first address.
                if(connection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) throw new SocketTimeoutException("504 Gateway timeout");
                String response = Utils.InputStreamToString(connection.getInputStream());
                String hash = connection.getHeaderField("Content-Hash");
                return Pair.create(response, hash == null ? "" : hash);
            } catch (SocketTimeoutException e) {
                ignoreException = true;
                // With retryCount 2, the first two timeouts lower it to 1 and then 0, and the
                // third is rethrown, so three timeouts end the request.
                if (retryCount == 0) throw e;
                else if (retryCount > 0) --retryCount;
            } catch (IOException ignore) {}
            // Any other I/O failure simply moves on to the next address.
            connection = asConnection.BuildUrlConnection(requestString, ++index);
            // ignoreException reflects only the attempt that just failed. With addresses A and B,
            // if A times out and B fails in another way, the list ends with "No more addresses";
            // if B also timed out, the loop wraps back to A.
            if(connection == null) {
                if (!ignoreException)
                    throw new IOException("No more addresses");
                index = 0;
                // If index 0 also yields null, the next pass throws "No addresses provided".
                connection = asConnection.BuildUrlConnection(requestString, index);
            }
        }
        // Reached only after an interrupt, which Start reports as OnRequestCanceled.
        throw new InterruptedIOException("Canceled");
    }
}
