// Stand-in for the sign-in SDK: the settings given to initializeSDK that the plug-in reads back.
package com.galratix.android.sdk.olgid;

public class DmmOlgIdSettings {

    private final String consumerKey;
    private final String consumerSecret;

    DmmOlgIdSettings(final String consumerKey, final String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }
}
