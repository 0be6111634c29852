package com.solbenor.plugins.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.galdavan.ScreenRecordService;
import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.utils.AppStatusUtils;
import com.solbenor.plugins.BatteryReciver;
import com.solbenor.plugins.GoCross.GoCrossBridge;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import app.display.DisplayHelper;
import app.restart.PermissionUtil;
import screenrecord.ScreenRecordManager;

/**
 * The Unity activity and the plug-in's start: sets up what the plug-in's calls rely on and routes
 * activity and permission results to them.
 */
public class GameActivity extends UnityPlayerActivity {
    /**
     * Request code of the screen-capture consent; Unity passes it to ScreenRecordManager.startRecord.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1001;

    private static Application lifecycleApplication;

    private final BatteryReciver batteryReciver = new BatteryReciver();

    private final ServiceConnection recordConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ScreenRecordManager.setService(((ScreenRecordService.LocalBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ScreenRecordManager.setService(null);
        }
    };

    public static Activity activity() {
        return UnityPlayer.currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Unity can call initSdkPayment
        GCCore.INSTANCE.init(this);
        // Once per application: each call adds callbacks, and a second GameActivity would double every report
        if (lifecycleApplication != getApplication()) {
            lifecycleApplication = getApplication();
            AppStatusUtils.INSTANCE.initActivityLifeCycle(lifecycleApplication);
        }
        // The recorder reads the dpi when it is created
        DisplayHelper.initDensity(this);
        bindService(new Intent(this, ScreenRecordService.class), recordConnection, BIND_AUTO_CREATE);
        registerReceiver(batteryReciver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(batteryReciver);
        unbindService(recordConnection);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The projection must be taken inside a foreground service from Android Q on
                startService(new Intent(this, ScreenRecordService.class)
                        .putExtra("code", resultCode)
                        .putExtra("data", data));
            } else {
                ScreenRecordManager.onActivityResult(resultCode, data);
            }
        }
        GoCrossBridge.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(requestCode, permissions, grantResults);
    }
}
