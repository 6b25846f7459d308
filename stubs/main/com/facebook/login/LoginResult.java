// Stand-in for the Facebook SDK (see com.facebook.GraphRequest).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    /**
     * Only the token is kept; the SDK's result also holds permission sets.
     */
    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult{token=" + accessToken.getToken() + "}";
    }
}
