/*
 * Carries the session's OAuth token and token secret together with the consumer key and secret the
 * plug-in was built with.
 */
package com.galratix.unity.olgid;

/**
 * The JSON that getOAuthConsumerAsJson returns.
 */
class OAuthConsumerMessage {
    public String token;
    public String tokenSecret;
    public String consumerKey;
    public String consumerSecret;
}
