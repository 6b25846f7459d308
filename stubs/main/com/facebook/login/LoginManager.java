// Stand-in for the Facebook SDK (see com.facebook.GraphRequest).
// Logging in signs in the user of the local graph's "/me" with a new token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Ignores the activity and permissions, and no dialog opens; the result is posted to the main
     * looper.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                JSONObject me = GraphRequest.GRAPH.get("/me");
                if (me == null) {
                    callback.onError(new FacebookException("No user to sign in"));
                    return;
                }
                // A new random token at each login voids requests holding an older one.
                AccessToken token = new AccessToken(UUID.randomUUID().toString());
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(me.optString("id"), me.optString("name")));
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
