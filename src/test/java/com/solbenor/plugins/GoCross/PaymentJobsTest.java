/*
 * Robolectric tests that call GoCrossBridge the way Unity would and wait for the matching Unity
 * callback messages. AndroidHost supplies the launched GameActivity, a local backend whose
 * products and received requests the tests set and read, and the list of sent messages. The
 * billing store's products and paid flag are set on its class. Analytics checks compare event
 * counts taken before and after an action, since earlier steps in a test also record events.
 * Payment flows run in order: the SDK is initialised, a guest is logged in and payment is
 * initialised with a role before products or pay are used.
 */
package com.solbenor.plugins.GoCross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.utils.PreferenceUtils;
import com.lorvanor.sdk.webview.bean.JSToAndroid;
import com.lorvanor.sdk.webview.ui.GCWebViewActivity;
import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    private static final String ROLE = "{\"roleID\":\"r1\",\"roleName\":\"Aki\",\"serverID\":\"s1\",\"serverName\":\"Asia\"}";
    // Unity's JsonUtility writes every field of the order
    private static final String ORDER = "{\"productID\":\"gem\",\"extraData\":\"x\",\"roleID\":\"r1\","
            + "\"roleName\":\"Aki\",\"serverID\":\"s1\",\"serverName\":\"Asia\"}";
    private GameActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
    }

    @After
    public void stop() {
        AndroidHost.stop();
    }

    /**
     * Points initSdkPayment at the local backend; await blocks until the init callback arrives, so
     * later calls run against an initialised SDK.
     */
    private void initSdk() throws Exception {
        GoCrossBridge.getInstance().initSdkPayment(activity, AndroidHost.backend.url(), OS.ANDROID);
        AndroidHost.await("GoCross_InitCallback");
    }

    /**
     * Brings the SDK to the state the product and pay tests start from, with each of the three
     * steps waiting for its own callback.
     */
    private void loginAndInitPayment() throws Exception {
        initSdk();
        GoCrossBridge.getInstance().loginAsGuest();
        AndroidHost.await("GoCross_LoginSuccessCallBack");
        GoCrossBridge.getInstance().initPayment(activity, ROLE, OS.ANDROID, false);
        AndroidHost.await("GoCross_InitPaymentCallBack");
    }

    /**
     * Counts AppsFlyer records of an event; the tests compare this with a count taken before the
     * action.
     */
    private static int recorded(String event) {
        return Collections.frequency(AppsFlyerLib.getInstance().eventNames, event);
    }

    /** Waits, as AndroidHost.await does, for a message of method whose payload contains part. */
    private static String awaitPayload(String method, String part) throws InterruptedException {
        // Polls for up to 15 seconds, idling the host and rescanning every message on each round,
        // so a match can also be a message sent before the call.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            AndroidHost.idle();
            for (String message : AndroidHost.sent()) {
                if (message.startsWith(method + " ") && message.contains(part)) {
                    // Returns only the payload, e.g. the message "M abc" with method M gives
                    // "abc".
                    return message.substring(method.length() + 1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " with " + part + " in " + AndroidHost.sent());
    }

    private static WebView webViewOf(Activity page) {
        // GCWebViewActivity sets a bare WebView as its content, so the WebView is the content
        // frame's first child.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initProductListShowsThePageAndReportsItsMessageOrItsFailure() throws Exception {
        // The started intent is checked for the url extra and then reused to build the page.
        GoCrossBridge.getInstance().initProductList(activity, "https://shop.example/products");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/products", intent.getStringExtra("url"));

        // Building the page with that intent loads it. Calling its "android" interface next has
        // the same effect as a call from the page script: success sends an empty payload and
        // closes the page.
        GCWebViewActivity page = Robolectric.buildActivity(GCWebViewActivity.class, intent).setup().get();
        ((JSToAndroid) shadowOf(webViewOf(page)).getJavascriptInterface("android")).message("a=1");
        assertEquals("", AndroidHost.await("GoCross_ShowWebViewSuccessCallBack"));
        assertTrue(page.isFinishing());

        GCWebViewActivity failing = Robolectric.buildActivity(GCWebViewActivity.class, intent).setup().get();
        WebView view = webViewOf(failing);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://shop.example/products"); }
            // isForMainFrame must be true, because the client ignores failures of sub-resources.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Invoking the registered client directly reaches the listener's failed call, which sends
        // Unity the error type and description.
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
        String failed = AndroidHost.await("GoCross_ShowWebViewFailedCallBack");
        assertTrue(failed, failed.contains("HttpFailure") && failed.contains("net::ERR_NAME_NOT_RESOLVED"));
        assertTrue(failing.isFinishing());
    }

    @Test
    public void initPaymentConnectsBillingAndRejectsABadRole() throws Exception {
        initSdk();
        // Baselines in both analytics libraries, so only this initPayment's success event is
        // measured.
        int firebaseBefore = Collections.frequency(FirebaseAnalytics.instance.eventNames, "gcsdk_pay_init_success");
        int appsFlyerBefore = recorded("gcsdk_pay_init_success");

        GoCrossBridge.getInstance().initPayment(activity, ROLE, OS.ANDROID, false);
        // A success payload is 1 followed by a bar with nothing after it.
        assertEquals("1|", AndroidHost.await("GoCross_InitPaymentCallBack"));
        // Idles before counting, since the callback may arrive before the events are recorded.
        AndroidHost.idle();
        assertEquals(appsFlyerBefore + 1, recorded("gcsdk_pay_init_success"));
        assertEquals(firebaseBefore + 1, Collections.frequency(FirebaseAnalytics.instance.eventNames, "gcsdk_pay_init_success"));

        // Clearing UnityPlayer.messages empties what AndroidHost.sent() returns, so the checks
        // below see only the bad role's reply.
        UnityPlayer.messages.clear();
        // A string that is not JSON gives 0| with JsonDecodeError and no success reply.
        GoCrossBridge.getInstance().initPayment(activity, "{not a role", OS.ANDROID, false);
        assertTrue(AndroidHost.sent().toString(), AndroidHost.sent().stream().anyMatch(
                m -> m.startsWith("GoCross_InitPaymentCallBack 0|") && m.contains("JsonDecodeError")));
        assertFalse(AndroidHost.sent().contains("GoCross_InitPaymentCallBack 1|"));
    }

    @Test
    public void requestProductListSendsOnlyTheProductsTheStoreKnowsWithStorePrices() throws Exception {
        // Backend IDs map to store product IDs; gem3 is never added to the store, so id3 must be
        // left out.
        AndroidHost.backend.addProduct("id1", "com.lorvanor.gem1", "Gems", "10 gems");
        AndroidHost.backend.addProduct("id2", "com.lorvanor.gem2", "Chest", "100 gems");
        AndroidHost.backend.addProduct("id3", "com.lorvanor.gem3", "Vault", "1000 gems");
        // Prices are in micros: 1_990_000 / 1_000_000 gives 1.99 USD, and 160_000_000 gives 160.0
        // JPY.
        PlayStoreStandIn.addProduct("com.lorvanor.gem1", 1_990_000, "USD");
        PlayStoreStandIn.addProduct("com.lorvanor.gem2", 160_000_000, "JPY");
        loginAndInitPayment();

        GoCrossBridge.getInstance().requestProductList("id1|id2|id3", OS.ANDROID);
        // The reply joins product JSON objects with bars, here id1 then id2.
        String[] products = AndroidHost.await("GoCross_RequestProductListSuccessCallBack").split("\\|");
        assertEquals(2, products.length);
        JsonObject first = JsonParser.parseString(products[0]).getAsJsonObject();
        JsonObject second = JsonParser.parseString(products[1]).getAsJsonObject();
        assertEquals("id1", first.get("productID").getAsString());
        assertEquals(1.99, first.get("amount").getAsDouble(), 1e-9);
        assertEquals("USD", first.get("currency").getAsString());
        // Each product carries the backend ID, the store's channelProductID and the store price.
        assertEquals("com.lorvanor.gem2", second.get("channelProductID").getAsString());
        assertEquals(160.0, second.get("amount").getAsDouble(), 1e-9);
        assertEquals("JPY", second.get("currency").getAsString());
    }

    @Test
    public void payIsCancelledUnpaidVerifiedWhenPaidAndRejectsABadOrder() throws Exception {
        AndroidHost.backend.addProduct("gem", "com.lorvanor.gem", "Gems", "10 gems");
        PlayStoreStandIn.addProduct("com.lorvanor.gem", 990_000, "USD");
        loginAndInitPayment();
        // A stored order makes pay fail as pending, as the next test shows, so it is cleared
        // first.
        PreferenceUtils.INSTANCE.remove("gc_pay_order");
        int calls = recorded("gcsdk_call_pay");
        int failures = recorded("gcsdk_pay_failed");
        int successes = recorded("gcsdk_pay_success");

        // The store is not paid yet, so the purchase ends in cancel and is recorded as a failure.
        GoCrossBridge.getInstance().pay(activity, ORDER, OS.ANDROID);
        assertEquals("", AndroidHost.await("GoCross_PayCancelCallBack"));
        assertEquals(failures + 1, recorded("gcsdk_pay_failed"));

        // With paid set the purchase succeeds, and the SDK then verifies it with the backend.
        PlayStoreStandIn.paid = true;
        GoCrossBridge.getInstance().pay(activity, ORDER, OS.ANDROID);
        String receipt = AndroidHost.await("GoCross_PaySuccessCallBack");
        // The receipt payload begins with receipt- and ends with a bar.
        assertTrue(receipt, receipt.startsWith("receipt-") && receipt.endsWith("|"));
        assertTrue(AndroidHost.backend.requests().contains("POST /v1/payment/verify/gwallet"));
        // The verified order is no longer kept in preferences.
        assertNull(PreferenceUtils.INSTANCE.getString("gc_pay_order"));
        // Both pay calls count as calls; only the paid one counts as a success.
        assertEquals(calls + 2, recorded("gcsdk_call_pay"));
        assertEquals(successes + 1, recorded("gcsdk_pay_success"));

        // A JSON array where an order object is expected is rejected as a decode error.
        GoCrossBridge.getInstance().pay(activity, "[1,2]", OS.ANDROID);
        assertTrue(AndroidHost.await("GoCross_PayFailedCallBack").contains("JsonDecodeError"));
    }

    @Test
    public void aStoredOrderIsVerifiedAgainAndKeptOnlyWhenTheServerDoesNotAnswer() throws Exception {
        // An order as kept in preferences: the store product ID and the purchase token.
        String order = "{\"channelProductID\":\"com.lorvanor.gem\",\"purchaseData\":\"token-1\"}";
        loginAndInitPayment();
        // verified; then verified again: a duplicate receipt, an error that drops the order; then no server
        for (String outcome : new String[]{"receipt-token-1", "HttpFailure", "ServerNoResponse"}) {
            if (outcome.equals("ServerNoResponse")) {
                // With the host stopped, the last verification gets no answer from the server.
                AndroidHost.stop();
            }
            UnityPlayer.messages.clear();
            // The order is stored again on each round, because a verification or a rejection
            // removes it.
            PreferenceUtils.INSTANCE.setString("gc_pay_order", order);
            GoCrossBridge.getInstance().pay(activity, ORDER, OS.ANDROID);
            // A stored order makes pay report OrderIsPending at once, before that order's
            // verification outcome arrives.
            assertTrue(AndroidHost.await("GoCross_PayFailedCallBack").contains("OrderIsPending"));
            awaitPayload(outcome.startsWith("receipt") ? "GoCross_PaySuccessCallBack" : "GoCross_PayFailedCallBack", outcome);
            // The outcome labels the round in a failure message; the order stays stored only when
            // the server gave no answer.
            assertEquals(outcome, outcome.equals("ServerNoResponse") ? order : null,
                    PreferenceUtils.INSTANCE.getString("gc_pay_order"));
        }
        // Two verify requests, because the third round never reached the server.
        assertEquals(2, Collections.frequency(AndroidHost.backend.requests(), "POST /v1/payment/verify/gwallet"));
    }

    @Test
    public void setConfigValueSendsTheEventWithItsPairsAndNothingForAnOddCount() throws Exception {
        initSdk();
        // Pairs are written key, value, key, value in one bar-separated string.
        GoCrossBridge.getInstance().setConfigValue("stage_clear", "stage|3|mode|pvp");
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        FirebaseAnalytics firebase = FirebaseAnalytics.instance;
        // by name: the SDK's own events may still arrive from the network threads
        assertEquals(Map.of("stage", "3", "mode", "pvp"),
                appsFlyer.eventValues.get(appsFlyer.eventNames.lastIndexOf("stage_clear")));
        assertEquals("pvp", firebase.eventParams.get(firebase.eventNames.lastIndexOf("stage_clear")).getString("mode"));

        // Three items cannot form pairs, so neither analytics library gets the event.
        GoCrossBridge.getInstance().setConfigValue("stage_fail", "stage|3|mode");
        assertFalse(appsFlyer.eventNames.contains("stage_fail") || firebase.eventNames.contains("stage_fail"));
    }

    @Test
    public void getConfigValueGivesTheDeviceId() throws Exception {
        initSdk();
        // The expected literal must match the device ID that the test device reports.
        assertEquals("5c1f6e2a9b3d4780", GoCrossBridge.getInstance().getConfigValue());
    }

    @Test
    public void sdkStepsAreRecordedUnderTheirEventNames() throws Exception {
        initSdk();
        // Checked right after init: initialising is expected to record the first-open event in
        // Firebase.
        assertTrue(FirebaseAnalytics.instance.eventNames.contains("gcsdk_first_open"));
        int login = recorded("gcsdk_login_success");
        int bind = recorded("gcsdk_bind_success");
        int logout = recorded("gcsdk_logout_success");

        GoCrossBridge.getInstance().loginAsGuest();
        AndroidHost.await("GoCross_LoginSuccessCallBack");
        GoCrossBridge.getInstance().bindAuth(activity, AuthBridge.AuthBindType.google);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Binding with Google starts the sign-in screen for a result; answering it with RESULT_OK
        // and an ID token completes the bind, and nanoTime makes that token differ on each run.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-" + System.nanoTime()));
        AndroidHost.await("GoCross_AuthBindSuccessCallBack");
        GoCrossBridge.getInstance().logout();
        // Logout answers with the payload 1.
        assertEquals("1", AndroidHost.await("GoCross_LogoutCallBack"));

        assertEquals(login + 1, recorded("gcsdk_login_success"));
        assertEquals(bind + 1, recorded("gcsdk_bind_success"));
        assertEquals(logout + 1, recorded("gcsdk_logout_success"));
        // The call events are only checked for presence, not counted.
        assertTrue(FirebaseAnalytics.instance.eventNames.containsAll(
                List.of("gcsdk_call_login", "gcsdk_call_bind", "gcsdk_call_logout")));
    }
}
