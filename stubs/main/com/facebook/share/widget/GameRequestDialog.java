// Stand-in for the Facebook SDK (see com.facebook.GraphRequest).
// Sending a request records it in SENT and answers at once with a new request id and its recipients.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GameRequestDialog {
    public static final List<GameRequestContent> SENT = Collections.synchronizedList(new ArrayList<GameRequestContent>());

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    /**
     * The CallbackManager is ignored here, while the SDK routes the dialog's result through it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    /**
     * No dialog is shown: the outcome is posted straight to the main thread and fails only when no
     * one is signed in.
     */
    public void show(final GameRequestContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null) {
                    callback.onError(new FacebookException("Not signed in"));
                } else {
                    SENT.add(content);
                    callback.onSuccess(new Result(UUID.randomUUID().toString(), content.getRecipients()));
                }
            }
        });
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
