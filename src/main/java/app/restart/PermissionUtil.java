/*
 * Requests Android runtime permissions for Unity game code and reports the results to a
 * "PlatformTool" object through UnitySendMessage. The callback-driven request methods store three
 * static fields (the deny and grant callback names and the pending permission) just before calling
 * requestPermissions. handlePermissionResult must be fed the activity's permission-result
 * arguments, and it reads those fields to choose which Unity method to call. Results carrying the
 * code in requestCode report a "flag#permission" string, code 5002 results go to the stored
 * callbacks, and a code 4444 result triggers a storage-granted callback. The other helpers check
 * grant state, remember first asks in shared preferences, and open system settings screens.
 */
package app.restart;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.PlatformTool;
import com.solbenor.plugins.ui.GameActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

	/**
	 * handlePermissionResult compares incoming codes against this value, and
	 * requestStoragePermissions and requestSinglePermission send it. Because it is public and not
	 * final, changing it moves both kinds of request at once.
	 */
	public static int requestCode = 2001; // 标志请求的编号
	//授权失败回调
	public static String denyCallback = "";
	//授予权限回调
	public static String grantCallback = "";
	//单独请求的权限
	public static String pendingPermission = "";

	/**
	 * Uses code 5002 with no callbacks: those of an earlier call are cleared, so its result sends
	 * nothing; a three-entry result is just logged.
	 */
	public static void requestLocationAndAudio() {
		// Below API 23 (M) runtime permissions do not exist here, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lackedPermissions = new ArrayList<String>();
			int requestLocationCode = 5002;
			if (GameActivity.activity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add("android.permission.ACCESS_FINE_LOCATION");
			}
			if (GameActivity.activity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
			}
			if (GameActivity.activity().checkSelfPermission("android.permission.RECORD_AUDIO")
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add("android.permission.RECORD_AUDIO");
			}
			// Only missing permissions are requested. For example, with fine location already
			// granted, the array is coarse location plus audio: a two-entry result whose first
			// entry is not fine location, so the handler only logs it.
			if (lackedPermissions.size() > 0) {
				denyCallback = "";
				grantCallback = "";
				GameActivity.activity().requestPermissions(lackedPermissions.toArray(new String[lackedPermissions.size()]), requestLocationCode);
			}
		}
	}

	public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		Log.i("Unity", "onRequestPermissionsResult requestCode : " + requestCode);
		// A null or empty permissions array is logged and ignored before any request code is
		// looked at.
		if (permissions == null || permissions.length <= 0)
		{
			Log.i("Unity", "onRequestPermissionsResult permissions.length = 0 ");
			return;
		}
		if (requestCode == PermissionUtil.requestCode){
			// Re-checks the live state of only the first permission instead of reading
			// grantResults. The flag is "true" when that permission is denied, so a refused
			// storage request reports "true#android.permission.READ_EXTERNAL_STORAGE".
			boolean ret = (ContextCompat.checkSelfPermission(GameActivity.activity(), permissions[0]) == PackageManager.PERMISSION_DENIED);
			String result = ret ? "true" : "false";

			UnityPlayer.UnitySendMessage("PlatformTool", "OnPermissionReqFin", result + "#" + permissions[0]);

		} else{
			// Code 5002 results are matched by shape. Two entries starting with fine location come
			// from the location request, and one entry equal to pendingPermission comes from a
			// single request. Only grantResults[0] decides the callback, so in the two-entry case
			// the coarse result is ignored.
			if (requestCode == 5002)
			{
				//同时请求定位权限

				if (grantResults.length == 2 && permissions.length == 2 && permissions[0].equals("android.permission.ACCESS_FINE_LOCATION"))
				{
					// Denied and granted exclude each other, so at most one of the two messages
					// goes out per result.
					if (grantResults[0] == PackageManager.PERMISSION_DENIED && !"".equals(denyCallback))
					{
						UnityPlayer.UnitySendMessage("PlatformTool", denyCallback, "");
					}

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED && !"".equals(grantCallback))
					{
						UnityPlayer.UnitySendMessage("PlatformTool", grantCallback, "");
					}
				}
				//只请求单个权限

				else if (grantResults.length == 1 && permissions.length == 1 && pendingPermission.equals(permissions[0]))
				{
					if (grantResults[0] == PackageManager.PERMISSION_DENIED && !"".equals(denyCallback))
					{
						UnityPlayer.UnitySendMessage("PlatformTool", denyCallback, "");
					}

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED && !"".equals(grantCallback))
					{
						UnityPlayer.UnitySendMessage("PlatformTool", grantCallback, "");
					}
				}
				else
				{
					Log.i("Unity", "onRequestPermissionsResult requestCode : " + "3------------");
				}
			}
			else if (requestCode == 4444)
			{
				// Unlike the requestCode branch, this checks for GRANTED and does nothing on
				// denial.
				boolean ret = (ContextCompat.checkSelfPermission(GameActivity.activity(), permissions[0]) == PackageManager.PERMISSION_GRANTED);
				if(ret)
				{
					PlatformTool.getInstance().DoCallBack_READ_EXTERNAL_STORAGE_Granted();
				}
			}

		}
	}

	//请求获取定位权限

	public static void requestLocationWithCallbacks(String denyFunc, String grantFunc)
	{
		// If both location permissions are already granted, nothing is requested and neither
		// callback is sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lackedPermissions = new ArrayList<String>();
			if (GameActivity.activity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION")
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add("android.permission.ACCESS_FINE_LOCATION");
			}
			if (GameActivity.activity().checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
			}
			int requestLocationCode = 5002;
			if (lackedPermissions.size() > 0) {
				// A one-entry result (coarse location already granted) is matched against this.
				pendingPermission = lackedPermissions.get(0);
				// Null and empty names both become the empty string, which handlePermissionResult
				// treats as no callback.
				denyCallback = denyFunc == null || "".equals(denyFunc) ? "" : denyFunc;
				grantCallback = grantFunc == null || "".equals(grantFunc) ? "" : grantFunc;
				// With both permissions missing, the array is fine then coarse, which matches the
				// handler's two-entry branch. With only fine missing, it is a one-entry request
				// matched through pendingPermission.
				GameActivity.activity().requestPermissions(lackedPermissions.toArray(new String[lackedPermissions.size()]), requestLocationCode);
			}
		}
	}
	//显示确认窗口
	public static void showConfirmDialog(String title, String message, Boolean showCancel, String cancelText,
			String confirmText, Boolean sendCallback, String cancelFunc, String confirmFunc)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.activity());
		builder.setTitle(title);
		builder.setMessage(message);
		// showCancel and sendCallback are Boolean objects that get auto-unboxed, so passing null
		// throws NullPointerException.
		if (showCancel) {
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (sendCallback) {
						// The button's callback goes to the same "PlatformTool" object as the
						// permission callbacks, with an empty argument.
						UnityPlayer.UnitySendMessage("PlatformTool", cancelFunc, "");
					}
				}
			});
		}
		builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (sendCallback) {
					UnityPlayer.UnitySendMessage("PlatformTool", confirmFunc, "");
				}
			}
		});
		// The dialog cannot be dismissed by back or outside taps, so it closes only through a
		// button.
		builder.setCancelable(false);
		builder.show();
	}

	//请求获取单个权限
	public static void requestPermissionWithCallbacks(String permission, String denyFunc, String grantFunc)
	{
		// If the permission is already granted, no request is made and neither callback is ever
		// sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lackedPermissions = new ArrayList<String>();
			if (GameActivity.activity().checkSelfPermission(permission)
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add(permission);
			}
			int requestPermissionCode = 5002;
			if (lackedPermissions.size() > 0) {
				// Stored so the one-entry branch of handlePermissionResult recognizes this result.
				pendingPermission = permission;
				denyCallback = denyFunc == null || "".equals(denyFunc) ? "" : denyFunc;
				grantCallback = grantFunc == null || "".equals(grantFunc) ? "" : grantFunc;
				GameActivity.activity().requestPermissions(lackedPermissions.toArray(new String[lackedPermissions.size()]), requestPermissionCode);
			}
		}
	}

	//请求获取麦克风权限
	public static void requestRecordAudioWithCallbacks(String denyFunc, String grantFunc)
	{
		// Same flow as requestPermissionWithCallbacks, with the permission fixed to audio
		// recording.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> lackedPermissions = new ArrayList<String>();
			if (GameActivity.activity().checkSelfPermission("android.permission.RECORD_AUDIO")
					!= PackageManager.PERMISSION_GRANTED) {
				lackedPermissions.add("android.permission.RECORD_AUDIO");
			}
			int requestPermissionCode = 5002;
			if (lackedPermissions.size() > 0) {
				pendingPermission = "android.permission.RECORD_AUDIO";
				denyCallback = denyFunc == null || "".equals(denyFunc) ? "" : denyFunc;
				grantCallback = grantFunc == null || "".equals(grantFunc) ? "" : grantFunc;
				GameActivity.activity().requestPermissions(lackedPermissions.toArray(new String[lackedPermissions.size()]), requestPermissionCode);
			}
		}
	}

	//获取权限
	public static void requestStoragePermissions(Activity activity) {
		Log.i("Unity", "requestWRPermissions");
		// Uses the shared requestCode, so the result reaches the first branch of
		// handlePermissionResult. That branch reports only on read access, since read comes first
		// in this array.
		ActivityCompat.requestPermissions(activity,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
		Log.i("Unity", "requestWRPermissions , after request");
	}
	//权限获取
	public static void requestSinglePermission(Activity context, String permission) {
		Log.i("Unity", "requestPermissions , permission :  " + permission);
		// Shares the storage request code, so the result reports this permission's denied flag as
		// "true" or "false".
		ActivityCompat.requestPermissions(context, new String[] { permission }, requestCode);
		Log.i("Unity", "requestPermissions , after request");
	}

	//判断是否是重新授权之后再次进入
	public static boolean checkAndMarkPermissionAsked(Activity activity, String permissionName)
	{
		// Returns whether this name was marked before, then marks it. The first call for a name
		// returns false and every later call returns true; apply() updates the in-memory value at
		// once.
		SharedPreferences preferences = activity.getSharedPreferences("permissionCheck", Context.MODE_PRIVATE);
		boolean lastRet = preferences.getBoolean(permissionName, false);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(permissionName, true);
		editor.apply();
		return lastRet;
	}
	//检测存储权限
	public static boolean needShowStorageRationale(Activity activity) {
		boolean isPermissionCheckInit = false;

		boolean readPermsionDenied = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
		boolean writePermsionDenied = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
		boolean readAskedBefore = ActivityCompat
				.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean writeAskedBefore = ActivityCompat.shouldShowRequestPermissionRationale(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean needDeny = readPermsionDenied || writePermsionDenied;
		boolean needAskedBefore = readAskedBefore || writeAskedBefore;
		// Marking read storage as asked is a side effect, so the first call of this method itself
		// counts as the first ask.
		boolean tempCheckKey = checkAndMarkPermissionAsked(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
		isPermissionCheckInit = !tempCheckKey && needDeny;
		// On the first check, this is true if either storage permission is denied. Afterwards it
		// is true only if one is denied and the system would also show a rationale.
		boolean needShow = isPermissionCheckInit || (tempCheckKey && needDeny && needAskedBefore);
		Log.i("Unity", "needShowWRConfirmWin , needShow :  " + needShow);
		return needShow;
	}
	//判断动态权限是否开启

	public static boolean isPermissionGranted(String permission)
	{
		boolean isGranted = false;
		// Below API 23 this method and shouldShowRationale both return false without querying
		// anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isGranted = GameActivity.activity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
		return isGranted;
	}

	public static boolean shouldShowRationale(String permission)
	{
		boolean show = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			show = GameActivity.activity().shouldShowRequestPermissionRationale(permission);
		}
		return show;
	}
	//打开安装未知来源权限
	public static void openUnknownSourcesSettings(Activity activity){
		try{
			Intent intent;
			// From API 26 (O) this opens the per-app unknown-sources screen for this package;
			// earlier versions get the general security settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
			} else {
				intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
			}
			activity.startActivity(intent);
		}catch (Exception e)
		{
			// Any failure to start the screen falls back to the app details screen before logging.
			openAppSettings(activity);
			Log.e("Unity",e.getMessage());
		}
	}
	//打开权限设置界面
	public static void openAppSettings(Activity activity){
		try {
			// Opens this app's details screen, where the user can change its permissions; failures
			// are only logged.
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e("Unity",e.getMessage());
		}
	}
	//打开消息通知通道设置
	public static void openNotificationSettings(Activity activity) {
		try{
			Intent notificationIntent = new Intent();
			notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			// API 26 and up take the package through the Settings extras, while API 21 to 25 use
			// the "app_package" and "app_uid" extras.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
				notificationIntent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
				notificationIntent.putExtra("app_package", activity.getPackageName());
				notificationIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
			} else {
				// Below API 21, only one device model gets a modified intent. On every other
				// device, app settings is opened here, and the notification intent below is still
				// started.
				if ("MI 6".equals(Build.MODEL))
				{
					notificationIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					notificationIntent.setData(uri);
					notificationIntent.setAction("com.android.settings/.SubSettings");
				}
				else
				{
					openAppSettings(activity);
				}
			}
			activity.startActivity(notificationIntent);
		}
		catch (Exception e)
		{
			// Any failure to start the notification screen falls back to the app details screen.
			e.printStackTrace();
			openAppSettings(activity);
		}
	}
	//判断是否拒绝权限
	public static boolean isPermissionDisabled(Activity activity,String permission)
	{
		try{
			// Two names get special handling. NOTIFICATION checks whether notifications are
			// enabled, and REQUEST_INSTALL_PACKAGES checks install permission on API 26 and up;
			// earlier versions fall through to false.
			if (permission.equals("android.permission.NOTIFICATION")) {
				return !NotificationManagerCompat.from(activity).areNotificationsEnabled();
			} else if (permission.equals("android.permission.REQUEST_INSTALL_PACKAGES")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					return !activity.getPackageManager().canRequestPackageInstalls();
				}

			} else {
				return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED;
			}
			return false;
		}catch(Exception e)
		{
			Log.e("Unity",e.getMessage());
		}
		// Reached only after an exception, so an error counts as disabled.
		return true;
	}

	public static boolean isPermissionRefused(Activity activity,String permission)
	{
		// The return value is just whether the permission is currently denied.
		boolean isVoicePermissionRefuse = ContextCompat.checkSelfPermission(activity,permission)
				== PackageManager.PERMISSION_DENIED;
		Log.i("Unity", "isVoicePermissionRefuse");
		if (isVoicePermissionRefuse) {
			boolean needTips = ActivityCompat
					.shouldShowRequestPermissionRationale(activity, permission);
		}
		return isVoicePermissionRefuse;
	}

}
