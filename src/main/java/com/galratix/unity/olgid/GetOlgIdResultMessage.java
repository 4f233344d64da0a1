/*
 * Holds the fields of one OnGetOlgIdResult message: success fills olgId and the callback reply,
 * and failure fills the error fields.
 */
package com.galratix.unity.olgid;

/**
 * The JSON that Unity receives through OnGetOlgIdResult.
 */
class GetOlgIdResultMessage {
    public String subjectId;
    public int resultKind;
    public String olgId;
    public int callbackStatusCode;
    public String callbackResponseBody;
    public String errorCode;
    public String errorMessage;
    public int internalErrorTag;
}
