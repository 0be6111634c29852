/*
 * Drives GoCrossBridge sign-in, account linking, token refresh, logout, DAU reporting and age
 * verification against AndroidHost.backend, and reads each outcome from the payload the bridge
 * sends to a named Unity callback through AndroidHost.await. Most tests first run init(), which
 * blocks until GoCross_InitCallback answers "1". The Google and LINE flows are driven by catching
 * the activity the bridge starts and handing it a result intent. Tracking is checked against the
 * Firebase and AppsFlyer event lists, counting only events recorded after the marks taken at
 * launch. Tokens are inspected by parsing the success JSON and decoding the JWT claims.
 */
package com.solbenor.plugins.GoCross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.Http;
import com.lorvanor.sdk.OS;
import com.lorvanor.sdk.auth.BindKt;
import com.lorvanor.sdk.auth.GCAuth;
import com.lorvanor.sdk.auth.GCBindListener;
import com.lorvanor.sdk.auth.RemoteConfig;
import com.lorvanor.sdk.webview.bean.JSToAndroid;
import com.lorvanor.sdk.webview.ui.GCWebViewActivity;
import com.lorvanor.track.GCTrackEvent;
import com.solbenor.plugins.GoCross.AuthBridge.AuthBindType;
import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import host.AndroidHost;

/**
 * Runs under Robolectric, so activities, intents, shared preferences and the device log all work
 * on the JVM, and each test gets its own GameActivity from AndroidHost.launch.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    private GameActivity activity;
    /**
     * Single bridge instance that the tests and the sign-in helpers all call, so the login state
     * one call leaves behind is what the next call in the same test sees.
     */
    private final GoCrossBridge bridge = GoCrossBridge.getInstance();
    /**
     * Size of the Firebase event list at launch; assertTracked searches only past this index, so
     * events from earlier tests or setup do not count.
     */
    private int firebaseMark;
    private int appsFlyerMark;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
        // Marks are taken after launch, so events sent while the activity starts up are below the
        // marks and not searched.
        firebaseMark = FirebaseAnalytics.instance.eventNames.size();
        appsFlyerMark = AppsFlyerLib.getInstance().eventNames.size();
    }

    @After
    public void stop() {
        AndroidHost.stop();
    }

    @Test
    public void initSdkPaymentReportsInitAndChecksTheSignature() throws Exception {
        // Calls the bridge directly rather than through init() so the test itself checks the "1"
        // payload; the two requests are awaited by polling because they are only asserted to reach
        // the backend, not to come before the callback.
        GoCrossBridge.getInstance().initSdkPayment(activity, AndroidHost.backend.url(), OS.ANDROID);

        assertEquals("1", AndroidHost.await("GoCross_InitCallback"));
        awaitRequest("POST /v1/auth/apk_signature");
        awaitRequest("GET /v1/auth/config");
    }

    @Test
    public void loginAsGuestLogsInAndIsTracked() throws Exception {
        init();

        String[] answer = loginAsGuest();

        assertEquals("Guest", answer[1]);
        // The first part of the answer is the token JSON, whose tokenType is Bearer and whose
        // accessToken is a JWT with an access typ claim.
        assertEquals("Bearer", json(answer[0]).get("tokenType").getAsString());
        assertEquals("access", jwtClaims(accessToken(answer)).get("typ").getAsString());
        List<String> requests = AndroidHost.backend.requests();
        // indexOf gives the first refresh request, so the check requires the guest login to be
        // present and a refresh to come after it.
        int login = requests.indexOf("POST /v1/auth/login/guest");
        assertTrue(requests.toString(), login >= 0 && requests.indexOf("POST /v1/auth/token/refresh") > login);
        assertTracked(GCTrackEvent.CALL_LOGIN, GCTrackEvent.LOGIN_SUCCESS);
        // the tokens stay out of the device log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log message, whatever its tag, must not contain the access token
            // string.
            assertFalse(item.tag, item.msg.contains(accessToken(answer)));
        }
    }

    @Test
    public void loginAsGuestWithTheServerDownFailsWithServerNoResponse() throws Exception {
        init();
        // With the backend stopped, the guest login request gets no answer at all.
        AndroidHost.backend.stop();

        bridge.loginAsGuest();

        // Payload layout is error name, then login way, then the error's description, all joined
        // by "|".
        assertEquals("ServerNoResponse|Guest|[GCError = ServerNoResponse], [code = 0], [msg = Request Failed]",
                AndroidHost.await("GoCross_LoginFailedCallBack"));
        assertTracked(GCTrackEvent.CALL_LOGIN, GCTrackEvent.LOGIN_FAILED);
    }

    // the region lookup that init makes when the network gives no country
    @Test(timeout = 10000)
    public void aBlockingRequestThatCannotBeMadeGivesNoAnswerInsteadOfWaiting() {
        // getSync is given a string that is not a URL; it must return null, and the 10 s timeout
        // fails the test if the call blocks instead.
        assertNull(Http.INSTANCE.getSync("not an address"));
    }

    @Test
    public void dauReportsGoOutOnActivityCreateStartAndStopOnceLoggedIn() throws Exception {
        init();
        // No DAU report is sent before anyone is logged in.
        assertTrue(AndroidHost.backend.dauActions().isEmpty());
        // The JWT sub claim identifies the user, and each DAU action is recorded as the action
        // name, a space and this id.
        String user = jwtClaims(accessToken(loginAsGuest())).get("sub").getAsString();

        // The game is opened again (create, start), then sent to the background (stop)
        ActivityController<GameActivity> again = Robolectric.buildActivity(GameActivity.class).setup();
        again.pause().stop();

        awaitDau("didFinishLaunching " + user);
        awaitDau("willEnterForeground " + user);
        awaitDau("didEnterBackground " + user);
        // The pause gives any duplicate report time to arrive, so the count of exactly three shows
        // each action was reported once.
        Thread.sleep(300);
        assertEquals("one report each", 3, AndroidHost.backend.dauActions().size());
    }

    @Test
    public void autoLoginUsesTheStoredLoginAfterARestart() throws Exception {
        init();
        loginAsGuest();
        // The refresh count is taken after the restart, so the check below sees exactly the one
        // refresh autoLogin makes from the stored login.
        AndroidHost.startAsNewProcess();
        int refreshes = count("POST /v1/auth/token/refresh");

        String[] answer = loginAnswer(bridge::autoLogin);

        // After a restart the success payload names the way as AutoLogin rather than the original
        // Guest.
        assertEquals("AutoLogin", answer[1]);
        assertEquals("access", jwtClaims(accessToken(answer)).get("typ").getAsString());
        assertEquals(refreshes + 1, count("POST /v1/auth/token/refresh"));
    }

    @Test
    public void autoLoginWithNoStoredTokenFailsWithTokenIsNull() throws Exception {
        init();

        bridge.autoLogin();

        assertEquals("TokenIsNull|AutoLogin|[GCError = TokenIsNull], [code = 0], [msg = TokenIsNull]",
                AndroidHost.await("GoCross_LoginFailedCallBack"));
        // With no stored token autoLogin fails before contacting the token refresh endpoint.
        assertFalse(AndroidHost.backend.requests().contains("POST /v1/auth/token/refresh"));
    }

    @Test
    public void loginWithGoogleSendsTheIdTokenToTheServer() throws Exception {
        init();

        String[] answer = loginWithGoogle("google-token-1");

        assertEquals("Google", answer[1]);
        assertTrue(AndroidHost.backend.requests().contains("POST /v1/auth/login/google"));
        assertTracked(GCTrackEvent.CALL_LOGIN, GCTrackEvent.LOGIN_SUCCESS);
        // Logging in with Google leaves that account linked, so checkAuthBind answers "google".
        assertEquals("google", answer(bridge::checkAuthBind, "GoCross_CheckAuthBindSuccessCallBack"));
    }

    @Test
    public void loginWithGoogleCancelledReportsLoginCancel() throws Exception {
        init();
        bridge.loginWithGoogle(activity);
        // Waits for the Google sign-in intent the bridge starts and asserts its action.
        Intent signIn = startedActivity(GoogleSignInClient.ACTION_SIGN_IN);

        // A cancelled result carrying SIGN_IN_CANCELLED as status must end in LoginCancel without
        // any server request.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED,
                new Intent().putExtra(GoogleSignIn.EXTRA_STATUS, GoogleSignIn.SIGN_IN_CANCELLED));

        // Unlike server failures, a cancel payload has only the error name and the login way.
        assertEquals("LoginCancel|Google", AndroidHost.await("GoCross_LoginFailedCallBack"));
        assertFalse(AndroidHost.backend.requests().contains("POST /v1/auth/login/google"));
        assertTracked(GCTrackEvent.CALL_LOGIN, GCTrackEvent.LOGIN_FAILED);
    }

    @Test
    public void loginWithLineSendsTheAccessTokenToTheServer() throws Exception {
        init();

        String[] answer = loginWithLine("line-token-1");

        assertEquals("Line", answer[1]);
        assertTrue(AndroidHost.backend.requests().contains("POST /v1/auth/login/line"));
        assertEquals("line", answer(bridge::checkAuthBind, "GoCross_CheckAuthBindSuccessCallBack"));
    }

    @Test
    public void loginWithLineCancelledReportsLoginCancel() throws Exception {
        init();
        bridge.loginWithLine(activity);
        Intent login = startedActivity(LineLoginApi.ACTION_LOGIN);

        // A cancelled LINE login delivers no data intent at all.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);

        assertEquals("LoginCancel|Line", AndroidHost.await("GoCross_LoginFailedCallBack"));
        assertFalse(AndroidHost.backend.requests().contains("POST /v1/auth/login/line"));
    }

    @Test
    public void refreshTokenGivesTheAccessTokenOnceLoggedIn() throws Exception {
        init();
        // Before any login the refresh answer is "0|" with an empty token.
        assertEquals("0|", answer(bridge::refreshToken, "GoCross_RefreshTokenCallBack"));

        String accessToken = accessToken(loginAsGuest());

        // Once logged in it is "1|" followed by the access token the login returned.
        assertEquals("1|" + accessToken, answer(bridge::refreshToken, "GoCross_RefreshTokenCallBack"));
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheStoredLogin() throws Exception {
        init();
        loginAsGuest();

        // Logout answers "1" and must reach the backend's logout endpoint.
        assertEquals("1", answer(bridge::logout, "GoCross_LogoutCallBack"));

        assertTrue(AndroidHost.backend.requests().contains("POST /v1/auth/logout"));
        assertTracked(GCTrackEvent.CALL_LOGOUT, GCTrackEvent.LOGOUT_SUCCESS);
        // After a restart, autoLogin failing with TokenIsNull shows the logout also removed the
        // stored login.
        AndroidHost.startAsNewProcess();
        assertTrue(answer(bridge::autoLogin, "GoCross_LoginFailedCallBack").startsWith("TokenIsNull|AutoLogin|"));
    }

    @Test
    public void checkAuthBindListsTheLinkedAccounts() throws Exception {
        init();
        loginAsGuest();
        // A fresh guest has no linked accounts, so the payload is empty; linked types are joined
        // by "|".
        assertEquals("", answer(bridge::checkAuthBind, "GoCross_CheckAuthBindSuccessCallBack"));

        bindWithGoogle("google-token-8");
        bindWithLine("line-token-8");

        assertEquals("google|line", answer(bridge::checkAuthBind, "GoCross_CheckAuthBindSuccessCallBack"));
        assertTrue(AndroidHost.backend.requests().contains("GET /v1/auth/linked"));
    }

    @Test
    public void bindAuthLinksGoogleToTheGuest() throws Exception {
        init();
        String guest = jwtClaims(accessToken(loginAsGuest())).get("sub").getAsString();

        // The bind success payload is the linked type's name.
        assertEquals("google", bindWithGoogle("google-token-9"));

        assertTrue(AndroidHost.backend.requests().contains("POST /v1/auth/link/google"));
        assertTracked(GCTrackEvent.CALL_BIND, GCTrackEvent.BIND_SUCCESS);
        // The linked Google account now signs in to the same user
        assertEquals(guest, jwtClaims(accessToken(loginWithGoogle("google-token-9"))).get("sub").getAsString());
    }

    @Test
    public void bindAuthCancelledReportsTheCancel() throws Exception {
        init();
        loginAsGuest();
        // Cancelling the LINE step of a bind reports the type on the cancel callback, sends no
        // link request and is tracked as a failed bind.
        bridge.bindAuth(activity, AuthBindType.line);
        Intent login = startedActivity(LineLoginApi.ACTION_LOGIN);

        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);

        assertEquals("line", AndroidHost.await("GoCross_AuthBindCancelCallBack"));
        assertFalse(AndroidHost.backend.requests().contains("POST /v1/auth/link/line"));
        assertTracked(GCTrackEvent.CALL_BIND, GCTrackEvent.BIND_FAILED);
    }

    @Test
    public void bindAuthOfAnAccountOwnedByAnotherUserReportsTheServersMessage() throws Exception {
        init();
        // The Google login first makes this Google account belong to one user; the guest login
        // then switches to a new user who tries to link the same account.
        loginWithGoogle("google-token-taken");
        loginAsGuest();
        // Cleared here because bindAuth is called directly below, not through answer(), which
        // would clear for itself.
        UnityPlayer.messages.clear();

        bridge.bindAuth(activity, AuthBindType.google);
        shadowOf(activity).receiveResult(startedActivity(GoogleSignInClient.ACTION_SIGN_IN), Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-token-taken"));

        String failed = AndroidHost.await("GoCross_AuthBindFailedCallBack");
        // The failure payload is the type, the server's error JSON and the server's message joined
        // by "|"; only its start and end are fixed, so the JSON fields after code are not checked.
        assertTrue(failed, failed.startsWith("google|{\"error\":\"HttpFailure\",\"message\":\"account already linked\",\"code\":1002,")
                && failed.endsWith("}|account already linked"));
        assertTracked(GCTrackEvent.BIND_FAILED);
    }

    @Test
    public void bindOfAnUnsupportedTypeFailsWithoutARequest() throws Exception {
        init();
        loginAsGuest();
        AtomicReference<Errors> failure = new AtomicReference<>();

        // Calls BindKt.bind directly so a type outside AuthBindType, "twitter", can be passed.
        BindKt.bind(GCAuth.INSTANCE, "twitter", "{\"accessToken\":\"t\"}", new GCBindListener() {
            @Override
            public void success(String type) {
            }

            @Override
            public void failed(String type, Errors err) {
                failure.set(err);
            }

            @Override
            public void cancel() {
            }
        });

        // Checked right after bind returns, so the failure must be delivered to the listener
        // before bind returns.
        assertNotNull(failure.get());
        assertEquals(GCError.BindTypeNotSupport, failure.get().getError());
        // The pause gives any stray link request time to reach the backend before the request list
        // is checked.
        Thread.sleep(200);
        // No link request of any type may appear.
        assertFalse(AndroidHost.backend.requests().toString().contains("/v1/auth/link/"));
    }

    @Test
    public void unbindAuthUnlinksTheAccount() throws Exception {
        init();
        loginWithGoogle("google-token-10");

        // Unlinking the Google account the user logged in with answers "google" and sends a DELETE
        // for that link.
        assertEquals("google", answer(() -> bridge.unbindAuth(activity, AuthBindType.google),
                "GoCross_AuthUnBindSuccessCallBack"));

        assertTrue(AndroidHost.backend.requests().contains("DELETE /v1/auth/link/google"));
        assertTracked(GCTrackEvent.CALL_UNBIND, GCTrackEvent.UNBIND_SUCCESS);
        // With the only link removed, checkAuthBind answers an empty string.
        assertEquals("", answer(bridge::checkAuthBind, "GoCross_CheckAuthBindSuccessCallBack"));
    }

    @Test
    public void checkNeedAgeVerificationAsksANewUser() throws Exception {
        init();
        loginAsGuest();

        // A new guest gets "1|", meaning verification is needed, after the SDK reads the user from
        // the backend.
        assertEquals("1|", answer(bridge::checkNeedAgeVerification,
                "GoCross_CheckNeedAgeVertificationResultCallBack"));
        assertTrue(AndroidHost.backend.requests().contains("GET /v1/auth/user"));
    }

    @Test
    public void checkNeedAgeVerificationFollowsTheMonthStamp() throws Exception {
        init();
        String accessToken = accessToken(loginAsGuest());
        String check = "GoCross_CheckNeedAgeVertificationResultCallBack";
        // Age type 2 answered elsewhere: no stamp on this device
        putAgeType(accessToken, 2);
        assertEquals("1|", answer(bridge::checkNeedAgeVerification, check));

        // Updating the age type here writes this month's stamp to preferences, so the next check
        // answers "0|".
        answer(() -> bridge.updateAgeVerificationInfo(2), "GoCross_UpdateAgeVertificationInfoResultCallBack");
        assertEquals("0|", answer(bridge::checkNeedAgeVerification, check));

        // A stamp of an earlier month asks again
        activity.getSharedPreferences("GoCrossSDK", Context.MODE_PRIVATE).edit()
                .putString("loginTypeDate_" + GCAuth.INSTANCE.getUuid(), "2000-01").commit();
        assertEquals("1|", answer(bridge::checkNeedAgeVerification, check));

        // Age type 3 is never asked again
        putAgeType(accessToken, 3);
        assertEquals("0|", answer(bridge::checkNeedAgeVerification, check));
    }

    @Test
    public void updateAgeVerificationInfoStoresTheAgeTypeAndStampsTheMonth() throws Exception {
        init();
        String accessToken = accessToken(loginAsGuest());

        // The update answers "1|", sends a PUT to the user endpoint and stores the age type on the
        // backend.
        assertEquals("1|", answer(() -> bridge.updateAgeVerificationInfo(1),
                "GoCross_UpdateAgeVertificationInfoResultCallBack"));

        assertTrue(AndroidHost.backend.requests().contains("PUT /v1/auth/user"));
        assertEquals(1, userInfo(accessToken).get("ageType").getAsInt());
        // The stamp is the current month in yyyy-MM form under the same preferences key that the
        // check reads.
        assertEquals(new SimpleDateFormat("yyyy-MM").format(new Date()),
                activity.getSharedPreferences("GoCrossSDK", Context.MODE_PRIVATE)
                        .getString("loginTypeDate_" + GCAuth.INSTANCE.getUuid(), null));
    }

    @Test
    public void showAgeVerificationWebViewTakesTheAnswerOfThePage() throws Exception {
        String page = AndroidHost.backend.url() + "/age-check";
        // The age check page is set on the backend before init, so the config fetched during init
        // carries it.
        AndroidHost.backend.setAgeTypeURL(page);
        init();
        // The config can arrive after the init callback, so the test waits until GCAuth holds it
        // before showing the page.
        awaitRemoteConfig(page);
        String accessToken = accessToken(loginAsGuest());

        bridge.showAgeVerificationWebView(activity);
        // No action is checked; the intent is only expected to target GCWebViewActivity.
        Intent shown = startedActivity(null);
        assertEquals(GCWebViewActivity.class.getName(), shown.getComponent().getClassName());
        // Building the web activity from the started intent makes it load the page named in the
        // config.
        GCWebViewActivity web = Robolectric.buildActivity(GCWebViewActivity.class, shown).setup().get();
        WebView webView = (WebView) shadowOf(web).getContentView();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        ((JSToAndroid) shadowOf(webView).getJavascriptInterface("android")).message("ageType=2");

        // The page's answer gives "1" on the callback, finishes the web activity and stores age
        // type 2 on the backend.
        assertEquals("1", AndroidHost.await("GoCross_ShowAgeVerificationWebViewResultCallBack"));
        assertTrue(web.isFinishing());
        assertTrue(AndroidHost.backend.requests().contains("PUT /v1/auth/user"));
        assertEquals(2, userInfo(accessToken).get("ageType").getAsInt());
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static Object gcAuthField(String name) throws Exception {
        // Reads a declared GCAuth field by name; get(null) only works for a static field.
        Field field = GCAuth.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private void init() throws Exception {
        // Most tests call this first and block until the init callback reports "1".
        bridge.initSdkPayment(activity, AndroidHost.backend.url(), OS.ANDROID);
        assertEquals("1", AndroidHost.await("GoCross_InitCallback"));
    }

    /** Waits until GCAuth has the remote config with this age check page. */
    private static void awaitRemoteConfig(String ageTypeURL) throws Exception {
        // Polls every 10 ms for up to 10 s, re-reading the field each round since the config is
        // set after init.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            RemoteConfig config = (RemoteConfig) gcAuthField("remoteConfig");
            if (config != null && ageTypeURL.equals(config.getAgeTypeURL())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no remote config with " + ageTypeURL);
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Clears Unity's messages, runs call and gives the payload that method receives. */
    private static String answer(Call call, String method) throws Exception {
        // Cleared first so an earlier payload for the same method is not returned in place of this
        // call's.
        UnityPlayer.messages.clear();
        call.run();
        return AndroidHost.await(method);
    }

    /** Runs a login call and splits its success payload: {token json, login way}. */
    private static String[] loginAnswer(Call call) throws Exception {
        String payload = answer(call, "GoCross_LoginSuccessCallBack");
        // The split is at the last "}|"; for {"accessToken":"a"}|Guest the first part is the JSON
        // and the second is Guest. Without "}|", bar is 0, giving an empty first part and the
        // payload minus its first character.
        int bar = payload.lastIndexOf("}|") + 1;
        return new String[]{payload.substring(0, bar), payload.substring(bar + 1)};
    }

    /** {token json, "Guest"} */
    private String[] loginAsGuest() throws Exception {
        return loginAnswer(bridge::loginAsGuest);
    }

    private String[] loginWithGoogle(String idToken) throws Exception {
        // The whole sign-in runs inside the call, so answer clears messages before the sign-in
        // starts and then waits for the success payload.
        return loginAnswer(() -> {
            bridge.loginWithGoogle(activity);
            // A RESULT_OK result carrying the ID token is what the bridge passes on to the
            // backend's Google login.
            shadowOf(activity).receiveResult(startedActivity(GoogleSignInClient.ACTION_SIGN_IN), Activity.RESULT_OK,
                    new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken));
        });
    }

    private String[] loginWithLine(String accessToken) throws Exception {
        return loginAnswer(() -> {
            bridge.loginWithLine(activity);
            // LINE results carry the access token under LineLoginApi.EXTRA_ACCESS_TOKEN instead of
            // an ID token.
            shadowOf(activity).receiveResult(startedActivity(LineLoginApi.ACTION_LOGIN), Activity.RESULT_OK,
                    new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, accessToken));
        });
    }

    private String bindWithGoogle(String idToken) throws Exception {
        return answer(() -> {
            // Same flow as loginWithGoogle, but started by bindAuth and awaited on the bind
            // success callback.
            bridge.bindAuth(activity, AuthBindType.google);
            shadowOf(activity).receiveResult(startedActivity(GoogleSignInClient.ACTION_SIGN_IN), Activity.RESULT_OK,
                    new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken));
        }, "GoCross_AuthBindSuccessCallBack");
    }

    private String bindWithLine(String accessToken) throws Exception {
        return answer(() -> {
            bridge.bindAuth(activity, AuthBindType.line);
            shadowOf(activity).receiveResult(startedActivity(LineLoginApi.ACTION_LOGIN), Activity.RESULT_OK,
                    new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, accessToken));
        }, "GoCross_AuthBindSuccessCallBack");
    }

    /** The next activity the game started (for a result or not), with this action unless null. */
    private Intent startedActivity(String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idles the host each round so a start that is queued on the main looper happens
            // before the check.
            AndroidHost.idle();
            // getNextStartedActivity consumes the intent, so each started activity is returned
            // once.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                if (action != null) {
                    assertEquals(action, intent.getAction());
                }
                return intent;
            }
            Thread.sleep(10);
        }
        // Gives up after 10 s when nothing was started.
        throw new AssertionError("no activity started");
    }

    private static String accessToken(String[] loginAnswer) {
        return accessToken(loginAnswer[0]);
    }

    private static String accessToken(String tokenJsonOrJwt) {
        // Accepts either the success JSON, whose accessToken field it returns, or a bare JWT,
        // returned as is.
        return tokenJsonOrJwt.startsWith("{") ? json(tokenJsonOrJwt).get("accessToken").getAsString() : tokenJsonOrJwt;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject jwtClaims(String jwt) {
        // A JWT is three dot-separated parts; the middle one is base64url-decoded and parsed as
        // the claims JSON.
        return json(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    /** Each event was recorded by both analytics stand-ins since this test's launch. */
    private void assertTracked(String... events) {
        List<String> firebase = FirebaseAnalytics.instance.eventNames;
        List<String> appsFlyer = AppsFlyerLib.getInstance().eventNames;
        for (String event : events) {
            // Each event must appear in both lists after that list's launch mark; one list alone
            // is not enough.
            assertTrue(event + " in " + firebase, firebase.subList(firebaseMark, firebase.size()).contains(event));
            assertTrue(event + " in " + appsFlyer, appsFlyer.subList(appsFlyerMark, appsFlyer.size()).contains(event));
        }
    }

    private static int count(String request) {
        // Counts exact matches, so repeated requests each add one.
        int n = 0;
        for (String r : AndroidHost.backend.requests()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    private static void awaitRequest(String request) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s and fails with every request seen so far.
        while (!AndroidHost.backend.requests().contains(request)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + request + " in " + AndroidHost.backend.requests());
            }
            Thread.sleep(10);
        }
    }

    private static void awaitDau(String action) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!AndroidHost.backend.dauActions().contains(action)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no DAU " + action + " in " + AndroidHost.backend.dauActions());
            }
            // Unlike awaitRequest, also idles the host each round, so main-looper tasks get to run
            // while waiting.
            AndroidHost.idle();
            Thread.sleep(10);
        }
    }

    // The backend's user, as another client of the same account sees it

    private static JsonObject userInfo(String accessToken) throws Exception {
        // GET of the user with the bearer token, returning the backend's JSON as the SDK would see
        // it.
        HttpURLConnection c = (HttpURLConnection) new URL(AndroidHost.backend.url() + "/v1/auth/user").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static void putAgeType(String accessToken, int ageType) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AndroidHost.backend.url() + "/v1/auth/user").openConnection();
        // Sets the age type by a direct PUT, outside the SDK, so nothing is written to this
        // device's preferences.
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + accessToken);
        c.setRequestProperty("Content-Type", "application/json");
        // The body field is age_type, while the user JSON that userInfo reads carries ageType.
        c.getOutputStream().write(("{\"age_type\":" + ageType + "}").getBytes(StandardCharsets.UTF_8));
        // Anything but 200 fails the calling test.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
