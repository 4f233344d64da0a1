// Stand-in for the platform API: what a MakeRequest call sends.
package com.galratix.android.api.opensocial.makerequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class DmmMakeRequestParameter {

    private final Map<String, String> postData = new HashMap<>();
    private String callbackUrl;
    private String oauthSignaturePublicKey;

    public DmmMakeRequestParameter addPostData(final Map<String, String> postData) {
        this.postData.putAll(postData);
        return this;
    }

    public DmmMakeRequestParameter setCallbackUrl(final String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public DmmMakeRequestParameter setOAuthSignaturePublicKey(final String oauthSignaturePublicKey) {
        this.oauthSignaturePublicKey = oauthSignaturePublicKey;
        return this;
    }

    /** The stand-in's own: the game server's reply, built from the callback URL and the post data. */
    public JSONObject toReply() {
        final Map<String, Object> reply = new HashMap<>();
        reply.put("callbackUrl", callbackUrl);
        reply.put("postData", new JSONObject(postData));
        return new JSONObject(reply);
    }
}
