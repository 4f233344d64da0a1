// Stand-in for the platform API: a reply's status, JSON body and, on failure, its cause.
package com.galratix.android.api.opensocial;

import org.json.JSONObject;

public class DmmOpenSocialResponse {

    private final int httpStatusCode;
    private final JSONObject json;
    private final Throwable cause;

    DmmOpenSocialResponse(final int httpStatusCode, final JSONObject json, final Throwable cause) {
        this.httpStatusCode = httpStatusCode;
        this.json = json;
        this.cause = cause;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public JSONObject getJson() {
        return json;
    }

    public Throwable getCause() {
        return cause;
    }
}
