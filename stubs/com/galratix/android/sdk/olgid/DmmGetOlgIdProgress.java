// Stand-in for the sign-in SDK: the step at which configure or getOlgId stopped.
package com.galratix.android.sdk.olgid;

public enum DmmGetOlgIdProgress {
    CheckUser
}
