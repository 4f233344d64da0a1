// Stand-in for the sign-in SDK: the answer of the access-token calls.
package com.galratix.android.sdk.olgid;

public interface DmmOlgIdAccessTokenCallback {

    /** Which call answers. */
    enum Kind {
        UpdateAccessToken,
        ExtendAccessTokenExpiration,
        PublishInternalSession
    }

    /** A failure that no API error code describes. */
    enum ErrorKind {
        Network
    }

    void onSuccess(DmmOlgId dmmOlgId, Kind kind);

    void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String apiErrorCode, String errorMessage);

    void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind);
}
