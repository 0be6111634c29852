package host;

import com.android.billingclient.api.PlayStoreStandIn;
import com.appsflyer.AppsFlyerLib;
import com.lorvanor.sdk.OS;
import com.solbenor.plugins.GoCross.GoCrossBridge;
import com.solbenor.plugins.ui.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part. Launches the app on the Android host with the backend stand-in,
 * then calls GoCrossBridge as the game does and waits for each answer; the Unity stand-in prints
 * every UnitySendMessage. Run with
 * mvn test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void playUnitysPart() throws Exception {
        GameActivity activity = AndroidHost.launch();
        try {
            // A product the game sells, known to the backend and to the store
            AndroidHost.backend.addProduct("gem_pack", "com.lorvanor.kuroko.gem_pack", "Gem pack", "60 gems");
            PlayStoreStandIn.addProduct("com.lorvanor.kuroko.gem_pack", 990_000, "USD");
            GoCrossBridge bridge = GoCrossBridge.getInstance();

            bridge.initSdkPayment(activity, AndroidHost.backend.url(), OS.ANDROID);
            AndroidHost.await("GoCross_InitCallback");
            bridge.loginAsGuest();
            AndroidHost.await("GoCross_LoginSuccessCallBack");
            bridge.checkAuthBind();
            AndroidHost.await("GoCross_CheckAuthBindSuccessCallBack");
            bridge.refreshToken();
            AndroidHost.await("GoCross_RefreshTokenCallBack");

            bridge.initPayment(activity, "{\"roleID\":\"r1\",\"roleName\":\"Aki\",\"serverID\":\"s1\",\"serverName\":\"Asia\"}",
                    OS.ANDROID, false);
            AndroidHost.await("GoCross_InitPaymentCallBack");
            bridge.requestProductList("gem_pack", OS.ANDROID);
            AndroidHost.await("GoCross_RequestProductListSuccessCallBack");
            bridge.pay(activity, "{\"productID\":\"gem_pack\",\"extraData\":\"\",\"roleID\":\"r1\",\"roleName\":\"Aki\","
                    + "\"serverID\":\"s1\",\"serverName\":\"Asia\"}", OS.ANDROID);
            AndroidHost.await("GoCross_PayCancelCallBack");  // the store stand-in answers unpaid

            bridge.setConfigValue("tutorial_done", "step|5|mode|story");
            AppsFlyerLib tracked = AppsFlyerLib.getInstance();
            System.out.println("Tracked: " + tracked.eventNames.get(tracked.eventNames.size() - 1) + " "
                    + tracked.eventValues.get(tracked.eventValues.size() - 1) + ", device id " + bridge.getConfigValue());
            bridge.logout();
            AndroidHost.await("GoCross_LogoutCallBack");
        } finally {
            AndroidHost.stop();
        }
    }
}
