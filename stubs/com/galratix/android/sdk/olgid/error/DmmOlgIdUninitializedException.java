// Stand-in for the sign-in SDK: thrown by DmmOlgId.getInstance() before initializeSDK.
package com.galratix.android.sdk.olgid.error;

public class DmmOlgIdUninitializedException extends RuntimeException {

    public DmmOlgIdUninitializedException() {
        super("DmmOlgId.initializeSDK has not been called");
    }
}
