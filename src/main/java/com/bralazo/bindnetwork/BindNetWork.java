package com.bralazo.bindnetwork;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports network events to the Unity object "AndroidTool" through UnitySendMessage.
 * UnitySendMessage is reached by reflection, so nothing here links against UnityPlayer at compile
 * time.
 */
public class BindNetWork {
    public ConnectivityManager.NetworkCallback m_cellularCallback = null;
    public volatile Network m_cellularNetwork = null;
    public ConnectivityManager.NetworkCallback m_wifiCallback = null;
    public volatile Network m_wifiNetwork = null;

    private Class<?> _unityClass;
    private Method _unitySendMsg;
    private Activity _unityActivity;

    /**
     * Caches UnityPlayer.currentActivity on first use. If the lookup fails, the exception is
     * swallowed and null is returned. Methods that read _unityActivity directly depend on
     * StartNetworkListener having run this first.
     */
    Activity getActivity() {
        if(_unityActivity == null) {
            try {
                _unityActivity = (Activity)Class.forName("com.unity3d.player.UnityPlayer")
                        .getDeclaredField("currentActivity")
                        .get(Class.forName("com.unity3d.player.UnityPlayer"));
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

    public void Test(){
        ConnectivityManager manager = (ConnectivityManager) _unityActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Network[] nets = manager.getAllNetworks();
        if(nets != null && nets.length > 0){
            for (Network net : nets){
                HashMap localHashMap = new HashMap();
                NetworkInfo NetInfo = manager.getNetworkInfo(net);
                localHashMap.put("-------------", "");
                localHashMap.put("NetInfo.toString",NetInfo.toString());
                callUnity("AndroidTool","OnNetworkStatusMessage",new JSONObject(localHashMap).toString());
            }
        }

        HashMap localHashMap = new HashMap(); // 网络可用状态
        NetworkInfo mMobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        localHashMap.put("mMobileNetworkInfo.isConnected", mMobileNetworkInfo != null && mMobileNetworkInfo.isConnected());
        localHashMap.put("wifiNetworkInfo.isConnected", wifiNetworkInfo != null && wifiNetworkInfo.isConnected());
        callUnity("AndroidTool","OnNetworkStatusMessage",new JSONObject(localHashMap).toString());
    }

    /**
     * Returns false when the Unity classes are absent or the call throws. The method handle is
     * looked up once and then reused.
     */
    boolean callUnity(String gameObjectName, String functionName, String args) {
        Log.i("BindNetwork", String.format("callUnity, gameObjectName=%s, functionName=%s, args=%s", gameObjectName, functionName, args));

        try {

            if(_unitySendMsg == null){
                _unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unitySendMsg = _unityClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            }
            // UnitySendMessage is static, so the receiver argument to invoke is ignored.
            _unitySendMsg.invoke(_unityClass, gameObjectName, functionName, args);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

    /**
     * Order matters here: the activity must be resolved first, then both callbacks created, then
     * registered. Registration reads the callback fields. Any failure sends one report with isWifi
     * "false" and returns false.
     */
    public boolean StartNetworkListener() {
        getActivity();
        Log.i("BindNetwork", "StartNetworkListener");
        try {
            m_wifiCallback = CreateNetworkCallback(true);
            m_cellularCallback = CreateNetworkCallback(false);
            RegisterNetworkListener(true);
            RegisterNetworkListener(false);
        } catch (Exception e) {
            HashMap localHashMap = new HashMap();
            localHashMap.put("isWifi", "false");
            localHashMap.put("message", "StartNetworkListener Failed:" + e.toString());
            callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            return false;
        }
        return true;
    }

    /**
     * Unregisters both callbacks and forgets both networks. Because the fields are nulled, a
     * second call does nothing.
     */
    public void StopNetworkListener() {
        Log.i("BindNetwork", "StopNetworkListener");
        ConnectivityManager localConnectivityManager = (ConnectivityManager) _unityActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (this.m_wifiCallback != null) {
            localConnectivityManager.unregisterNetworkCallback(this.m_wifiCallback);
            this.m_wifiCallback = null;
            this.m_wifiNetwork = null;
        }
        if (this.m_cellularCallback != null) {
            localConnectivityManager.unregisterNetworkCallback(this.m_cellularCallback);
            this.m_cellularCallback = null;
            this.m_cellularNetwork = null;
        }

    }

    /**
     * true selects Wi-Fi and false selects cellular. requestNetwork keeps the matching transport
     * up even when it is not the default network, so Wi-Fi and cellular can both be held at once.
     */
    public void RegisterNetworkListener(Boolean paramBoolean) {
        ConnectivityManager localConnectivityManager = (ConnectivityManager) _unityActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder localBuilder1 = new NetworkRequest.Builder();
        int i;
        if (paramBoolean == true) {
            i = NetworkCapabilities.TRANSPORT_WIFI;
        } else {
            i = NetworkCapabilities.TRANSPORT_CELLULAR;
        }
        localBuilder1.addTransportType(i);
        localBuilder1.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest localNetworkRequest1 = localBuilder1.build();
        // Uses the callback stored by CreateNetworkCallback, so that must have been called for
        // this transport first.
        ConnectivityManager.NetworkCallback localNetworkCallback = paramBoolean == true ? this.m_wifiCallback : this.m_cellularCallback;
        localConnectivityManager.requestNetwork(localNetworkRequest1, localNetworkCallback);
    }

    /**
     * Each callback owns one map whose isWifi entry never changes. Each event overwrites
     * "message", so every report carries isWifi plus only the latest event name.
     */
    public ConnectivityManager.NetworkCallback CreateNetworkCallback(final boolean paramBoolean) {
        HashMap localHashMap = new HashMap();
        String str;
        if (paramBoolean == true) {
            str = "true";
        } else {
            str = "false";
        }
        localHashMap.put("isWifi", str);
        return new ConnectivityManager.NetworkCallback() {
            // The network saved here is the one BindSocketToNetwork binds sockets to.
            public void onAvailable(final Network paramNetwork) {
                if (paramBoolean == true) {
                    BindNetWork.this.m_wifiNetwork = paramNetwork;
                } else {
                    BindNetWork.this.m_cellularNetwork = paramNetwork;
                }
                localHashMap.put("message", "onAvailable");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }

            public void onBlockedStatusChanged(Network paramAnonymousNetwork, boolean paramAnonymousBoolean) {
                super.onBlockedStatusChanged(paramAnonymousNetwork, paramAnonymousBoolean);
                localHashMap.put("message", "onBlockedStatusChanged");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }

            public void onCapabilitiesChanged(Network paramAnonymousNetwork, NetworkCapabilities paramAnonymousNetworkCapabilities) {
                super.onCapabilitiesChanged(paramAnonymousNetwork, paramAnonymousNetworkCapabilities);
                String capabilitiesToString = paramAnonymousNetworkCapabilities.toString();
                localHashMap.put("message", "onCapabilitiesChanged:" + capabilitiesToString);
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }

            public void onLinkPropertiesChanged(Network paramAnonymousNetwork, LinkProperties paramAnonymousLinkProperties) {
                super.onLinkPropertiesChanged(paramAnonymousNetwork, paramAnonymousLinkProperties);
                localHashMap.put("message", "onLinkPropertiesChanged");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }

            public void onLosing(Network paramAnonymousNetwork, int paramAnonymousInt) {
                super.onLosing(paramAnonymousNetwork, paramAnonymousInt);
                localHashMap.put("message", "onLosing");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }

            // Clearing the field makes later binds report "==null" instead of binding to a network
            // that has gone.
            public void onLost(Network paramAnonymousNetwork) {
                super.onLost(paramAnonymousNetwork);
                if (paramBoolean == true) {
                    BindNetWork.this.m_wifiNetwork = null;
                } else {
                    BindNetWork.this.m_cellularNetwork = null;
                }
                localHashMap.put("message", "onLost");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }

            public void onUnavailable() {
                super.onUnavailable();
                if (paramBoolean == true) {
                    BindNetWork.this.m_wifiNetwork = null;
                } else {
                    BindNetWork.this.m_cellularNetwork = null;
                }
                localHashMap.put("message", "onUnavailable");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(localHashMap).toString());
            }
        };
    }

    /**
     * paramInt1 is a native socket descriptor and paramInt2 picks the network: 1 means Wi-Fi, 2
     * means cellular. For those two values every path sends exactly one OnBindNetworkResult
     * report. The report includes both ints, e.g. "paramInt1 = 57, paramInt2 = 1".
     */
    public boolean BindSocketToNetwork(int paramInt1, int paramInt2) {
        Log.i("BindNetwork", "BindSocketToNetwork");
        FileDescriptor localFileDescriptor = new FileDescriptor();
        HashMap<String, String> localHashMap = new HashMap<String, String>();
        localHashMap.put("paramInts", String.format("paramInt1 = %d, paramInt2 = %d",  paramInt1, paramInt2));

        if (paramInt2 == 1) {
            try {
                // wrap the native socket fd in a FileDescriptor through its private field
                Field localField2 = FileDescriptor.class.getDeclaredField("descriptor");
                localField2.setAccessible(true);
                localField2.setInt(localFileDescriptor, paramInt1);
                // The descriptor is filled in before this check, but nothing is bound when no
                // Wi-Fi network has been seen.
                if (this.m_wifiNetwork == null) {
                    //WIFI为空
                    Log.e("BindNetwork", "this.m_wifiNetwork is null!");
                    localHashMap.put("WifiNetwork bind feild:", "this.m_wifiNetwork==null");
                    callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(localHashMap).toString());
                    return false;
                }else{
                    this.m_wifiNetwork.bindSocket(localFileDescriptor);
                    Log.i("BindNetwork", String.format("Cellular net bind success: fd=%d, type=%d",  paramInt1, paramInt2));
                    //WIFI绑定成功
                    localHashMap.put("WifiNetwork bind Success", "");
                    callUnity("AndroidTool", "OnBindNetworkResult",new JSONObject(localHashMap).toString());
                    return true;
                }
            } catch (Exception e) {
                Log.e("BindNetwork", String.format("wifi net bind feild: paramInt1=%d, msg=%s", paramInt1, e.getMessage()));
                e.printStackTrace();
                //WIFI绑定失败
                localHashMap.put("WifiNetwork bind feild:", String.format("%s", e.toString()));
                callUnity("AndroidTool", "OnBindNetworkResult",new JSONObject(localHashMap).toString());
                return false;
            }
        } else if (paramInt2 == 2) {
            try {
                Field localField1 = FileDescriptor.class.getDeclaredField("descriptor");
                localField1.setAccessible(true);
                localField1.setInt(localFileDescriptor, paramInt1);
                if (this.m_cellularNetwork == null) {
                    //移动网络为空
                    Log.e("BindNetwork", "this.m_cellularNetwork is null!");
                    localHashMap.put("cellular bind feild:", "this.m_cellularNetwork==null");
                    callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(localHashMap).toString());
                    return false;
                }else {
                    this.m_cellularNetwork.bindSocket(localFileDescriptor);
                    Log.i("BindNetwork", String.format("Cellular net bind success: fd=%d, type=%d",  paramInt1, paramInt2));
                    //移动网络绑定成功
                    localHashMap.put("CellularNetwork bind Success!", "");
                    callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(localHashMap).toString());
                    return true;
                }
            } catch (Exception e) {
                Log.e("BindNetwork", String.format("Cellular net bind feild: %s", e.getMessage()));
                e.printStackTrace();
                //移动网络绑定失败
                localHashMap.put("cellularNetwork bind feild:", String.format("%s", e.toString()));
                callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(localHashMap).toString());
                return false;
            }
        }

        // Any other type value returns false without sending a report.
        return false;
    }
}
