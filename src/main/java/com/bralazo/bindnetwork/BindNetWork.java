/*
 * Lets a Unity player pin native sockets to Wi-Fi or cellular. StartNetworkListener caches the
 * Unity activity, builds one callback per transport and requests an internet-capable network of
 * each kind. The callbacks store the granted Network in volatile fields and clear it on loss, and
 * BindSocketToNetwork later binds a descriptor to whichever stored network the caller picks. Every
 * event and bind result goes back to Unity as a JSON string through callUnity. Test,
 * RegisterNetworkListener and StopNetworkListener read the cached activity directly, so
 * StartNetworkListener (or getActivity) must run before them.
 */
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

public class BindNetWork {
    /**
     * Callback fields are set by StartNetworkListener before registration and nulled by
     * StopNetworkListener; a non-null value means the callback may still be registered.
     */
    public ConnectivityManager.NetworkCallback m_cellularCallback = null;
    /**
     * Network fields are written on the callback thread and read by BindSocketToNetwork, hence
     * volatile. Each is null until onAvailable fires, and again after onLost, onUnavailable or
     * StopNetworkListener.
     */
    public volatile Network m_cellularNetwork = null;
    public ConnectivityManager.NetworkCallback m_wifiCallback = null;
    public volatile Network m_wifiNetwork = null;

    /**
     * Reflection handles to the Unity player class and its static send method, resolved on the
     * first callUnity and reused afterwards.
     */
    private Class<?> _unityClass;
    private Method _unitySendMsg;
    /**
     * Filled by getActivity; stays null until that runs, and the methods that call
     * getSystemService on it depend on that.
     */
    private Activity _unityActivity;

    /**
     * Reads the static currentActivity field of UnityPlayer by reflection; the object passed to
     * get is ignored for a static field. Lookup failures are swallowed and null is returned, and a
     * null result is looked up again on the next call.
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

    /**
     * Sends one JSON report per network from getAllNetworks holding its NetworkInfo text, then a
     * final report with the connected flags of the legacy mobile and Wi-Fi types.
     */
    public void Test(){
        ConnectivityManager manager = (ConnectivityManager) _unityActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        Network[] nets = manager.getAllNetworks();
        if(nets != null && nets.length > 0){
            for (Network net : nets){
                HashMap report = new HashMap();
                NetworkInfo netInfo = manager.getNetworkInfo(net);
                report.put("-------------", "");
                report.put("NetInfo.toString",netInfo.toString());
                callUnity("AndroidTool","OnNetworkStatusMessage",new JSONObject(report).toString());
            }
        }

        HashMap report = new HashMap(); // 网络可用状态
        NetworkInfo mobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The null checks make a missing network type report false rather than throw.
        report.put("mMobileNetworkInfo.isConnected", mobileNetworkInfo != null && mobileNetworkInfo.isConnected());
        report.put("wifiNetworkInfo.isConnected", wifiNetworkInfo != null && wifiNetworkInfo.isConnected());
        callUnity("AndroidTool","OnNetworkStatusMessage",new JSONObject(report).toString());
    }

    /**
     * Logs every message first, then invokes the static UnitySendMessage(gameObject, method,
     * argument); the receiver given to invoke is ignored for a static method. Returns false when
     * the class or method cannot be found or the call throws, so outside a Unity player callers
     * get false rather than an exception.
     */
    boolean callUnity(String gameObjectName, String functionName, String args) {
        Log.i("BindNetwork", String.format("callUnity, gameObjectName=%s, functionName=%s, args=%s", gameObjectName, functionName, args));

        try {

            // Resolved once; _unityClass is set in the same step, so both are present from then
            // on.
            if(_unitySendMsg == null){
                _unityClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unitySendMsg = _unityClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            }
            _unitySendMsg.invoke(_unityClass, gameObjectName, functionName, args);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

    /**
     * Returns true once both requests are placed. Any exception becomes an OnNetworkStatusMessage
     * report with isWifi false and the exception text, and false is returned.
     */
    public boolean StartNetworkListener() {
        getActivity();
        Log.i("BindNetwork", "StartNetworkListener");
        try {
            // Both callbacks are built first because RegisterNetworkListener reads them from the
            // fields. Wi-Fi is registered before cellular, so a failure on the cellular request
            // leaves the Wi-Fi request live and still reachable through m_wifiCallback for
            // StopNetworkListener.
            m_wifiCallback = CreateNetworkCallback(true);
            m_cellularCallback = CreateNetworkCallback(false);
            RegisterNetworkListener(true);
            RegisterNetworkListener(false);
        } catch (Exception e) {
            HashMap report = new HashMap();
            report.put("isWifi", "false");
            report.put("message", "StartNetworkListener Failed:" + e.toString());
            callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            return false;
        }
        return true;
    }

    /**
     * Unregisters each live callback once and drops its stored network, so BindSocketToNetwork
     * takes its null-network path until listening starts again. A second call finds both fields
     * null and only does the service lookup.
     */
    public void StopNetworkListener() {
        Log.i("BindNetwork", "StopNetworkListener");
        ConnectivityManager connectivityManager = (ConnectivityManager) _unityActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        if (this.m_wifiCallback != null) {
            connectivityManager.unregisterNetworkCallback(this.m_wifiCallback);
            this.m_wifiCallback = null;
            this.m_wifiNetwork = null;
        }
        if (this.m_cellularCallback != null) {
            connectivityManager.unregisterNetworkCallback(this.m_cellularCallback);
            this.m_cellularCallback = null;
            this.m_cellularNetwork = null;
        }

    }

    /**
     * Asks ConnectivityManager for a network with the chosen transport and the internet
     * capability; requestNetwork keeps the request open and delivers results to the stored
     * callback until it is unregistered. The Boolean is unboxed in the ternaries, so null throws
     * NullPointerException, which StartNetworkListener turns into a failure report.
     */
    public void RegisterNetworkListener(Boolean isWifi) {
        ConnectivityManager connectivityManager = (ConnectivityManager) _unityActivity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addTransportType(isWifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest networkRequest = requestBuilder.build();
        ConnectivityManager.NetworkCallback networkCallback = isWifi ? this.m_wifiCallback : this.m_cellularCallback;
        connectivityManager.requestNetwork(networkRequest, networkCallback);
    }

    public ConnectivityManager.NetworkCallback CreateNetworkCallback(final boolean isWifi) {
        // One report map is captured per callback: isWifi is fixed here and message is overwritten
        // on each event. Every JSON sent therefore carries isWifi plus the latest event, e.g.
        // {"isWifi":"true","message":"onLost"}.
        HashMap report = new HashMap();
        report.put("isWifi", isWifi ? "true" : "false");
        return new ConnectivityManager.NetworkCallback() {
            // Storing the network here is what lets BindSocketToNetwork succeed for this
            // transport.
            public void onAvailable(final Network network) {
                if (isWifi) {
                    BindNetWork.this.m_wifiNetwork = network;
                } else {
                    BindNetWork.this.m_cellularNetwork = network;
                }
                report.put("message", "onAvailable");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }

            public void onBlockedStatusChanged(Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                report.put("message", "onBlockedStatusChanged");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }

            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                // The full capabilities text goes into the message, not just the event name.
                String capabilitiesToString = networkCapabilities.toString();
                report.put("message", "onCapabilitiesChanged:" + capabilitiesToString);
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }

            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                report.put("message", "onLinkPropertiesChanged");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }

            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                report.put("message", "onLosing");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }

            public void onLost(Network network) {
                super.onLost(network);
                // onLost and onUnavailable clear the stored network, so later binds for this
                // transport report the null case.
                if (isWifi) {
                    BindNetWork.this.m_wifiNetwork = null;
                } else {
                    BindNetWork.this.m_cellularNetwork = null;
                }
                report.put("message", "onLost");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }

            public void onUnavailable() {
                super.onUnavailable();
                if (isWifi) {
                    BindNetWork.this.m_wifiNetwork = null;
                } else {
                    BindNetWork.this.m_cellularNetwork = null;
                }
                report.put("message", "onUnavailable");
                BindNetWork.this.callUnity("AndroidTool", "OnNetworkStatusMessage", new JSONObject(report).toString());
            }
        };
    }

    /**
     * fd is a native socket descriptor and networkType picks the network: 1 means Wi-Fi, 2 means
     * cellular. For those two values every path sends exactly one OnBindNetworkResult
     * report. The report includes both ints, e.g. "paramInt1 = 57, paramInt2 = 1".
     */
    public boolean BindSocketToNetwork(int fd, int networkType) {
        Log.i("BindNetwork", "BindSocketToNetwork");
        // The FileDescriptor starts empty and gets its number only through the reflective write in
        // the chosen branch.
        FileDescriptor fileDescriptor = new FileDescriptor();
        HashMap<String, String> report = new HashMap<String, String>();
        report.put("paramInts", String.format("paramInt1 = %d, paramInt2 = %d",  fd, networkType));

        if (networkType == 1) {
            try {
                // wrap the native socket fd in a FileDescriptor through its private field
                Field descriptorField = FileDescriptor.class.getDeclaredField("descriptor");
                // getDeclaredField, setAccessible and setInt can throw. Any such exception, like
                // an IOException from bindSocket, lands in the catch and is reported as a failure
                // with its text.
                descriptorField.setAccessible(true);
                descriptorField.setInt(fileDescriptor, fd);
                // The network is read after the fd is written; it is non-null only between
                // onAvailable and a loss or StopNetworkListener.
                if (this.m_wifiNetwork == null) {
                    //WIFI为空
                    Log.e("BindNetwork", "this.m_wifiNetwork is null!");
                    report.put("WifiNetwork bind feild:", "this.m_wifiNetwork==null");
                    callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(report).toString());
                    return false;
                }else{
                    // bindSocket sends this socket's traffic over the Wi-Fi network whatever the
                    // system default network is.
                    this.m_wifiNetwork.bindSocket(fileDescriptor);
                    Log.i("BindNetwork", String.format("Cellular net bind success: fd=%d, type=%d",  fd, networkType));
                    //WIFI绑定成功
                    report.put("WifiNetwork bind Success", "");
                    callUnity("AndroidTool", "OnBindNetworkResult",new JSONObject(report).toString());
                    return true;
                }
            } catch (Exception e) {
                Log.e("BindNetwork", String.format("wifi net bind feild: paramInt1=%d, msg=%s", fd, e.getMessage()));
                e.printStackTrace();
                //WIFI绑定失败
                report.put("WifiNetwork bind feild:", String.format("%s", e.toString()));
                callUnity("AndroidTool", "OnBindNetworkResult",new JSONObject(report).toString());
                return false;
            }
        } else if (networkType == 2) {
            try {
                // Same reflective wrap as the Wi-Fi branch; the report keys differ so Unity can
                // tell the transports apart.
                Field descriptorField = FileDescriptor.class.getDeclaredField("descriptor");
                descriptorField.setAccessible(true);
                descriptorField.setInt(fileDescriptor, fd);
                if (this.m_cellularNetwork == null) {
                    //移动网络为空
                    Log.e("BindNetwork", "this.m_cellularNetwork is null!");
                    report.put("cellular bind feild:", "this.m_cellularNetwork==null");
                    callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(report).toString());
                    return false;
                }else {
                    this.m_cellularNetwork.bindSocket(fileDescriptor);
                    Log.i("BindNetwork", String.format("Cellular net bind success: fd=%d, type=%d",  fd, networkType));
                    //移动网络绑定成功
                    report.put("CellularNetwork bind Success!", "");
                    callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(report).toString());
                    return true;
                }
            } catch (Exception e) {
                Log.e("BindNetwork", String.format("Cellular net bind feild: %s", e.getMessage()));
                e.printStackTrace();
                //移动网络绑定失败
                report.put("cellularNetwork bind feild:", String.format("%s", e.toString()));
                callUnity("AndroidTool", "OnBindNetworkResult", new JSONObject(report).toString());
                return false;
            }
        }

        // Any other networkType returns false without sending a report.
        return false;
    }
}
