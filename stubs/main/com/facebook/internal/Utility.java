// Stand-in for the Facebook SDK (see com.facebook.GraphRequest).
// The graph-me call reads "/me" of the local graph for the signed-in token.
package com.facebook.internal;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import org.json.JSONObject;

public final class Utility {
    public interface GraphMeRequestWithCacheCallback {
        void onSuccess(JSONObject userInfo);

        void onFailure(FacebookException error);
    }

    public static void getGraphMeRequestWithCacheAsync(final String accessToken, final GraphMeRequestWithCacheCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                JSONObject me = GraphRequest.GRAPH.get("/me");
                // Fails unless the given token is the signed-in one and "/me" exists; there is no
                // network or cache.
                if (current == null || !current.getToken().equals(accessToken) || me == null) {
                    callback.onFailure(new FacebookException("Invalid OAuth access token"));
                } else {
                    callback.onSuccess(me);
                }
            }
        });
    }
}
