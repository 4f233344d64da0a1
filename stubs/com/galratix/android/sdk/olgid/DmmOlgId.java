// Stand-in for the sign-in SDK: a session kept in memory, screens that answer at once, no network.
package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;
import com.galratix.doa.common.ApiErrorEnum;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DmmOlgId {

    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;
    private static final int REQUEST_CODE_SCREEN = 0x0D11;
    /** The user check's code for a call made without a session. */
    private static final int USER_CHECK_NOT_LOGGED_IN = 1;

    private static DmmOlgId instance;

    private final Context context;
    private final String appId;
    private final DmmOlgIdSettings settings;
    private Date accessTokenExpirationDate;
    private String internalSession;
    boolean profileRegistered;
    DmmPaymentCallback paymentCallback;

    private DmmOlgId(final Context context, final String appId, final DmmOlgIdSettings settings) {
        this.context = context;
        this.appId = appId;
        this.settings = settings;
    }

    public static void initializeSDK(final Context context, final String appId, final String consumerKey,
                                     final String consumerSecret, final String clientId, final String clientSecret,
                                     final String redirectUrl, final String environment, final String developmentMode,
                                     final String oauthSignaturePublicKey, final boolean isEmulator) {
        instance = new DmmOlgId(context, appId, new DmmOlgIdSettings(consumerKey, consumerSecret));
        DmmApiAuthToken.getInstance().set(null, null);
    }

    public static DmmOlgId getInstance() {
        if (instance == null) {
            throw new DmmOlgIdUninitializedException();
        }
        return instance;
    }

    public DmmOlgIdSettings getSettings() {
        return settings;
    }

    /** The stand-in's own: the context given to initializeSDK. */
    public Context getContext() {
        return context;
    }

    public boolean login(final Activity activity) {
        return startScreen(activity, DmmOlgIdScreenActivity.Flow.Login);
    }

    public boolean registerUser(final Activity activity) {
        return startScreen(activity, DmmOlgIdScreenActivity.Flow.RegisterUser);
    }

    public boolean registerProfile(final Activity activity) {
        return startScreen(activity, DmmOlgIdScreenActivity.Flow.RegisterProfile);
    }

    private boolean startScreen(final Activity activity, final DmmOlgIdScreenActivity.Flow flow) {
        activity.startActivityForResult(new Intent(activity, DmmOlgIdScreenActivity.class)
                .putExtra(DmmOlgIdScreenActivity.EXTRA_FLOW, flow), REQUEST_CODE_SCREEN);
        return true;
    }

    public void setPaymentCallback(final DmmPaymentCallback paymentCallback) {
        this.paymentCallback = paymentCallback;
    }

    /** Not for result: the view answers through the payment callback. */
    public boolean openPaymentConfirmView(final Activity activity, final String paymentId, final String transactionUrl) {
        if (paymentId == null || paymentId.isEmpty() || transactionUrl == null || transactionUrl.isEmpty()) {
            return false;
        }
        activity.startActivity(new Intent(activity, DmmOlgIdScreenActivity.class)
                .putExtra(DmmOlgIdScreenActivity.EXTRA_FLOW, DmmOlgIdScreenActivity.Flow.PaymentConfirm)
                .putExtra(DmmOlgIdScreenActivity.EXTRA_PAYMENT_ID, paymentId));
        return true;
    }

    void openSession() {
        DmmApiAuthToken.getInstance().set(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        accessTokenExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
    }

    public void logout() {
        DmmApiAuthToken.getInstance().set(null, null);
        accessTokenExpirationDate = null;
        internalSession = null;
        profileRegistered = false;
    }

    public boolean isLoggedIn() {
        return DmmApiAuthToken.getInstance().getOAuthToken() != null;
    }

    public boolean isAccessTokenExpired() {
        return accessTokenExpirationDate == null || !accessTokenExpirationDate.after(new Date());
    }

    public boolean isAbleUpdateAccessToken() {
        return isLoggedIn();
    }

    public Date getAccessTokenExpirationDate() {
        return accessTokenExpirationDate;
    }

    public void updateAccessToken(final DmmOlgIdAccessTokenCallback callback) {
        if (answerNoSession(callback, DmmOlgIdAccessTokenCallback.Kind.UpdateAccessToken)) {
            return;
        }
        openSession();
        callback.onSuccess(this, DmmOlgIdAccessTokenCallback.Kind.UpdateAccessToken);
    }

    public void extendAccessTokenExpiration(final DmmOlgIdAccessTokenCallback callback) {
        if (answerNoSession(callback, DmmOlgIdAccessTokenCallback.Kind.ExtendAccessTokenExpiration)) {
            return;
        }
        accessTokenExpirationDate = new Date(accessTokenExpirationDate.getTime() + TOKEN_LIFETIME_MILLIS);
        callback.onSuccess(this, DmmOlgIdAccessTokenCallback.Kind.ExtendAccessTokenExpiration);
    }

    public void publishInternalSession(final DmmOlgIdAccessTokenCallback callback) {
        if (answerNoSession(callback, DmmOlgIdAccessTokenCallback.Kind.PublishInternalSession)) {
            return;
        }
        internalSession = UUID.randomUUID().toString();
        callback.onSuccess(this, DmmOlgIdAccessTokenCallback.Kind.PublishInternalSession);
    }

    private boolean answerNoSession(final DmmOlgIdAccessTokenCallback callback, final DmmOlgIdAccessTokenCallback.Kind kind) {
        if (isLoggedIn()) {
            return false;
        }
        callback.onApiFailure(this, kind, ApiErrorEnum.E210012.name(), "no valid access token");
        return true;
    }

    public void configure(final DmmConfigureCallback callback) {
        if (isLoggedIn()) {
            callback.onSuccess(this, new DmmOlgIdResult());
        } else {
            callback.onFailure(this, DmmGetOlgIdProgress.CheckUser, userCheckFailure());
        }
    }

    /** The game server's validation reply stands in as status 200 with the olgId and the parameters. */
    public void getOlgId(final DmmGetOlgIdCallback callback, final String validationCallbackUrl, final Map<String, String> parameters) {
        if (!isLoggedIn()) {
            callback.onFailure(this, DmmGetOlgIdProgress.CheckUser, userCheckFailure());
            return;
        }
        final DmmOlgIdResult result = new DmmOlgIdResult();
        result.olgId = UUID.nameUUIDFromBytes((appId + "/" + getUniqueID()).getBytes(StandardCharsets.UTF_8)).toString();
        final Map<String, Object> body = new HashMap<>();
        if (parameters != null) {
            body.putAll(parameters);
        }
        body.put("olgId", result.olgId);
        result.callbackStatusCode = 200;
        result.callbackResponseBody = new JSONObject(body);
        callback.onSuccess(this, result);
    }

    private static DmmOlgIdResult userCheckFailure() {
        final DmmOlgIdResult result = new DmmOlgIdResult();
        result.errorKind = DmmOlgIdResult.ErrorKind.CheckUserError;
        result.errorCode = USER_CHECK_NOT_LOGGED_IN;
        return result;
    }

    /** Made once, then kept in the app's SharedPreferences. */
    public String getUniqueID() {
        final SharedPreferences preferences = context.getSharedPreferences("olgid", Context.MODE_PRIVATE);
        String id = preferences.getString("unique_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("unique_id", id).apply();
        }
        return id;
    }
}
