/*
 * Drives each AndroidPlugin job once through its public methods and checks what reached Unity by
 * reading back, through PluginFixture, the messages sent to each Unity method. Each test starts
 * from the fixture's fresh plug-in, built with consumer key ck and secret cs, and login() first
 * signs in through the SDK screen. Jobs that open activities or wait for a reply need
 * UnityHostExample.settle or runUntilIdle before their result is read. Jobs with no such step are
 * read straight after the call, so they answer during the call itself.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galratix.android.oauth.DmmApiAuthToken;
import com.galratix.android.sdk.olgid.DmmOlgId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, each through AndroidPlugin as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginJobsTest extends PluginFixture {

    @Test
    public void startInitializesTheSdkWithTheGivenSettings() throws Exception {
        // The fixture has already built one plug-in, so the static flag is cleared again; this
        // constructor then initializes the SDK with its own settings rather than keeping the
        // fixture's ck and cs.
        forgetInitialization();
        // This overload takes one more argument before the URLs and a trailing boolean; only the
        // consumer key and secret are checked.
        new AndroidPlugin("Game", "app", "key12", "secret12", "cid", "csec", "pub", "https://r", "https://v", "env", "dev", true);
        assertEquals("key12", DmmOlgId.getInstance().getSettings().getConsumerKey());
        assertEquals("secret12", DmmOlgId.getInstance().getSettings().getConsumerSecret());
    }

    @Test
    public void loginSignsInThroughTheScreenAndRefusesASecondTime() throws Exception {
        login();
        assertEquals(1, last("OnResult").getInt("resultKind"));
        assertTrue(plugin.isLoggedIn());

        // A second login while signed in answers during the call, with no settle. It echoes the
        // new subjectId and carries resultKind 3 and internalErrorTag 1.
        plugin.login("again");
        final JSONObject again = last("OnResult");
        assertEquals("again", again.getString("subjectId"));
        assertEquals(3, again.getInt("resultKind"));
        assertEquals(1, again.getInt("internalErrorTag"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login();
        plugin.logout("out");
        assertEquals(1, last("OnResult").getInt("resultKind"));
        assertFalse(plugin.isLoggedIn());
    }

    @Test
    public void registerUserSignsInTheNewUser() throws Exception {
        // No login first: registering goes through a screen, so settle must run it before the
        // result and the session can be read.
        plugin.registerUser("reg");
        UnityHostExample.settle();
        assertEquals(1, last("OnResult").getInt("resultKind"));
        assertTrue(plugin.isLoggedIn());
    }

    @Test
    public void registerProfileSucceedsOnceThenComesBackAlreadyRegistered() throws Exception {
        login();
        plugin.registerProfile("first");
        UnityHostExample.settle();
        assertEquals(1, last("OnResult").getInt("resultKind"));

        // The repeated registration comes back as a cancel, kind 2, not a failure; its
        // errorMessage starts with the already-registered line and a newline.
        plugin.registerProfile("second");
        UnityHostExample.settle();
        final JSONObject second = last("OnResult");
        assertEquals(2, second.getInt("resultKind"));
        assertTrue(second.getString("errorMessage").startsWith("プロフィール登録済みエラー\n"));
    }

    @Test
    public void openPaymentDialogAnswersThroughThePaymentCallbackOrFailsToOpen() throws Exception {
        login();
        // The dialog answers on OnOpenPaymentResult, here kind 2 with the given payment id.
        // OnResult still holds just the login's message, so a dialog that opens sends nothing to
        // OnResult.
        plugin.openPaymentDialog("pay", "payment-1", "https://pay/tx/1");
        UnityHostExample.settle();
        final JSONObject payment = last("OnOpenPaymentResult");
        assertEquals("pay", payment.getString("subjectId"));
        assertEquals(2, payment.getInt("kind"));
        assertEquals("payment-1", payment.getString("paymentId"));
        assertEquals(1, sent("OnResult").size());

        // With an empty id and URL the dialog does not open, and the failure goes to OnResult
        // instead, as a second message with resultKind 3.
        plugin.openPaymentDialog("none", "", "");
        UnityHostExample.settle();
        assertEquals(2, sent("OnResult").size());
        assertEquals(3, last("OnResult").getInt("resultKind"));
    }

    @Test
    public void updateAccessTokenRenewsTheToken() throws Exception {
        login();
        // The token is read before the update so the renewed one can be told apart;
        // updateAccessToken answers without settle.
        final String token = DmmApiAuthToken.getInstance().getOAuthToken();
        plugin.updateAccessToken("update");
        assertEquals(1, last("OnResult").getInt("resultKind"));
        assertNotEquals(token, DmmApiAuthToken.getInstance().getOAuthToken());
    }

    @Test
    public void expandAccessTokenExpirationDatePushesTheExpiryLater() throws Exception {
        login();
        // Expiry is compared in milliseconds; the extension must move it strictly later.
        final long expiry = DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime();
        plugin.expandAccessTokenExpirationDate("expand");
        assertEquals(1, last("OnResult").getInt("resultKind"));
        assertTrue(DmmOlgId.getInstance().getAccessTokenExpirationDate().getTime() > expiry);
    }

    @Test
    public void publishInternalSessionSucceedsWithASession() throws Exception {
        login();
        plugin.publishInternalSession("publish");
        assertEquals(1, last("OnResult").getInt("resultKind"));
    }

    @Test
    public void configureSucceedsOnlyWithASession() throws Exception {
        // Before login, configure fails with errorCode CheckUserError; after login the same call
        // succeeds.
        plugin.configure("out");
        assertEquals(3, last("OnResult").getInt("resultKind"));
        assertEquals("CheckUserError", last("OnResult").getString("errorCode"));
        login();
        plugin.configure("in");
        assertEquals(1, last("OnResult").getInt("resultKind"));
    }

    @Test
    public void sessionQueriesFollowTheSession() throws Exception {
        // Without a session the token counts as expired, cannot be updated and has no expiration
        // date.
        assertFalse(plugin.isLoggedIn());
        assertTrue(plugin.isAccessTokenExpired());
        assertFalse(plugin.isAccessTokenUpdatable());
        assertNull(plugin.getAccessTokenExpirationDate());
        login();
        assertTrue(plugin.isLoggedIn());
        assertFalse(plugin.isAccessTokenExpired());
        assertTrue(plugin.isAccessTokenUpdatable());
        assertNotNull(plugin.getAccessTokenExpirationDate());
    }

    @Test
    public void getOlgIdReturnsTheUsersIdAndTheValidationReplyForTheParameters() throws Exception {
        login();
        // Both calls answer during the call, so their messages sit at index 0 and 1 in call order.
        // The olgId stays the same for both, while each callback body echoes its own call's
        // parameters; for example, b's score is 20.
        plugin.getOlgId("a", "{\"score\":\"10\"}");
        plugin.getOlgId("b", "{\"score\":\"20\"}");
        final JSONObject a = sent("OnGetOlgIdResult").get(0);
        final JSONObject b = sent("OnGetOlgIdResult").get(1);
        assertEquals(1, a.getInt("resultKind"));
        assertEquals(200, a.getInt("callbackStatusCode"));
        assertEquals(a.getString("olgId"), b.getString("olgId"));
        assertEquals("20", new JSONObject(b.getString("callbackResponseBody")).getString("score"));
        assertNotEquals(a.getString("callbackResponseBody"), b.getString("callbackResponseBody"));
    }

    @Test
    public void getExploitIdIsTheSameOnEveryCall() {
        // No login is needed; the id is non-empty and equal across calls.
        final String id = plugin.getExploitId();
        assertFalse(id.isEmpty());
        assertEquals(id, plugin.getExploitId());
    }

    @Test
    public void getOAuthConsumerAsJsonHoldsTheSessionTokenAndTheConsumer() throws Exception {
        login();
        // The consumer key and secret are the fixture's ck and cs; the token pair is the one the
        // session holds after login.
        final JSONObject consumer = new JSONObject(plugin.getOAuthConsumerAsJson());
        assertEquals(DmmApiAuthToken.getInstance().getOAuthToken(), consumer.getString("token"));
        assertEquals(DmmApiAuthToken.getInstance().getOAuthTokenSecret(), consumer.getString("tokenSecret"));
        assertEquals("ck", consumer.getString("consumerKey"));
        assertEquals("cs", consumer.getString("consumerSecret"));
    }

    @Test
    public void callMakeRequestAnswersWithTheGameServersReply() throws Exception {
        login();
        // The reply comes after a delay on the main looper, so runUntilIdle must move the clock;
        // the reply echoes the post data under postData.
        plugin.callMakeRequest("make", "tag", "https://cb", "key", "{\"item\":\"sword\"}");
        UnityHostExample.runUntilIdle();
        final JSONObject result = last("OnOpenSocialResult");
        assertEquals(1, result.getInt("kind"));
        assertEquals(200, result.getInt("httpStatusCode"));
        assertEquals("sword", new JSONObject(result.getString("resultJson")).getJSONObject("postData").getString("item"));
    }

    @Test
    public void callPaymentApiPostsAPaymentThatGetFindsUnpaid() throws Exception {
        login();
        // A Post with no id creates a payment whose entry carries a new id; the Get with that id
        // then finds it with the posted itemId and status unpaid.
        plugin.callPaymentApi("post", "p", "Post", "Request", "@me", "@self", null, "{\"itemId\":\"sword\"}");
        UnityHostExample.runUntilIdle();
        final JSONObject posted = new JSONObject(last("OnOpenSocialResult").getString("resultJson")).getJSONObject("entry");
        plugin.callPaymentApi("get", "g", "Get", "Request", "@me", "@self", posted.getString("id"), null);
        UnityHostExample.runUntilIdle();
        final JSONObject got = last("OnOpenSocialResult");
        assertEquals(1, got.getInt("kind"));
        final JSONObject payment = new JSONObject(got.getString("resultJson")).getJSONObject("entry");
        assertEquals("sword", payment.getString("itemId"));
        assertEquals("unpaid", payment.getString("status"));
    }

    @Test
    public void cancelOpenSocialRequestEndsARequestInFlight() throws Exception {
        login();
        // settle only runs tasks already due, so the delayed reply is still pending when the
        // cancel arrives. After runUntilIdle there is still one message, the cancel with kind 2,
        // so the cancelled reply never lands.
        plugin.callMakeRequest("make", "tag", "https://cb", "key", "{}");
        UnityHostExample.settle();
        plugin.cancelOpenSocialRequest("tag");
        UnityHostExample.runUntilIdle();
        assertEquals(1, sent("OnOpenSocialResult").size());
        assertEquals(2, last("OnOpenSocialResult").getInt("kind"));
    }
}
