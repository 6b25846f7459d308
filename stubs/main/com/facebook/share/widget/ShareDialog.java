// Stand-in for the Facebook SDK (see com.facebook.GraphRequest).
// Nothing is posted: sharing a link while signed in answers at once with a new post id, and fails otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(final ShareLinkContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null || content.getContentUrl() == null) {
                    callback.onError(new FacebookException("Cannot share " + content.getContentUrl()));
                } else {
                    callback.onSuccess(new Sharer.Result(UUID.randomUUID().toString()));
                }
            }
        });
    }
}
