/*
 * Holds one OpenSocial result for Unity; httpStatusCode and resultJson describe a reply, and
 * errorResponseBody carries a failed reply's body, such as a 404's.
 */
package com.galratix.unity.olgid;

/**
 * The JSON that Unity receives through OnOpenSocialResult. kind is 1 for success, 2 for cancel,
 * 3 for failure, 4 when no response reached the client, 5 without a session and 6 when interrupted.
 */
class OpenSocialApiResultMessage {
    public String subjectId;
    public int kind;
    public int httpStatusCode;
    public String resultJson;
    public String errorResponseBody;
}
