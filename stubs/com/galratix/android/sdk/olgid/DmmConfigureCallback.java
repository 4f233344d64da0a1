// Stand-in for the sign-in SDK: the answer of configure.
package com.galratix.android.sdk.olgid;

public interface DmmConfigureCallback {

    void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result);

    void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

    void onCancel(DmmOlgId dmmOlgId);
}
