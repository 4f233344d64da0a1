// Stand-in for the sign-in SDK: the outcome of configure and getOlgId.
package com.galratix.android.sdk.olgid;

import org.json.JSONObject;

public class DmmOlgIdResult {

    public enum ErrorKind {
        HttpStatusError,
        CheckUserError,
        OlgIdValidityError,
        Maintenance
    }

    ErrorKind errorKind;
    int errorCode;
    Throwable cause;
    String olgId;
    int callbackStatusCode;
    JSONObject callbackResponseBody;

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }

    public String getOlgId() {
        return olgId;
    }

    public int getCallbackStatusCode() {
        return callbackStatusCode;
    }

    public JSONObject getCallbackResponseBody() {
        return callbackResponseBody;
    }
}
