// Stand-in for the sign-in SDK's screens: each does its flow at once and finishes.
package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DmmOlgIdScreenActivity extends Activity {

    enum Flow {
        Login,
        RegisterUser,
        RegisterProfile,
        PaymentConfirm
    }

    static final String EXTRA_FLOW = "flow";
    static final String EXTRA_PAYMENT_ID = "payment_id";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DmmOlgId sdk = DmmOlgId.getInstance();
        switch ((Flow) getIntent().getSerializableExtra(EXTRA_FLOW)) {
            case Login:
            case RegisterUser:
                sdk.openSession();
                setResult(RESULT_OK);
                break;

            case RegisterProfile:
                if (!sdk.isLoggedIn()) {
                    setResult(RESULT_CANCELED, new Intent()
                            .putExtra("error_code", "NOT_LOGIN")
                            .putExtra("error_message", "not logged in"));
                } else if (sdk.profileRegistered) {
                    setResult(RESULT_CANCELED, new Intent().putExtra("already_register", true));
                } else {
                    sdk.profileRegistered = true;
                    setResult(RESULT_OK);
                }
                break;

            case PaymentConfirm: {
                // The billing stand-in answers unpaid: the user never pays here.
                final String paymentId = getIntent().getStringExtra(EXTRA_PAYMENT_ID);
                if (sdk.isLoggedIn()) {
                    sdk.paymentCallback.onCancel(paymentId);
                } else {
                    sdk.paymentCallback.onError(paymentId, DmmPaymentCallback.ErrorCode.NOT_LOGIN);
                }
                break;
            }
        }
        finish();
    }
}
