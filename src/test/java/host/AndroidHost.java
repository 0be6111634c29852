package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.PlayStoreStandIn;
import com.galdavan.ScreenRecordService;
import com.google.gson.JsonParser;
import com.lorvanor.sdk.auth.ExtensionKt;
import com.lorvanor.sdk.auth.GCAuth;
import com.lorvanor.sdk.auth.Token;
import com.solbenor.plugins.ui.GameActivity;
import com.unity3d.player.UnityPlayer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import backend.GoCrossBackend;

/**
 * The Android host under Robolectric: gives the app what a device has and Robolectric lacks, starts
 * the backend stand-in, launches the start (GameActivity) and waits for Unity messages.
 */
public final class AndroidHost {
    public static GoCrossBackend backend;

    public static GameActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (Exception noProvider) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // The app's signing certificate, which SignCheckUtils reads
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("3082010a0282010100c0ffee")});
        // The device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f6e2a9b3d4780");
        // The network country, so that no lookup leaves this machine
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("jp");
        // The system creates the recorder service that GameActivity binds
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordService.class), service.onBind(null));

        String key;
        try (InputStreamReader config = new InputStreamReader(app.getAssets().open("gocross-sdk.json"))) {
            key = JsonParser.parseReader(config).getAsJsonObject().get("key").getAsString();
        }
        backend = new GoCrossBackend(key).start();
        UnityPlayer.messages.clear();
        PlayStoreStandIn.reset();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        startAsNewProcess();
        idle();
        return activity;
    }

    /**
     * What a new app process sees: GCAuth's in-memory login read afresh from storage, no remote
     * config yet. Under Robolectric the SDK's statics outlive a test (and its backend), while
     * storage is new in each test.
     */
    public static void startAsNewProcess() throws Exception {
        setGCAuthField("guid", ExtensionKt.getGUID(GCAuth.INSTANCE));
        setGCAuthField("refreshToken", ExtensionKt.getRefreshToken(GCAuth.INSTANCE));
        setGCAuthField("verifyToken", new Token());
        setGCAuthField("remoteConfig", null);
    }

    private static void setGCAuthField(String name, Object value) throws Exception {
        Field field = GCAuth.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void stop() {
        if (backend != null) {
            backend.stop();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until Unity has received method, and gives its payload.
     */
    public static String await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    if (message[1].equals(method)) {
                        return message[2];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " in " + sent());
    }

    public static List<String> sent() {
        List<String> list = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                list.add(message[1] + " " + message[2]);
            }
        }
        return list;
    }
}
