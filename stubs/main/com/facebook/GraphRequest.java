// Stand-in for the Facebook SDK: sign-in, social graph and dialogs, all local. The graph is an in-memory map
// of paths ("/me", "/me/friends", "/me/apprequests", "/<id>") to objects that a test or the start example
// fills; GET answers the object at a path, DELETE removes an object and its entries in the graph's lists.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GraphRequest {
    public static final Map<String, JSONObject> GRAPH = new ConcurrentHashMap<String, JSONObject>();

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                GraphResponse response = execute();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    GraphResponse execute() {
        if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
            return new GraphResponse(null, "Invalid OAuth access token");
        }
        if (httpMethod == HttpMethod.DELETE) {
            if (GRAPH.remove(graphPath) == null) {
                return new GraphResponse(null, "Unknown path " + graphPath);
            }
            String id = graphPath.substring(1);
            for (JSONObject object : GRAPH.values()) {
                JSONArray data = object.optJSONArray("data");
                for (int i = data != null ? data.length() - 1 : -1; i >= 0; --i) {
                    if (id.equals(data.optJSONObject(i).optString("id"))) {
                        data.remove(i);
                    }
                }
            }
            return new GraphResponse(json("{\"success\":true}"), null);
        }
        JSONObject object = GRAPH.get(graphPath);
        return object != null ? new GraphResponse(object, null) : new GraphResponse(null, "Unknown path " + graphPath);
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
