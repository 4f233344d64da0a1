// Stand-in for the platform API: the answer of a request.
package com.galratix.android.api.opensocial;

public interface DmmOpenSocialCallback {

    void onSuccess(DmmOpenSocialApi dmmOpenSocialApi, DmmOpenSocialResponse response);

    void onCancel(DmmOpenSocialApi dmmOpenSocialApi);

    void onFailure(DmmOpenSocialApi dmmOpenSocialApi, DmmOpenSocialResponse response);
}
