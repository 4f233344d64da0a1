/*
 * Checks the plug-in's failure rules: the text, codes and tags of failure messages, how OpenSocial
 * arguments map onto a request, and which request a tag cancel reaches. Results are read as in
 * AndroidPluginJobsTest, through PluginFixture. One test looks into the plug-in's request map by
 * reflection.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The plug-in's rules: failure messages and tags, and OpenSocial results, tags and cancels. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginRulesTest extends PluginFixture {

    @Test
    public void getOlgIdUserCheckFailureIsTaggedWithItsLines() throws Exception {
        // Without login, getOlgId fails its user check: errorCode is the check's code 1, the tag
        // is 2, and errorMessage has three lines naming the kind, the code and the call.
        plugin.getOlgId("olg", null);
        final JSONObject result = last("OnGetOlgIdResult");
        assertEquals(3, result.getInt("resultKind"));
        assertEquals("1", result.getString("errorCode"));
        assertEquals(2, result.getInt("internalErrorTag"));
        assertEquals("Error Kind : CheckUserError\nCheck User Error Code : 1\nwhen: getOlgId", result.getString("errorMessage"));
    }

    @Test
    public void onlyTheTokenCallsTagE210012() throws Exception {
        // All three token calls fail without a session with E210012, but only the first two carry
        // tag 3; publishInternalSession keeps 0.
        plugin.updateAccessToken("update");
        plugin.expandAccessTokenExpirationDate("expand");
        plugin.publishInternalSession("publish");
        final List<JSONObject> results = sent("OnResult");
        for (final JSONObject result : results) {
            assertEquals(3, result.getInt("resultKind"));
            assertEquals("E210012", result.getString("errorCode"));
        }
        assertEquals(3, results.get(0).getInt("internalErrorTag"));
        assertEquals(3, results.get(1).getInt("internalErrorTag"));
        assertEquals(0, results.get(2).getInt("internalErrorTag"));
        // The failing call is named at the end after a comma, as in ", when: updateAccessToken".
        assertTrue(results.get(0).getString("errorMessage").endsWith(", when: updateAccessToken"));
    }

    @Test
    public void invalidPostDataIsKind3AndLeavesTheTagAlone() throws Exception {
        login();
        // The invalid post data fails at once with kind 3 and is never stored under tag.
        // Cancelling tag therefore still reaches the valid request, which answers kind 2.
        plugin.callMakeRequest("valid", "tag", "https://cb", "key", "{}");
        plugin.callMakeRequest("invalid", "tag", "https://cb", "key", "{not json");
        assertEquals("invalid", last("OnOpenSocialResult").getString("subjectId"));
        assertEquals(3, last("OnOpenSocialResult").getInt("kind"));

        plugin.cancelOpenSocialRequest("tag");
        assertEquals("valid", last("OnOpenSocialResult").getString("subjectId"));
        assertEquals(2, last("OnOpenSocialResult").getInt("kind"));
    }

    @Test
    public void paymentErrorResponseBodyIsDecoded() throws Exception {
        login();
        // The unknown payment id draws a 404, and the failed reply's body reaches Unity as text
        // that still parses as JSON and names the id.
        plugin.callPaymentApi("get", "g", "Get", "Request", "@me", "@self", "no-such-payment", "");
        UnityHostExample.runUntilIdle();
        final JSONObject result = last("OnOpenSocialResult");
        assertEquals(3, result.getInt("kind"));
        assertEquals(404, result.getInt("httpStatusCode"));
        assertTrue(new JSONObject(result.getString("errorResponseBody")).getString("error").contains("no-such-payment"));
    }

    @Test
    public void paymentWithoutAnyResponseIsKind4() throws Exception {
        login();
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        // With no active network, the request ends with no response at all, which Unity sees as
        // kind 4.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        plugin.callPaymentApi("get", "g", "Get", "Request", "@me", "@self", null, null);
        UnityHostExample.runUntilIdle();
        assertEquals(4, last("OnOpenSocialResult").getInt("kind"));
    }

    @Test
    public void paymentWithoutSessionIsKind5() throws Exception {
        // Without a session the call answers at once, before any reply, with kind 5.
        plugin.callPaymentApi("get", "g", "Get", "Request", "@me", "@self", null, null);
        assertEquals(5, last("OnOpenSocialResult").getInt("kind"));
    }

    @Test
    public void unknownMethodAndRequestTypeFallBackToGetAndBatch() throws Exception {
        login();
        // Fetch and Single match no enum name, so the request falls back to Get and Batch. The map
        // is read under odd, which here is both the subjectId and the tag.
        plugin.callPaymentApi("odd", "odd", "Fetch", "Single", "@me", "@self", null, null);
        final Object request = ((Map<?, ?>) field(plugin, "mRequestMap")).get("odd");
        assertEquals(DmmOpenSocialApi.Method.Get, field(request, "method"));
        assertEquals(DmmOpenSocialApi.RequestType.Batch, field(request, "requestType"));
    }

    @Test
    public void aReusedTagCancelsTheLatestRequestAndAnUnknownTagNothing() throws Exception {
        login();
        // Both requests use one tag, so the map holds only the second. The unknown tag reaches
        // nothing and sends no message.
        plugin.callMakeRequest("first", "tag", "https://cb", "key", "{}");
        plugin.callMakeRequest("second", "tag", "https://cb", "key", "{}");
        plugin.cancelOpenSocialRequest("unknown");
        assertEquals(0, sent("OnOpenSocialResult").size());

        // The cancel ends only the second request. The first stays in flight and still answers
        // with kind 1 once the clock runs.
        plugin.cancelOpenSocialRequest("tag");
        assertEquals("second", last("OnOpenSocialResult").getString("subjectId"));
        assertEquals(2, last("OnOpenSocialResult").getInt("kind"));
        UnityHostExample.runUntilIdle();
        assertEquals("first", last("OnOpenSocialResult").getString("subjectId"));
        assertEquals(1, last("OnOpenSocialResult").getInt("kind"));
    }
}
