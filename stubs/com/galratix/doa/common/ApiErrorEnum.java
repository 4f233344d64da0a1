// Stand-in for the sign-in SDK's API error codes: only the one that the plug-in names.
package com.galratix.doa.common;

public enum ApiErrorEnum {
    /** The access token is missing or no longer valid. */
    E210012
}
