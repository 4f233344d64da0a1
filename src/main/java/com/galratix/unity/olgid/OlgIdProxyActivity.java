/*
 * Bridges Unity calls to the OLG ID SDK and reports each outcome back through a Unity callback.
 * onCreate unpacks the callback, a ProxyMethod, a subject id and optional payment id and
 * transaction URL from the launching Intent, then asks the DmmOlgId singleton to open the matching
 * screen with this activity as host. Login and registration outcomes arrive in onActivityResult.
 * Payment outcomes arrive through mPaymentCallback. Each path builds a result tagged with
 * subjectId, invokes the callback, sets hasCallbacked and finishes, so onDestroy sends a fallback
 * result only when nothing was reported before.
 */
package com.galratix.unity.olgid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Unityとandroid-dmm-olgid-sdkとの間のプロキシとして振舞うActivityです。
 */
public class OlgIdProxyActivity extends Activity {

    /**
     * Selects which SDK flow onCreate starts. Invalid is the fallback when the method extra is
     * missing or of another type, and it always ends in an AssertionError.
     */
    enum ProxyMethod {
        /** 無効なメソッド呼び出しのための初期値 */
        Invalid,
        /** ログインのためのWebViewを開きます */
        Login,
        /** プロフィール登録のためのWebViewを開きます */
        RegisterProfile,
        /** ユーザー登録のためのWebViewを開きます */
        RegisterUser,
        /** 購入確定のためのWebViewを開きます */
        PaymentConfirm,
    }

    // region 外部から受け取るパラメータに対するキー
    static final String BUNDLE_KEY_CALLBACK = "d8857381-6a23-4400-8811-31bd85ba5e00";
    static final String BUNDLE_KEY_METHOD = "3acd49fd-00d7-4f27-939a-106597cd002f";
    static final String BUNDLE_KEY_SUBJECT_ID = "39cc5176-10ba-4b88-9697-e158f29dc057";

    /**
     * Read only when present in the Intent, and passed on only in the PaymentConfirm branch.
     */
    static final String BUNDLE_KEY_PAYMENT_ID = "3477E804-7426-4971-8B08-4336910F92CC";
    static final String BUNDLE_KEY_PAYMENT_TRANSACTION_URL = "B90E6B2B-A109-4FAA-8922-BCB33009A903";
    // endregion 外部から受け取るパラメータに対するキー

    // region 外部から受け取るパラメータを格納します。
    private AndroidPlugin.UnityCallback callback;
    /**
     * Assigned in onCreate before any branch runs, so the later switches and messages can rely on
     * it being non-null.
     */
    private ProxyMethod method;
    private String subjectId;
    private String mPaymentId;
    private String mTransactionUrl;
    // endregion 外部から受け取るパラメータを格納します。

    /**
     * 結果を返し済みであることを示すフラグ(onDestroyでの二重呼び出し防止)
     */
    private boolean hasCallbacked;

    /**
     * Created in the instance initializer, so it already exists when onCreate registers it for
     * PaymentConfirm. Each handler sends kind 1 for close, 2 for cancel and 3 for error. It sets
     * hasCallbacked before finish so that onDestroy does not send a second result.
     */
    private DmmPaymentCallback mPaymentCallback;

    {
        this.mPaymentCallback = new DmmPaymentCallback() {
            @Override
            public void onClose(String paymentId) {
                PaymentCallbackResult result = new PaymentCallbackResult();
                result.subjectId = subjectId;
                result.kind = 1;
                result.paymentId = paymentId;
                callback.onPaymentCallback(result);
                hasCallbacked = true;

                finish();
            }

            @Override
            public void onCancel(String paymentId) {
                PaymentCallbackResult result = new PaymentCallbackResult();
                result.subjectId = subjectId;
                result.kind = 2;
                result.paymentId = paymentId;
                callback.onPaymentCallback(result);
                hasCallbacked = true;

                finish();
            }

            @Override
            public void onError(String paymentId, DmmPaymentCallback.ErrorCode error) {
                PaymentCallbackResult result = new PaymentCallbackResult();
                result.subjectId = subjectId;
                result.kind = 3;
                result.paymentId = paymentId;
                // エラーコードが不明な場合はその他のエラーとする
                result.errorKind = 5;
                // Switching on a null enum would throw NullPointerException, so null is filtered
                // out first.
                if (error != null) {
                    switch (error) {
                        case NOT_LOGIN:
                            result.errorKind = 1;
                            break;
                        case NOT_MEMBER:
                            result.errorKind = 2;
                            break;
                        case NOT_INSTALL:
                            result.errorKind = 3;
                            break;
                        case ORDER_INFORMATION:
                            result.errorKind = 4;
                            break;
                        default:
                            break;
                    }
                }
                callback.onPaymentCallback(result);
                hasCallbacked = true;

                finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 前処理
        Intent intent = this.getIntent();

        // Read first because every path below, including the early failure path, reports through
        // this callback.
        this.callback = (AndroidPlugin.UnityCallback) intent.getSerializableExtra(BUNDLE_KEY_CALLBACK);

        Object methodObject = intent.getSerializableExtra(BUNDLE_KEY_METHOD);
        this.method = ProxyMethod.Invalid;
        // instanceof is false for null as well, so a missing extra also leaves the method as
        // Invalid.
        if (methodObject instanceof ProxyMethod) {
            this.method = (ProxyMethod) methodObject;
        }

        this.subjectId = intent.getStringExtra(BUNDLE_KEY_SUBJECT_ID);

        // Kept null unless the key was supplied, which keeps the payment fields distinct from an
        // empty string.
        this.mPaymentId = intent.hasExtra(BUNDLE_KEY_PAYMENT_ID) ? intent.getStringExtra(BUNDLE_KEY_PAYMENT_ID) : null;
        this.mTransactionUrl = intent.hasExtra(BUNDLE_KEY_PAYMENT_TRANSACTION_URL)
                ? intent.getStringExtra(BUNDLE_KEY_PAYMENT_TRANSACTION_URL) : null;

        // メイン処理
        switch (this.method) {
        case Login:
            // A false return means the SDK did not open its screen. The failure is then reported
            // at once as kind 3 and the activity finishes.
            if ( !DmmOlgId.getInstance().login(this) ) {
                errorWhenStartingActivity();
            }
            break;

        case RegisterProfile:
            if ( !DmmOlgId.getInstance().registerProfile(this) ) {
                errorWhenStartingActivity();
            }
            break;

        case RegisterUser:
            if ( !DmmOlgId.getInstance().registerUser(this) ) {
                errorWhenStartingActivity();
            }
            break;

        case PaymentConfirm:
            // Registered before opening the view, so that close, cancel and error events from the
            // payment screen reach this activity's handlers.
            DmmOlgId.getInstance().setPaymentCallback(mPaymentCallback);
            if ( !DmmOlgId.getInstance().openPaymentConfirmView(this, mPaymentId, mTransactionUrl) ) {
                errorWhenStartingActivity();
            }
            break;

        default:
            throw new AssertionError("invalid method, is " + this.method);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultMessage result = new ResultMessage();
        result.subjectId = this.subjectId;

        // Every piece of diagnostic text is collected here, but it is joined into errorMessage
        // only when the result is not RESULT_OK.
        List<String> errorMessages = new ArrayList<>();

        // エラーメッセージの組み立て
        if (data != null) {
            Bundle extra = data.getExtras();

            // Each diagnostic key is optional and checked separately, so several messages can
            // accumulate in the fixed order written here.
            if (extra.containsKey("error_code")) {
                result.errorCode = extra.getString("error_code");
            }

            if (extra.containsKey("error_message")) {
                errorMessages.add(extra.getString("error_message"));
            }
            if (extra.containsKey("failing_url")) {
                errorMessages.add("Failing URL : " + extra.getString("failing_url"));
            }
            if (extra.containsKey("http_status")) {
                errorMessages.add("HTTPステータスエラー ステータスコード : " + extra.getInt("http_status"));
            }
            if (extra.containsKey("already_register")) {
                errorMessages.add("プロフィール登録済みエラー");
            }
            if (extra.containsKey("user_check")) {
                errorMessages.add("UserCheck エラー : " + Integer.toString(extra.getInt("user_check")));
            }
            if (extra.containsKey("network")) {
                // The network and fatal_error extras are cast to Throwable and turned into
                // stack-trace text.
                errorMessages.add(Utils.ToStringFromStackTrace((Throwable) extra.getSerializable("network")));
            }
            if (extra.containsKey("fatal_error")) {
                errorMessages.add(Utils.ToStringFromStackTrace((Throwable) extra.getSerializable("fatal_error")));
            }
            if (extra.containsKey("unknown")) {
                errorMessages.add("unknown error");
            }
        }

        // Maps the result code to resultKind: 1 for success, 2 for cancel, 3 for error. For
        // example, RESULT_CANCELED with error_code "E1" becomes 3, while a cancel with no code or
        // an empty code stays 2.
        switch (resultCode) {
        case Activity.RESULT_OK:
            result.resultKind = 1;
            break;

        case Activity.RESULT_CANCELED:
            result.resultKind = 2;
            // キャンセルでもエラーコードが存在する場合はエラーとして扱う
            if (result.errorCode != null && !result.errorCode.isEmpty()) {
                result.resultKind = 3;
            }
            break;

        // These two codes count as errors without the "invalid result code" line that the default
        // case adds.
        case 238499:
        case 570534:
            result.resultKind = 3;
            break;

        default:
            result.resultKind = 3;
            errorMessages.add("invalid result code, is " + resultCode);
            break;
        }

        // Always appended, so every non-OK message ends with the flow that produced it.
        errorMessages.add("when: onActivityResult, method: " + this.method);

        if (resultCode != Activity.RESULT_OK) {
            result.errorMessage = Utils.join("\n", errorMessages);
        }

        // Only the three WebView flows report from here. PaymentConfirm reports through
        // mPaymentCallback, and any result routed here for it reaches the assertion.
        switch (this.method) {
        case Login:
        case RegisterProfile:
        case RegisterUser:
            this.callback.onResult(result);
            this.hasCallbacked = true;
            finish();
            break;

        default:
            throw new AssertionError("invalid method, is " + this.method);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 結果を返さずに廃棄された場合(BackKeyなど)にのみコールバックを呼び出します。
        // 廃棄された場合でもログイン時にのみステータスをsuccessとした返信をする目的です。
        if ( !this.hasCallbacked ) {
            ResultMessage result = new ResultMessage();
            result.subjectId = subjectId;

            // If the user leaves with Back after login has already completed, the SDK's logged-in
            // state still turns the outcome into success (1). Any other method, or a login that is
            // not yet complete, reports cancel (2).
            if (this.method == ProxyMethod.Login && DmmOlgId.getInstance().isLoggedIn()) {
                result.resultKind = 1;
            } else {
                result.resultKind = 2;
                result.errorMessage = "when: onDestroy, method: " + this.method;
            }

            // The flag is not set here because the activity is already being destroyed and cannot
            // reach this point again.
            this.callback.onResult(result);
        }
    }

    /**
     * Activityの起動に失敗した場合の処理です。
     */
    private void errorWhenStartingActivity() {
        // Used when the SDK refuses to open its screen. It reports error kind 3 together with the
        // requested method.
        ResultMessage result = new ResultMessage();
        result.subjectId = subjectId;
        result.resultKind = 3;
        result.errorMessage = "Activityの起動に失敗しました, method: " + this.method;
        this.callback.onResult(result);
        // Set before finish, because finishing leads to onDestroy, which would otherwise send a
        // second cancel result for the same subjectId.
        this.hasCallbacked = true;
        this.finish();
    }
}
