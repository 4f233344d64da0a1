// Stand-in for the sign-in SDK: the answer of the payment confirm view.
package com.galratix.android.sdk.olgid;

public interface DmmPaymentCallback {

    enum ErrorCode {
        NOT_LOGIN,
        NOT_MEMBER,
        NOT_INSTALL,
        ORDER_INFORMATION
    }

    void onClose(String paymentId);

    void onCancel(String paymentId);

    void onError(String paymentId, ErrorCode error);
}
