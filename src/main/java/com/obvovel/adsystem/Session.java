/*
 * Keeps at most one Request running on a caller's behalf and turns its Request.Listener callbacks
 * into Session.Listener events tagged with caller-supplied userData. Starting a new request
 * detaches and cancels the previous one under a lock, so the previous request loses this session
 * as its listener. Each terminal callback takes the listener and userData and clears the request
 * under the lock, then calls the listener after releasing it, so the lock is not held while
 * listener code runs. OnResponseReceived is not overridden, so every response goes through
 * validation.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

@SuppressWarnings("unused")
@Keep
public class Session extends Request.Listener
{
    @SuppressWarnings({"EmptyMethod", "UnusedParameters"})
    @Keep
    public static class Listener
    {
        protected void OnSessionUpdated(@NonNull String answer, @Nullable Object userData) { }
        protected void OnSessionCanceled(@Nullable Object userData) { }
        protected void OnSessionFailed(@NonNull Error error, @Nullable Object userData) { }
    }

    @Keep
    public Session(@NonNull Connection forConnection) {
        this.connection = forConnection;
    }

    /**
     * Taken under the lock to pair with the reads in the callbacks, so a change applies to the
     * next terminal callback, including one for a request already running.
     */
    @Keep
    public void SetListener(@Nullable Listener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Read without the lock and copied only into requests started afterwards, so a running request
     * keeps its own budget.
     */
    @Keep
    public void SetRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Keep
    public void Request(@NonNull Request.Data data) {
        Request(data, null);
    }
    /**
     * userData is overwritten before the new request starts. The replaced request's cancellation
     * is not passed on as OnSessionCanceled, because its listener is cleared before Cancel.
     */
    @Keep
    public void Request(@NonNull Request.Data data, @Nullable Object userData) {
        synchronized (lock) {
            if(request != null) {
                request.SetListener(null);
                request.Cancel();
            }
            this.userData = userData;
            request = connection.Request(data);
            // The retry count and listener are set before Start so the worker thread, which begins
            // inside Start, sees both.
            request.SetRetryCount(retryCount);
            request.SetListener(this);
            request.Start();
        }
    }

    @Keep
    public void Cancel() {
        synchronized (lock) {
            if (request == null) return;
            request.Cancel();
            // The request keeps this session as its listener, so the worker can still end in
            // OnRequestCanceled or another terminal callback. It stays set until then, so a new
            // Request detaches it first and its late callback cannot end the new one.
        }
    }

    @Override
    public void OnRequestCanceled() {
        Listener listener;
        Object userData;
        // Every terminal callback does this same snapshot and clear. With request cleared, Cancel
        // does nothing afterwards, and the finished request's userData cannot reach the next
        // request's callbacks.
        synchronized (lock) {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        if(listener != null) listener.OnSessionCanceled(userData);
    }

    @Override
    public void OnRequestFailed(@NonNull Error error) {
        Listener listener;
        Object userData;
        synchronized (lock) {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        if(listener != null) listener.OnSessionFailed(error, userData);
    }

    @Override
    public void OnResponseValidationFailed(@NonNull Pair<String, String> response) {
        Listener listener;
        Object userData;
        synchronized (lock) {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        // A validation failure is reported through OnSessionFailed with a new Error, and the
        // rejected response is not passed on.
        Error error = new Error("Couldn't validate response");
        if(listener != null) listener.OnSessionFailed(error, userData);
    }

    @Override
    public void OnResponseValidated(@NonNull String validated) {
        Listener listener;
        Object userData;
        synchronized (lock) {
            listener = this.listener;
            userData = this.userData;
            this.userData = null;
            request = null;
        }
        if(listener != null) listener.OnSessionUpdated(validated, userData);
    }

    //==============================================================================================

    private @Nullable Listener listener = null;
    private @Nullable Request request = null;
    private @Nullable Object userData = null;
    @NonNull private final Object lock = new Object();
    private int retryCount = -1;
    @NonNull private final Connection connection;
}
