/*
 * Robolectric tests that drive PermissionUtil through a launched GameActivity and check which
 * Unity messages come out, as listed by AndroidHost.sent(). Requests are read back from the shadow
 * activity's last permission request. Results are fed either through
 * GameActivity.onRequestPermissionsResult or straight into handlePermissionResult. PermissionUtil
 * keeps its request code, callback names and pending permission in static fields, so each test
 * resets them first. The shadow application's granted set acts as the device's permission state,
 * and some handlers answer from it rather than from the delivered result array.
 */
package app.restart;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.solbenor.plugins.ui.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private GameActivity activity;
    private ShadowApplication app;

    /**
     * Resets PermissionUtil's static state after launch, so callbacks or a pending permission set
     * by one test cannot carry into the next.
     */
    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch();
        app = shadowOf(activity.getApplication());
        // 2001 is the code expected below from requestStoragePermissions and
        // requestSinglePermission; the callback-based requests are expected under 5002.
        PermissionUtil.requestCode = 2001;
        PermissionUtil.denyCallback = "";
        PermissionUtil.grantCallback = "";
        PermissionUtil.pendingPermission = "";
    }

    @After
    public void stop() {
        AndroidHost.stop();
    }

    /**
     * The shadow returns only the most recent request, so each assertion must come before the next
     * request is made.
     */
    private ShadowActivity.PermissionsRequest lastRequest() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void requestsGoOutWithTheirCodesAndResultsComeBackThroughGameActivity() {
        // Neither location permission is granted yet, so both go out together in one request under
        // 5002.
        PermissionUtil.requestLocationWithCallbacks("OnLocationDenied", "OnLocationGranted");
        assertEquals(5002, lastRequest().requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, lastRequest().requestedPermissions);
        // Granting in the shadow before delivering the result keeps the device state and the
        // result array in agreement, which matters where the handler reads the state.
        app.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(5002, lastRequest().requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});

        // Replaces the callback names, so the denied result below must send OnAudioDenied and not
        // a location callback.
        PermissionUtil.requestRecordAudioWithCallbacks("OnAudioDenied", "OnAudioGranted");
        assertArrayEquals(new String[]{RECORD_AUDIO}, lastRequest().requestedPermissions);
        activity.onRequestPermissionsResult(5002, lastRequest().requestedPermissions, new int[]{PERMISSION_DENIED});

        // Storage requests use the requestCode field, which launch reset to 2001.
        PermissionUtil.requestStoragePermissions(activity);
        assertEquals(2001, lastRequest().requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, lastRequest().requestedPermissions);
        // Both permissions are denied, yet the reply names only READ_EXTERNAL_STORAGE, the first
        // entry.
        activity.onRequestPermissionsResult(2001, lastRequest().requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        // Each message is the method name, a space, then the payload; an empty payload leaves only
        // the trailing space.
        assertEquals(List.of("OnLocationGranted ", "OnAudioDenied ", "OnPermissionReqFin true#" + READ_EXTERNAL_STORAGE),
                AndroidHost.sent());

        // A single-permission request records its permission as pending and uses 5002, so only its
        // own result can later send d or g.
        PermissionUtil.requestPermissionWithCallbacks(WRITE_EXTERNAL_STORAGE, "d", "g");
        assertEquals(WRITE_EXTERNAL_STORAGE, PermissionUtil.pendingPermission);
        assertEquals(5002, lastRequest().requestCode);
        PermissionUtil.requestSinglePermission(activity, RECORD_AUDIO);
        assertEquals(2001, lastRequest().requestCode);
        // Location was granted earlier in this test, so the last request carries RECORD_AUDIO
        // alone, still under 5002.
        PermissionUtil.requestLocationAndAudio();
        assertArrayEquals(new String[]{RECORD_AUDIO}, lastRequest().requestedPermissions);
        assertEquals(5002, lastRequest().requestCode);
    }

    @Test
    public void locationRequestForFineLocationAloneGetsItsCallback() {
        // With coarse location already held, only fine location is requested, and its single
        // denied result still reaches the location deny callback.
        app.grantPermissions(ACCESS_COARSE_LOCATION);
        PermissionUtil.requestLocationWithCallbacks("OnLocationDenied", "OnLocationGranted");
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, lastRequest().requestedPermissions);
        activity.onRequestPermissionsResult(5002, lastRequest().requestedPermissions, new int[]{PERMISSION_DENIED});

        assertEquals(List.of("OnLocationDenied "), AndroidHost.sent());
    }

    @Test
    public void resultsAreRoutedByRequestCode() {
        // 2001: "true" while the permission is still denied, only the first permission reported
        PermissionUtil.handlePermissionResult(2001, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        app.grantPermissions(RECORD_AUDIO);
        // The same code once RECORD_AUDIO is granted: the flag turns false, and the second
        // permission's denial is not reported.
        PermissionUtil.handlePermissionResult(2001, new String[]{RECORD_AUDIO, ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // 5002 with fine location first: only the first result decides
        PermissionUtil.denyCallback = "Deny";
        PermissionUtil.grantCallback = "Grant";
        String[] location = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        // Denied first and granted second gives Deny; the reversed pair on the next line gives
        // Grant.
        PermissionUtil.handlePermissionResult(5002, location, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        PermissionUtil.handlePermissionResult(5002, location, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // 5002 single result: only for the pending permission
        PermissionUtil.pendingPermission = RECORD_AUDIO;
        PermissionUtil.handlePermissionResult(5002, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        PermissionUtil.handlePermissionResult(5002, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        // Fine location is not the pending permission, so this result sends nothing.
        PermissionUtil.handlePermissionResult(5002, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});
        // 4444: PlatformTool is called back only when read storage is granted now
        PermissionUtil.handlePermissionResult(4444, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        // Storage is granted only from here on, so the granted result just before sent nothing,
        // while the denied result after this line is the one that fires.
        app.grantPermissions(READ_EXTERNAL_STORAGE);
        PermissionUtil.handlePermissionResult(4444, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        // no permissions: nothing
        PermissionUtil.handlePermissionResult(2001, new String[0], new int[0]);

        // Ten results give seven messages: the fine-location single result, the first 4444 call
        // and the empty call send nothing.
        assertEquals(List.of("OnPermissionReqFin true#" + RECORD_AUDIO, "OnPermissionReqFin false#" + RECORD_AUDIO,
                "Deny ", "Grant ", "Grant ", "Deny ", "DoCallBack_READ_EXTERNAL_STORAGE_Granted "), AndroidHost.sent());
    }

    @Test
    public void confirmDialogButtonsSendTheNamedCallbacks() {
        // The buttons send the last two arguments, OnNo for negative and OnYes for positive; the
        // third argument differs between the two dialogs without changing which callback each
        // button sends.
        PermissionUtil.showConfirmDialog("Storage", "Allow?", true, "No", "Yes", true, "OnNo", "OnYes");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PermissionUtil.showConfirmDialog("Storage", "Allow?", false, "No", "Yes", true, "OnNo", "OnYes");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the host before the list is read, as awaitPayload in the payment tests does on
        // each poll.
        AndroidHost.idle();

        assertEquals(List.of("OnNo ", "OnYes "), AndroidHost.sent());
    }

    @Test
    public void checksAnswerFromThePermissionState() {
        // RECORD_AUDIO starts ungranted, so granted is false while disabled and refused are both
        // true.
        assertFalse(PermissionUtil.isPermissionGranted(RECORD_AUDIO));
        assertTrue(PermissionUtil.isPermissionDisabled(activity, RECORD_AUDIO));
        assertTrue(PermissionUtil.isPermissionRefused(activity, RECORD_AUDIO));
        // The rationale flag is set on the package manager shadow, and shouldShowRationale is
        // expected to report it for RECORD_AUDIO.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        assertTrue(PermissionUtil.shouldShowRationale(RECORD_AUDIO));
        // The first storage check while denied asks for the rationale; later ones only while the
        // system still offers it
        assertTrue(PermissionUtil.needShowStorageRationale(activity));
        assertFalse(PermissionUtil.needShowStorageRationale(activity));
        // After the storage checks above, checkAndMarkPermissionAsked is expected to answer true
        // for read storage and false for RECORD_AUDIO.
        assertTrue(PermissionUtil.checkAndMarkPermissionAsked(activity, READ_EXTERNAL_STORAGE));
        assertFalse(PermissionUtil.checkAndMarkPermissionAsked(activity, RECORD_AUDIO));

        // Once RECORD_AUDIO is granted, all three state checks flip.
        app.grantPermissions(RECORD_AUDIO);
        assertTrue(PermissionUtil.isPermissionGranted(RECORD_AUDIO));
        assertFalse(PermissionUtil.isPermissionDisabled(activity, RECORD_AUDIO));
        assertFalse(PermissionUtil.isPermissionRefused(activity, RECORD_AUDIO));
    }

    @Test
    public void settingsCallsStartTheirScreens() {
        // getNextStartedActivity takes started intents in order, so each check directly follows
        // the call that started it.
        PermissionUtil.openAppSettings(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        PermissionUtil.openUnknownSourcesSettings(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        PermissionUtil.openNotificationSettings(activity);
        // The notification screen is identified by its package extra rather than by its action.
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
