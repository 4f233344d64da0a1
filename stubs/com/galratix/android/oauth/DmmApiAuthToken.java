// Stand-in for the sign-in SDK's OAuth token: the current session's token and secret, in memory.
package com.galratix.android.oauth;

public class DmmApiAuthToken {

    private static final DmmApiAuthToken INSTANCE = new DmmApiAuthToken();

    private String oauthToken;
    private String oauthTokenSecret;

    public static DmmApiAuthToken getInstance() {
        return INSTANCE;
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public String getOAuthTokenSecret() {
        return oauthTokenSecret;
    }

    /** The stand-in's own: a session's new token and secret, or null for both when it closes. */
    public void set(final String oauthToken, final String oauthTokenSecret) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
    }
}
