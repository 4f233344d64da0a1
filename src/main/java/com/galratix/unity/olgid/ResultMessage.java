/*
 * Holds the result of one plug-in job; on success errorMessage is absent from the JSON, as the
 * proxy test expects.
 */
package com.galratix.unity.olgid;

/**
 * The JSON that Unity receives through OnResult. resultKind is 1 for success, 2 for cancel and 3
 * for failure; internalErrorTag marks the special failures that AndroidPlugin names.
 */
class ResultMessage {
    public String subjectId;
    public int resultKind;
    public String errorCode;
    public String errorMessage;
    /**
     * The tests expect 0 when no special failure applies, 1 for a repeated login and 3 for token
     * calls failing with E210012.
     */
    public int internalErrorTag;
}
