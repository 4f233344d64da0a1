/*
 * Checks how OlgIdProxyActivity turns what the SDK screen hands back into Unity messages: result
 * codes into result kinds, intent extras into errorMessage lines, a proxy destroyed without a
 * result, and payment callback errors into error kinds. Each case starts a login or payment
 * through the plug-in and builds the proxy from the intent the plug-in started. It then feeds the
 * proxy directly rather than running the SDK screen.
 */
package com.galratix.unity.olgid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galratix.android.sdk.olgid.DmmOlgIdScreenActivity;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** The proxy's rules: result codes, extras, a proxy closed without a result, payment errors. */
@RunWith(RobolectricTestRunner.class)
public class OlgIdProxyActivityTest extends PluginFixture {

    /** The proxy that the plug-in started, created, with its SDK screen started but not run. */
    private ActivityController<OlgIdProxyActivity> startedProxy() {
        // Takes the intent the plug-in started from Unity's activity; setup creates the proxy,
        // which starts the SDK screen, left unbuilt.
        final Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        return Robolectric.buildActivity(OlgIdProxyActivity.class, intent).setup();
    }

    private JSONObject resultFor(final int resultCode, final Intent data) throws Exception {
        plugin.login("proxy");
        // Request code 1 is passed straight to the proxy's onActivityResult, along with the result
        // code and data a screen would return.
        shadowOf(startedProxy().get()).callOnActivityResult(1, resultCode, data);
        return last("OnResult");
    }

    @Test
    public void resultCodesBecomeResultKinds() throws Exception {
        // On RESULT_OK an error_message extra is ignored and the message has no errorMessage.
        final JSONObject ok = resultFor(Activity.RESULT_OK, new Intent().putExtra("error_message", "ignored"));
        assertEquals(1, ok.getInt("resultKind"));
        assertFalse(ok.has("errorMessage"));

        // A cancel without data stays kind 2, and its message is only the line naming
        // onActivityResult and Login.
        final JSONObject cancelled = resultFor(Activity.RESULT_CANCELED, null);
        assertEquals(2, cancelled.getInt("resultKind"));
        assertEquals("when: onActivityResult, method: Login", cancelled.getString("errorMessage"));

        // A cancel that carries an error_code extra turns into a failure, kind 3, with that code.
        final JSONObject cancelledWithCode = resultFor(Activity.RESULT_CANCELED, new Intent().putExtra("error_code", "E1"));
        assertEquals(3, cancelledWithCode.getInt("resultKind"));
        assertEquals("E1", cancelledWithCode.getString("errorCode"));

        // These two codes fail with only the when line, unlike other unknown codes, which gain an
        // invalid result code line first.
        for (final int special : new int[] {238499, 570534}) {
            final JSONObject result = resultFor(special, null);
            assertEquals(3, result.getInt("resultKind"));
            assertEquals("when: onActivityResult, method: Login", result.getString("errorMessage"));
        }

        // For example, code 42 yields the line "invalid result code, is 42" above the when line.
        final JSONObject unknown = resultFor(42, null);
        assertEquals(3, unknown.getInt("resultKind"));
        assertEquals("invalid result code, is 42\nwhen: onActivityResult, method: Login", unknown.getString("errorMessage"));
    }

    @Test
    public void extrasBecomeMessageLines() throws Exception {
        final Intent data = new Intent()
                .putExtra("error_message", "failed")
                .putExtra("failing_url", "https://x")
                .putExtra("http_status", 500)
                .putExtra("already_register", true)
                .putExtra("user_check", 7)
                .putExtra("network", new IOException("offline"))
                .putExtra("fatal_error", new IllegalStateException("fatal"))
                .putExtra("unknown", true);
        // Lines are read in the order the assertions check them; the fatal_error line is a full
        // stack trace across several lines, so it is only searched for.
        final String[] lines = resultFor(Activity.RESULT_CANCELED, data).getString("errorMessage").split("\n");
        assertEquals("failed", lines[0]);
        assertEquals("Failing URL : https://x", lines[1]);
        assertEquals("HTTPステータスエラー ステータスコード : 500", lines[2]);
        assertEquals("プロフィール登録済みエラー", lines[3]);
        assertEquals("UserCheck エラー : 7", lines[4]);
        assertEquals("java.io.IOException: offline", lines[5]);
        final String message = String.join("\n", lines);
        assertTrue(message.contains("\njava.lang.IllegalStateException: fatal\n"));
        // The message ends with an unknown error line, then the line naming onActivityResult and
        // Login.
        assertTrue(message.endsWith("\nunknown error\nwhen: onActivityResult, method: Login"));
    }

    @Test
    public void loginClosedWithoutAResultSucceedsOnlyWhenSignedIn() throws Exception {
        plugin.login("back");
        // A proxy destroyed before its screen runs reports a cancel, kind 2, with a when line
        // naming onDestroy.
        startedProxy().pause().stop().destroy();
        final JSONObject cancelled = last("OnResult");
        assertEquals(2, cancelled.getInt("resultKind"));
        assertEquals("when: onDestroy, method: Login", cancelled.getString("errorMessage"));

        plugin.login("signed");
        final ActivityController<OlgIdProxyActivity> proxy = startedProxy();
        final Intent screen = shadowOf(proxy.get()).getNextStartedActivity();
        // Once the SDK screen has been set up, destroying the proxy reports success for the
        // pending subject instead of a cancel.
        Robolectric.buildActivity(DmmOlgIdScreenActivity.class, screen).setup();
        proxy.pause().stop().destroy();
        assertEquals("signed", last("OnResult").getString("subjectId"));
        assertEquals(1, last("OnResult").getInt("resultKind"));
    }

    @Test
    public void paymentCallbackMapsCloseAndEachErrorCode() throws Exception {
        plugin.openPaymentDialog("pay", "payment-1", "https://pay/tx/1");
        // The proxy's payment callback is read by reflection so its methods can be called
        // directly.
        final DmmPaymentCallback callback = (DmmPaymentCallback) field(startedProxy().get(), "mPaymentCallback");
        callback.onClose("payment-1");
        assertEquals(1, last("OnOpenPaymentResult").getInt("kind"));

        // The assertions expect errorKind i + 1 for the code at index i: 1 to 4 for these codes
        // and 5 for null.
        final DmmPaymentCallback.ErrorCode[] codes = {
            DmmPaymentCallback.ErrorCode.NOT_LOGIN, DmmPaymentCallback.ErrorCode.NOT_MEMBER,
            DmmPaymentCallback.ErrorCode.NOT_INSTALL, DmmPaymentCallback.ErrorCode.ORDER_INFORMATION, null};
        for (int i = 0; i < codes.length; i++) {
            callback.onError("payment-1", codes[i]);
            final JSONObject result = last("OnOpenPaymentResult");
            assertEquals(3, result.getInt("kind"));
            assertEquals(i + 1, result.getInt("errorKind"));
        }
    }
}
