// Stand-in for the platform API: requests answer in-process on the main looper after a short delay,
// as a network reply would; the payment API is a billing stand-in whose payments stay unpaid.
package com.galratix.android.api.opensocial;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galratix.android.api.opensocial.error.DmmOpenSocialRuntimeException;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.sdk.olgid.DmmOlgId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class DmmOpenSocialApi {

    public enum SupportApi {
        MakeRequest,
        Payment
    }

    public enum RequestType {
        Request,
        Batch
    }

    public enum Method {
        Get,
        Put,
        Post,
        Delete
    }

    public static class Builder {
        public static DmmOpenSocialApi build(final SupportApi supportApi) {
            return new DmmOpenSocialApi(supportApi);
        }
    }

    private static final long REPLY_DELAY_MILLIS = 200;
    /** The billing stand-in's payments, by id. */
    private static final Map<String, JSONObject> PAYMENTS = new LinkedHashMap<>();

    private final SupportApi supportApi;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Method method = Method.Get;
    private RequestType requestType = RequestType.Request;
    private String guid;
    private String selector;
    private String id;
    private String tag;
    private JSONObject parameter = new JSONObject();
    private DmmMakeRequestParameter makeRequestParameter;
    private DmmOpenSocialCallback callback;
    private Runnable pendingReply;

    private DmmOpenSocialApi(final SupportApi supportApi) {
        this.supportApi = supportApi;
    }

    public DmmOpenSocialApi setMethod(final Method method) {
        this.method = method;
        return this;
    }

    public DmmOpenSocialApi setRequestType(final RequestType requestType) {
        this.requestType = requestType;
        return this;
    }

    public DmmOpenSocialApi setGuid(final String guid) {
        this.guid = guid;
        return this;
    }

    public DmmOpenSocialApi setSelector(final String selector) {
        this.selector = selector;
        return this;
    }

    public DmmOpenSocialApi setId(final String id) {
        this.id = id;
        return this;
    }

    public DmmOpenSocialApi setTag(final String tag) {
        this.tag = tag;
        return this;
    }

    public DmmOpenSocialApi setCallback(final DmmOpenSocialCallback callback) {
        this.callback = callback;
        return this;
    }

    public DmmOpenSocialApi addParameter(final JSONObject parameter) {
        this.parameter = parameter;
        return this;
    }

    public DmmOpenSocialApi addParameter(final DmmMakeRequestParameter parameter) {
        this.makeRequestParameter = parameter;
        return this;
    }

    public void connectAsync() {
        if (!DmmOlgId.getInstance().isLoggedIn()) {
            throw new DmmOpenSocialRuntimeException(DmmOpenSocialRuntimeException.Kind.Uninitialized);
        }
        pendingReply = () -> {
            pendingReply = null;
            reply();
        };
        handler.postDelayed(pendingReply, REPLY_DELAY_MILLIS);
    }

    /** Drops a reply still on its way and answers onCancel; a request already answered stays as it is. */
    public void cancel() {
        if (pendingReply != null) {
            handler.removeCallbacks(pendingReply);
            pendingReply = null;
            callback.onCancel(this);
        }
    }

    private void reply() {
        final NetworkInfo network = ((ConnectivityManager) DmmOlgId.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.onFailure(this, new DmmOpenSocialResponse(0, null, new NoConnectionError()));
            return;
        }
        try {
            if (supportApi == SupportApi.MakeRequest) {
                callback.onSuccess(this, new DmmOpenSocialResponse(200, makeRequestParameter.toReply(), null));
            } else if (method == Method.Post) {
                final JSONObject payment = new JSONObject(parameter.toString())
                        .put("id", UUID.randomUUID().toString())
                        .put("status", "unpaid");
                PAYMENTS.put(payment.getString("id"), payment);
                callback.onSuccess(this, new DmmOpenSocialResponse(201, new JSONObject().put("entry", payment), null));
            } else if (id == null || id.isEmpty()) {
                final JSONArray entries = new JSONArray(PAYMENTS.values());
                callback.onSuccess(this, new DmmOpenSocialResponse(200, new JSONObject().put("entry", entries), null));
            } else if (PAYMENTS.containsKey(id)) {
                callback.onSuccess(this, new DmmOpenSocialResponse(200, new JSONObject().put("entry", PAYMENTS.get(id)), null));
            } else {
                final byte[] body = new JSONObject().put("error", "payment not found: " + id).toString()
                        .getBytes(StandardCharsets.UTF_8);
                final NetworkResponse response = new NetworkResponse(404, body, Collections.emptyMap(), false);
                callback.onFailure(this, new DmmOpenSocialResponse(404, null, new VolleyError(response)));
            }
        } catch (final JSONException e) {
            callback.onFailure(this, new DmmOpenSocialResponse(500, null, e));
        }
    }
}
