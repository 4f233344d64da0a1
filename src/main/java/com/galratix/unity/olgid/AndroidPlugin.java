/*
 * Connects a Unity game to the DmmOlgId SDK and the DmmOpenSocialApi on Android. Unity calls the
 * public methods, and each outcome becomes a small result object that Gson turns into JSON and
 * UnitySendMessage delivers to the game object named at construction. Most public methods first
 * run initializeIfNeeded, which sets up the process-wide DmmOlgId singleton from the stored
 * Config. Login, registration and payment confirmation go through OlgIdProxyActivity, which gets a
 * serializable UnityCallback in its Intent. OpenSocial requests are stored in a tag-keyed map so
 * that cancelOpenSocialRequest can find them, and each completion callback removes its entry.
 */
package com.galratix.unity.olgid;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmConfigureCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmOlgIdResult;
import com.galratix.android.sdk.olgid.error.DmmOlgIdUninitializedException;
import com.galratix.android.util.Util;
import com.galratix.doa.common.ApiErrorEnum;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Across all result messages, 1 marks success, 2 cancel and 3 failure. OpenSocial results add 4
 * for no network response, 5 for an uninitialized SDK and 6 for an interrupted call.
 */
@SuppressWarnings("SpellCheckingInspection")
public class AndroidPlugin {

    /**
     * Holds only the target game object name, so the same object can be given to the proxy
     * activity and still reach the same Unity receiver.
     */
    private final UnityCallback unityCallback;
    /**
     * Keeps the constructor arguments so the SDK can be initialized again later if
     * DmmOlgId.getInstance starts throwing.
     */
    private final Config config;
    /**
     * Maps a caller-chosen tag to its in-flight OpenSocial request. It is accessed only inside
     * synchronized blocks, because SDK callbacks may remove entries on a different thread from the
     * Unity caller.
     */
    private final Map<String, DmmOpenSocialApi> mRequestMap = new HashMap<>();

    /**
     * Convenience overload that passes no signature public key and isEmulator false.
     */
    public AndroidPlugin(
        final String unityGameObjectName,
        final String appId,
        final String consumerKey,
        final String consumerSecret,
        final String clientId,
        final String clientSecret,
        final String redirectUrl,
        final String validationCallbackUrl,
        final String environment,
        final String developmentMode
    ) {
        this(unityGameObjectName, appId, consumerKey, consumerSecret, clientId, clientSecret, null, redirectUrl, validationCallbackUrl, environment, developmentMode, false);
    }

    public AndroidPlugin(
            final String unityGameObjectName,
            final String appId,
            final String consumerKey,
            final String consumerSecret,
            final String clientId,
            final String clientSecret,
            final String oauthSignaturePublicKey,
            final String redirectUrl,
            final String validationCallbackUrl,
            final String environment,
            final String developmentMode,
            final boolean isEmulator
    ) {
        // The callback must exist before initializeIfNeeded runs, because no later field
        // assignment depends on initialization order.
        this.unityCallback = new UnityCallback(unityGameObjectName);

        this.config = new Config();
        this.config.appId = appId;
        this.config.consumerKey = consumerKey;
        this.config.consumerSecret = consumerSecret;
        this.config.clientId = clientId;
        this.config.clientSecret = clientSecret;
        this.config.oauthSignaturePublicKey = oauthSignaturePublicKey;
        this.config.redirectUrl = redirectUrl;
        this.config.validationCallbackUrl = validationCallbackUrl;
        this.config.environment = environment;
        this.config.developmentMode = developmentMode;
        this.config.isEmulator = isEmulator;

        // Initializes eagerly when the first plugin is built. Because the flag is static, a second
        // plugin with different Config will not initialize the SDK again while the singleton is
        // still usable.
        initializeIfNeeded();
    }

    /**
     * A second login while a session is active is reported to Unity as failure instead of opening
     * the login UI.
     */
    public void login(final String subjectId) {
        initializeIfNeeded();
        if (DmmOlgId.getInstance().isLoggedIn()) {
            final ResultMessage message = new ResultMessage();
            message.subjectId = subjectId;
            message.resultKind = 3;
            message.errorMessage = "has been already logged in";
            // The error code reuses the message text, and internalErrorTag 1 lets Unity tell this
            // case apart from SDK errors.
            message.errorCode = message.errorMessage;
            message.internalErrorTag = 1;
            unityCallback.onResult(message);
        } else {
            // The proxy activity runs the flow and reports through the UnityCallback it receives,
            // so nothing is sent from here.
            startActivity(subjectId, OlgIdProxyActivity.ProxyMethod.Login);
        }
    }

    /**
     * Logout is treated as synchronous and always reports success right after the SDK call
     * returns.
     */
    public void logout(final String subjectId) {
        initializeIfNeeded();
        DmmOlgId.getInstance().logout();
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;
        message.resultKind = 1;
        unityCallback.onResult(message);
    }

    /**
     * Registration flows, like login, are handed to the proxy activity, which owns the result.
     */
    public void registerUser(final String subjectId) {
        initializeIfNeeded();
        startActivity(subjectId, OlgIdProxyActivity.ProxyMethod.RegisterUser);
    }

    public void registerProfile(final String subjectId) {
        initializeIfNeeded();
        startActivity(subjectId, OlgIdProxyActivity.ProxyMethod.RegisterProfile);
    }

    /**
     * The uid and inqKey values are stored as extras for OlgIdProxyActivity.
     */
    public void openPaymentDialog(final String subjectId, final String uid, final String inqKey) {

        initializeIfNeeded();

        startPaymentConfirmActivity(subjectId, OlgIdProxyActivity.ProxyMethod.PaymentConfirm, uid, inqKey);
    }

    public void updateAccessToken(final String subjectId) {
        initializeIfNeeded();
        // One message is created up front and captured by the anonymous callback, which fills in
        // the outcome and sends it. Each call therefore gets its own message.
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;
        DmmOlgId.getInstance().updateAccessToken(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(final DmmOlgId dmmOlgId, final Kind kind) {
                message.resultKind = 1;
                unityCallback.onResult(message);
            }

            @Override
            public void onApiFailure(final DmmOlgId dmmOlgId, final Kind kind, final String apiErrorCode, final String errorMessage) {
                message.resultKind = 3;
                message.errorCode = apiErrorCode;
                message.errorMessage = errorMessage + ", when: " + "updateAccessToken";
                // internalErrorTag 3 flags this single API error code so Unity can branch on it
                // without parsing errorCode. Any other code leaves the tag at its default.
                if (apiErrorCode.equals(ApiErrorEnum.E210012.name())) {
                    message.internalErrorTag = 3;
                }
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(final DmmOlgId dmmOlgId, final Kind kind, final ErrorKind errorKind) {
                message.resultKind = 3;
                // Non-API failures have no server code, so the error kind's enum name serves as
                // both code and message prefix.
                message.errorCode = errorKind.name();
                message.errorMessage = errorKind.name() + ", when: " + "updateAccessToken";
                unityCallback.onResult(message);
            }
        });
    }

    /**
     * Reports through OnResult with the same 1, 2 or 3 kinds. Maintenance is the only error that
     * carries the cause's own message.
     */
    public void configure(final String subjectId) {
        initializeIfNeeded();
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;
        DmmOlgId.getInstance().configure(new DmmConfigureCallback() {

            @Override
            public void onSuccess(final DmmOlgId dmmOlgId, final DmmOlgIdResult dmmOlgIdResult) {
                message.resultKind = 1;
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(final DmmOlgId dmmOlgId, final DmmGetOlgIdProgress dmmGetOlgIdProgress, final DmmOlgIdResult result) {
                message.resultKind = 3;
                message.errorCode = result.getErrorKind().name();
                message.errorMessage = result.getErrorKind().name() + ", when: " + "configure";
                // On Maintenance, tag 4 is set and errorMessage is replaced by the cause's
                // message, which drops the ", when: configure" suffix used for other errors.
                if(result.getErrorKind() == DmmOlgIdResult.ErrorKind.Maintenance) {
                    message.internalErrorTag = 4;
                    message.errorMessage = result.getCause().getMessage();
                }
                unityCallback.onResult(message);
            }

            @Override
            public void onCancel(final DmmOlgId dmmOlgId) {
                // Cancellation sends kind 2 with no error fields set.
                message.resultKind = 2;
                unityCallback.onResult(message);
            }
        });
    }

    /**
     * Mirrors updateAccessToken, including tag 3 for the same API error code. Only the SDK call
     * and the "when" suffix differ.
     */
    public void expandAccessTokenExpirationDate(final String subjectId) {
        initializeIfNeeded();

        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;
        DmmOlgId.getInstance().extendAccessTokenExpiration(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(DmmOlgId dmmOlgId, Kind kind) {
                message.resultKind = 1;
                unityCallback.onResult(message);
            }

            @Override
            public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String apiErrorCode, String errorMessage) {
                message.resultKind = 3;
                message.errorCode = apiErrorCode;
                message.errorMessage = errorMessage + ", when: " + "expandAccessTokenExpirationDate";
                if (apiErrorCode.equals(ApiErrorEnum.E210012.name())) {
                    message.internalErrorTag = 3;
                }
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind) {
                message.resultKind = 3;
                message.errorCode = errorKind.name();
                message.errorMessage = errorKind.name() + ", when: " + "expandAccessTokenExpirationDate";
                unityCallback.onResult(message);
            }
        });
    }

    /**
     * These synchronous queries return the SDK state directly instead of sending a Unity message.
     */
    public boolean isLoggedIn() {
        initializeIfNeeded();
        return DmmOlgId.getInstance().isLoggedIn();
    }

    public boolean isAccessTokenExpired() {
        initializeIfNeeded();
        return DmmOlgId.getInstance().isAccessTokenExpired();
    }

    public boolean isAccessTokenUpdatable() {
        initializeIfNeeded();
        return DmmOlgId.getInstance().isAbleUpdateAccessToken();
    }

    public String getAccessTokenExpirationDate() {
        initializeIfNeeded();
        final Date date = DmmOlgId.getInstance().getAccessTokenExpirationDate();
        // A missing date becomes null. Otherwise the default-locale SimpleDateFormat pattern is
        // used, so the string format depends on device locale.
        return date != null ? new SimpleDateFormat().format(date) : null;
    }

    /**
     * Unlike the other token calls, API failures here never set an internalErrorTag.
     */
    public void publishInternalSession(final String subjectId) {
        initializeIfNeeded();
        final ResultMessage message = new ResultMessage();
        message.subjectId = subjectId;
        DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
            @Override
            public void onSuccess(final DmmOlgId dmmOlgId, final Kind kind) {
                message.resultKind = 1;
                unityCallback.onResult(message);
            }

            @Override
            public void onApiFailure(final DmmOlgId dmmOlgId, final Kind kind, final String apiErrorCode, final String errorMessage) {
                message.resultKind = 3;
                message.errorCode = apiErrorCode;
                message.errorMessage = errorMessage + ", when: " + "publishInternalSession";
                unityCallback.onResult(message);
            }

            @Override
            public void onFailure(final DmmOlgId dmmOlgId, final Kind kind, final ErrorKind errorKind) {
                message.resultKind = 3;
                message.errorCode = errorKind.name();
                message.errorMessage = errorKind.name() + ", when: " + "publishInternalSession";
                unityCallback.onResult(message);
            }
        });
    }

    /**
     * Results go to OnGetOlgIdResult instead of OnResult, because the message carries olgId and
     * callback response fields.
     */
    public void getOlgId(final String subjectId, final String json) {
        initializeIfNeeded();
        final GetOlgIdResultMessage message = new GetOlgIdResultMessage();
        message.subjectId = subjectId;
        // A null json sends a null parameter map to the SDK. A non-null string must be a flat JSON
        // object of string values for Gson to parse.
        Map<String, String> map = null;
        if (json != null) {
            map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
        }
        // validationCallbackUrl is used only here, together with the optional parameter map, and
        // is not passed to SDK initialization.
        DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
            @Override
            public void onSuccess(final DmmOlgId dmmOlgId, final DmmOlgIdResult dmmOlgIdResult) {
                message.resultKind = 1;
                message.olgId = dmmOlgIdResult.getOlgId();
                message.callbackStatusCode = dmmOlgIdResult.getCallbackStatusCode();
                // Calls toString on the callback response body, so success assumes the SDK
                // supplied one.
                message.callbackResponseBody = dmmOlgIdResult.getCallbackResponseBody().toString();
                unityCallback.onGetOlgIdResult(message);
            }

            @Override
            public void onFailure(final DmmOlgId dmmOlgId, final DmmGetOlgIdProgress dmmGetOlgIdProgress, final DmmOlgIdResult dmmOlgIdResult) {
                // errorMessage is built as newline-separated lines: the error kind first, then
                // details for that kind, then a stack trace if there is a cause, and "when:
                // getOlgId" last.
                message.resultKind = 3;

                final List<String> dataList = new ArrayList<>();
                final DmmOlgIdResult.ErrorKind errorKind = dmmOlgIdResult.getErrorKind();
                // For example, an HttpStatusError with code 500 and no cause yields "Error Kind :
                // HttpStatusError\nHttp Status Code : 500\nwhen: getOlgId", with errorCode "500".
                dataList.add("Error Kind : " + errorKind.name());
                switch (errorKind) {
                    case HttpStatusError: {
                        final String errorCode = String.valueOf(dmmOlgIdResult.getErrorCode());
                        message.errorCode = errorCode;
                        dataList.add("Http Status Code : " + errorCode);
                        break;
                    }

                    // CheckUserError is the only case that sets internalErrorTag 2, so Unity can
                    // handle a user-check failure separately.
                    case CheckUserError: {
                        final String errorCode = String.valueOf(dmmOlgIdResult.getErrorCode());
                        message.errorCode = errorCode;
                        message.internalErrorTag = 2;
                        dataList.add("Check User Error Code : " + errorCode);
                        break;
                    }

                    // This case sets no errorCode. Its diagnostics, the callback status and body,
                    // go only into errorMessage.
                    case OlgIdValidityError: {
                        dataList.add("Callback Http Status Code : " + dmmOlgIdResult.getCallbackStatusCode());
                        dataList.add("Callback Response Body : " + dmmOlgIdResult.getCallbackResponseBody());
                        break;
                    }

                    default:
                        break;
                }
                // The stack trace string is added before the "when" line, so that line stays last.
                final Throwable cause = dmmOlgIdResult.getCause();
                if (cause != null) {
                    dataList.add(Utils.ToStringFromStackTrace(cause));
                }

                dataList.add("when: " + "getOlgId");
                message.errorMessage = Utils.join("\n", dataList);
                unityCallback.onGetOlgIdResult(message);
            }

            @Override
            public void onCancel(final DmmOlgId dmmOlgId) {
                // Cancel still sets errorMessage, so Unity can tell which call was cancelled.
                message.resultKind = 2;
                message.errorMessage = "when: " + "getOlgId";
                unityCallback.onGetOlgIdResult(message);
            }
        }, config.validationCallbackUrl, map);
    }

    /**
     * Returns the SDK unique ID as is, without calling initializeIfNeeded first.
     */
    public String getExploitId() {
        return DmmOlgId.getInstance().getUniqueID();
    }

    /**
     * Bundles the current OAuth token pair and the consumer credentials into one JSON object for
     * Unity, read straight from the singletons.
     */
    public String getOAuthConsumerAsJson() {
        final OAuthConsumerMessage message = new OAuthConsumerMessage();
        message.token = DmmApiAuthToken.getInstance().getOAuthToken();
        message.tokenSecret = DmmApiAuthToken.getInstance().getOAuthTokenSecret();
        message.consumerKey = DmmOlgId.getInstance().getSettings().getConsumerKey();
        message.consumerSecret = DmmOlgId.getInstance().getSettings().getConsumerSecret();
        return new Gson().toJson(message);
    }

    /**
     * Sends a MakeRequest call. The tag is optional and is used only to find the request again for
     * cancellation.
     */
    public void callMakeRequest(final String subjectId, final String tag, final String callbackUrl, final String oauthSignaturePublicKey, final String postData) {

        final OpenSocialApiResultMessage message = new OpenSocialApiResultMessage();
        message.subjectId = subjectId;

        try {
            final Map<String, String> postDataMap;
            // postData must be a JSON object. If parsing fails, kind 3 is reported and the method
            // returns before any request is built or stored in the map.
            try {
                postDataMap = Util.convertJsonToMap(new JSONObject(postData));
            } catch (JSONException e) {
                message.kind = 3;
                unityCallback.onOpenSocialResult(message);
                return;
            }

            // Building the request can throw DmmOpenSocialRuntimeException, which the outer catch
            // turns into kind 5 or 6.
            final DmmOpenSocialApi dmmOpenSocialApi = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest);
            // Registered before the callback is set and before connecting, so a cancel issued
            // during the async call can find the request.
            pushRequestToMap(tag, dmmOpenSocialApi);
            dmmOpenSocialApi.addParameter(new DmmMakeRequestParameter()
                            .addPostData(postDataMap)
                            .setCallbackUrl(callbackUrl)
                            .setOAuthSignaturePublicKey(oauthSignaturePublicKey)
            );
            dmmOpenSocialApi.setCallback(new DmmOpenSocialCallback() {
                @Override
                public void onSuccess(final DmmOpenSocialApi dmmOpenSocialApi, final DmmOpenSocialResponse response) {
                    message.httpStatusCode = response.getHttpStatusCode();
                    message.kind = 1;
                    message.resultJson = response.getJson().toString();
                    // The entry is removed before Unity is notified, so a cancel triggered by the
                    // result finds nothing to cancel.
                    popRequestFromMap(tag);
                    unityCallback.onOpenSocialResult(message);
                }

                @Override
                public void onCancel(final DmmOpenSocialApi dmmOpenSocialApi) {
                    message.kind = 2;
                    popRequestFromMap(tag);
                    unityCallback.onOpenSocialResult(message);
                }

                @Override
                public void onFailure(final DmmOpenSocialApi dmmOpenSocialApi, final DmmOpenSocialResponse response) {
                    message.kind = 3;
                    message.httpStatusCode = response.getHttpStatusCode();
                    popRequestFromMap(tag);
                    unityCallback.onOpenSocialResult(message);
                }
            });
            // The tag is also set on the SDK request object, in addition to keying the local map.
            dmmOpenSocialApi.setTag(tag);
            dmmOpenSocialApi.connectAsync();

        } catch (final DmmOpenSocialRuntimeException exception) {
            exception.printStackTrace();
            // Only Uninitialized and Interrupted are turned into Unity results. Any other kind is
            // rethrown to the caller.
            switch (exception.getKind()) {
                case Uninitialized:
                    message.kind = 5;
                    break;

                case Interrupted:
                    message.kind = 6;
                    break;

                default:
                    throw exception;
            }
            unityCallback.onOpenSocialResult(message);
        }
    }

    /**
     * Ignores null tags and requests that are already stored under any tag. A tag that is already
     * in use is overwritten, so the earlier request can no longer be cancelled by tag.
     */
    private void pushRequestToMap(final String tag, final DmmOpenSocialApi openSocialRequest) {
        if (tag == null || openSocialRequest == null) {
            return;
        }

        synchronized (mRequestMap) {
            // containsValue scans every entry, which keeps one request from being stored under two
            // tags.
            if (mRequestMap.containsValue(openSocialRequest)) {
                return;
            }
            mRequestMap.put(tag, openSocialRequest);
        }
    }

    /**
     * Get and remove happen inside one synchronized block, so two concurrent pops of a tag hand
     * the request to only one caller.
     */
    private DmmOpenSocialApi popRequestFromMap(final String tag) {
        if (tag == null) {
            return null;
        }
        DmmOpenSocialApi request;
        synchronized (mRequestMap) {
            request = mRequestMap.get(tag);
            mRequestMap.remove(tag);
        }
        return request;
    }

    /**
     * method and requestType are Unity-side names, matched case-insensitively. Unknown names fall
     * back to Get and Batch.
     */
    public void callPaymentApi(
        final String subjectId,
        final String tag,
        final String method,
        final String requestType,
        final String guid,
        final String selector,
        final String id,
        final String json
    ) {
        final OpenSocialApiResultMessage message = new OpenSocialApiResultMessage();
        message.subjectId = subjectId;

        // Unlike callMakeRequest, the request is built outside the try block, so a
        // DmmOpenSocialRuntimeException from the builder reaches the caller.
        final DmmOpenSocialApi api = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment);
        pushRequestToMap(tag, api);
        try {
            // The builder chain runs before any connection. Setting the callback first ensures
            // that every async outcome reports to Unity and clears the tag.
            api
                .setMethod(Method.valueFromUnityName(method).getMethod())
                .setRequestType(RequestType.valueFromUnityName(requestType).getRequestType())
                .setGuid(guid)
                .setSelector(selector)
                .setId(id)
                .setCallback(new DmmOpenSocialCallback() {
                    @Override
                    public void onSuccess(final DmmOpenSocialApi dmmOpenSocialApi, final DmmOpenSocialResponse response) {
                        message.httpStatusCode = response.getHttpStatusCode();
                        message.kind = 1;
                        message.resultJson = response.getJson().toString();
                        popRequestFromMap(tag);
                        unityCallback.onOpenSocialResult(message);
                    }

                    @Override
                    public void onCancel(final DmmOpenSocialApi dmmOpenSocialApi) {
                        message.kind = 2;
                        popRequestFromMap(tag);
                        unityCallback.onOpenSocialResult(message);
                    }

                    @Override
                    public void onFailure(final DmmOpenSocialApi dmmOpenSocialApi, final DmmOpenSocialResponse response) {
                        message.kind = 3;
                        message.httpStatusCode = response.getHttpStatusCode();
                        // The failure cause may be a VolleyError. That lets the code separate
                        // transport failures from HTTP error responses.
                        final Throwable t = response.getCause();

                        if (t != null) {
                            t.printStackTrace();
                            if (t instanceof VolleyError) {
                                final VolleyError volleyError = (VolleyError) t;
                                // No networkResponse means no HTTP reply arrived, so kind 3 is
                                // upgraded to 4.
                                if (volleyError.networkResponse == null) {
                                    // No response reached the client
                                    message.kind = 4;
                                } else {
                                    // When the server replied with a body, it is decoded as UTF-8
                                    // into errorResponseBody. A decode error is only logged, and
                                    // kind stays 3.
                                    if (volleyError.networkResponse.data != null) {
                                        try {
                                            message.errorResponseBody = new String(volleyError.networkResponse.data, "UTF-8");
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        popRequestFromMap(tag);
                        unityCallback.onOpenSocialResult(message);
                    }
                })
                .setTag(tag);

            // Null or empty json sends the request with no parameter object. Otherwise the string
            // must parse as a JSON object, or the catch below handles it.
            if (json != null && !"".equals(json)) {
                api.addParameter(new JSONObject(json));
            }

            api.connectAsync();

        } catch (final JSONException e) {
            // A malformed json string has already stored the request, so the entry is removed here
            // before kind 3 is reported.
            e.printStackTrace();
            message.kind = 3;
            popRequestFromMap(tag);
            unityCallback.onOpenSocialResult(message);
        } catch (final DmmOpenSocialRuntimeException exception) {
            exception.printStackTrace();
            // Same mapping as in callMakeRequest: 5 for Uninitialized, 6 for Interrupted, and any
            // other kind is rethrown.
            switch (exception.getKind()) {
                case Uninitialized:
                    message.kind = 5;
                    break;
                case Interrupted:
                    message.kind = 6;
                    break;
                default:
                    throw exception;
            }
            unityCallback.onOpenSocialResult(message);
        }
    }

    /**
     * Removes the request before cancelling it. The SDK cancel callback then pops an
     * already-missing tag, which returns null without effect.
     */
    public void cancelOpenSocialRequest(final String tag) {
        if (tag == null) {
            return;
        }
        final DmmOpenSocialApi api = popRequestFromMap(tag);
        if (api != null) {
            api.cancel();
        }
    }

    /**
     * Reads UnityPlayer.currentActivity at call time, so it needs a live Unity activity to launch
     * from.
     */
    private void startActivity(final String subjectId, final OlgIdProxyActivity.ProxyMethod method) {

        final Activity currentActivity = UnityPlayer.currentActivity;

        final Intent intent = new Intent(currentActivity, OlgIdProxyActivity.class);
        // UnityCallback is Serializable, so it can travel as an Intent extra. The proxy activity
        // then reports to the same game object.
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_CALLBACK, unityCallback);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_METHOD, method);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_SUBJECT_ID, subjectId);
        // FLAG_ACTIVITY_NO_ANIMATION stops the transition into the proxy activity from animating.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        currentActivity.startActivity(intent);
    }

    /**
     * Same launch as startActivity, plus the two payment extras. This intent adds no flags.
     */
    private void startPaymentConfirmActivity(final String subjectId, final OlgIdProxyActivity.ProxyMethod method, String uid, String inqKey) {
        final Activity currentActivity = UnityPlayer.currentActivity;

        final Intent intent = new Intent(currentActivity, OlgIdProxyActivity.class);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_CALLBACK, unityCallback);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_METHOD, method);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_SUBJECT_ID, subjectId);
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_PAYMENT_ID, uid);
        // inqKey is stored under the transaction URL key.
        intent.putExtra(OlgIdProxyActivity.BUNDLE_KEY_PAYMENT_TRANSACTION_URL, inqKey);

        currentActivity.startActivity(intent);
    }

    /**
     * Runs before most public SDK calls. It skips work when the static flag is set and
     * DmmOlgId.getInstance still succeeds. Otherwise it initializes the SDK from Config.
     */
    private void initializeIfNeeded() {
        if (isInitialized()) {
            return;
        }

        // Needs UnityPlayer.currentActivity to be non-null to obtain the application context.
        DmmOlgId.initializeSDK(
                UnityPlayer.currentActivity.getApplicationContext(),
                config.appId,
                config.consumerKey,
                config.consumerSecret,
                config.clientId,
                config.clientSecret,
                config.redirectUrl,
                config.environment,
                config.developmentMode,
                config.oauthSignaturePublicKey,
                config.isEmulator
        );

        // Set only after initializeSDK returns normally. If initialization throws, the next call
        // tries again.
        staticInitializedOnce = true;
    }

    /**
     * Shared by all plugin instances in the process, which matches the single DmmOlgId singleton.
     */
    private static boolean staticInitializedOnce = false;

    /**
     * Returns true only if the flag is set and getInstance does not throw
     * DmmOlgIdUninitializedException. A lost singleton therefore triggers initialization again.
     */
    private static boolean isInitialized() {
        if (!staticInitializedOnce) {
            return false;
        }
        try {
            DmmOlgId.getInstance();
            return true;
        } catch (final DmmOlgIdUninitializedException e) {
            return false;
        }
    }

    /**
     * Each callback method serializes its message with Gson and calls the matching C# method name
     * on the stored game object. The Unity side must define OnResult, OnGetOlgIdResult,
     * OnOpenSocialResult and OnOpenPaymentResult.
     */
    static class UnityCallback implements Serializable {

        final String unityGameObjectName;

        UnityCallback(final String unityGameObjectName) {
            this.unityGameObjectName = unityGameObjectName;
        }

        /**
         * Used by the token, configure, login and logout paths, and presumably by the proxy
         * activity for its flows.
         */
        void onResult(final ResultMessage message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnResult", new Gson().toJson(message));
        }

        void onGetOlgIdResult(final GetOlgIdResultMessage message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnGetOlgIdResult", new Gson().toJson(message));
        }

        void onOpenSocialResult(final OpenSocialApiResultMessage message) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnOpenSocialResult", new Gson().toJson(message));
        }

        /**
         * Sent as "OnOpenPaymentResult", the Unity receiver for payment confirmation results.
         */
        void onPaymentCallback(final PaymentCallbackResult paymentCallbackResult) {
            UnityPlayer.UnitySendMessage(unityGameObjectName, "OnOpenPaymentResult", new Gson().toJson(paymentCallbackResult));
        }
    }

    /**
     * Plain holder so initialization can be repeated from the values first given to the
     * constructor.
     */
    private static class Config {
        public String appId;
        public String consumerKey;
        public String consumerSecret;
        public String clientId;
        public String clientSecret;
        public String oauthSignaturePublicKey;
        public String redirectUrl;
        /**
         * Passed only to getOlgId, never to initializeSDK.
         */
        public String validationCallbackUrl;
        public String environment;
        public String developmentMode;
        public boolean isEmulator;
    }

    // Maps the request type name sent from Unity to the SDK value
    private enum RequestType {
        /**
         * The Unity names match the constant names, but lookup compares them ignoring case.
         */
        Request("Request", DmmOpenSocialApi.RequestType.Request), Batch("Batch", DmmOpenSocialApi.RequestType.Batch);

        RequestType(final String unityName, final DmmOpenSocialApi.RequestType requestType) {
            this.mUnityName = unityName;
            this.mRequestType = requestType;
        }

        /**
         * For example, "request" matches Request. An unknown name or null matches nothing, because
         * equalsIgnoreCase returns false for null.
         */
        static RequestType valueFromUnityName(final String unityName) {
            for (final RequestType type : RequestType.values()) {
                if (type.mUnityName.equalsIgnoreCase(unityName)) {
                    return type;
                }
            }
            // Any unmatched name quietly becomes Batch instead of raising an error.
            return Batch;
        }

        public DmmOpenSocialApi.RequestType getRequestType() {
            return mRequestType;
        }

        private String mUnityName;
        private DmmOpenSocialApi.RequestType mRequestType;
    }

    /**
     * Maps the HTTP method names sent from Unity to SDK methods, matched ignoring case.
     */
    private enum Method {
        Get("Get", DmmOpenSocialApi.Method.Get), Put("Put", DmmOpenSocialApi.Method.Put), Post("Post", DmmOpenSocialApi.Method.Post), Delete("Delete", DmmOpenSocialApi.Method.Delete);

        Method(final String unityName, final DmmOpenSocialApi.Method method) {
            this.mUnityName = unityName;
            this.mMethod = method;
        }

        static Method valueFromUnityName(final String unityName) {
            for (final Method method : Method.values()) {
                if (method.mUnityName.equalsIgnoreCase(unityName)) {
                    return method;
                }
            }
            // Unmatched or null names default to Get, so a misspelt "Pst" would be sent as Get.
            return Get;
        }

        public DmmOpenSocialApi.Method getMethod() {
            return mMethod;
        }

        private String mUnityName;
        private DmmOpenSocialApi.Method mMethod;
    }
}
