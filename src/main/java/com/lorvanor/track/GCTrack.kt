/*
 * Sends SDK lifecycle events to both AppsFlyer and Firebase Analytics. init must run first: it
 * sets up Firebase, initializes and starts AppsFlyer with the configured dev key and a conversion
 * listener, stores the AppsFlyer ID in GCCore, and installs this object as GCCore.event. After
 * that, each override funnels into addLog with a fixed name from GCTrackEvent, and the first-open
 * event comes from the conversion callback rather than from init.
 */
package com.lorvanor.track

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.lorvanor.sdk.EventInterface
import com.lorvanor.sdk.GCCore
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.util.HashMap

object GCTrack: EventInterface {

    /**
     * Assigned only in init, so reading it earlier throws; the try block in addLog catches that.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var isInit = false

    fun init(context: Context, customerUserID: String = "") {
        Log.d("GCTrack","GCTrack isInit: ${isInit}")
        // Repeat calls stop here, so a customerUserID passed after the first completed init is
        // ignored.
        if(isInit){
            return
        }

        // Set before AppsFlyer is wired up because the conversion listener registered next can
        // call firstOpen, which reaches firebaseAnalytics through addLog.
        firebaseAnalytics = Firebase.analytics
        // 监听回调放在 init 中
        AppsFlyerLib.getInstance().init(
            GCCore.localConfig.appsflyerDevKey,
            conversionDataListener,
            context
        )
        // 设置完AF编号后就开始启动AppsFlyer的追踪
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserID)
        Log.d("GCTrack","customerUserID: $customerUserID")
        // Start errors are only logged; init carries on and still marks itself done.
        AppsFlyerLib.getInstance().start(context, GCCore.localConfig.appsflyerDevKey, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                Log.i("GCTrack", "AppsFlyerLib.getInstance().start onSuccess")
            }

            override fun onError(errorCode: Int, errorMessage: String) {
                Log.e("GCTrack", "AppsFlyerLib.getInstance().start onError: ${errorCode}, ${errorMessage}")
            }
        })

        GCCore.appsflyerID = "${AppsFlyerLib.getInstance().getAppsFlyerUID(context)}"
        Log.d("GCTrack","appsflyerID: ${GCCore.appsflyerID}")

        // isInit is set only after every step above, so an exception earlier leaves it false and a
        // later init call runs the whole setup again.
        GCCore.event = this
        isInit = true

        Log.i("GCTrack","GCTrack init OK")
    }

    /**
     * AppsFlyer gets the map unchanged, or null when there are no parameters, while Firebase gets
     * a Bundle with each value turned into text. For example, {level=3, vip=null} becomes
     * level="3" and vip="null"; a null or empty map gives an empty Bundle.
     */
    override fun addLog(map: HashMap<String, out Any?>?, eventType: String) {
        Log.i("GCTrack", "addLog: $eventType")
        AppsFlyerLib.getInstance().logEvent(null, eventType, map as Map<String, Any>?)
        val bundle = Bundle()
        if (map != null) {
            if (map.isNotEmpty()){
                map.keys.forEach {
                    bundle.putString(it, "${map[it]}")
                }
            }
        }
        try {
            firebaseAnalytics.logEvent(eventType, bundle)
        } catch (e:Exception){
            Log.e("GCTrack", "failed: $e")
        }
    }

    /**
     * Reached from onConversionDataSuccess when AppsFlyer reports a first launch, not from init.
     */
    override fun firstOpen() {
        addLog(null, GCTrackEvent.FIRST_OPEN)
    }

    override fun initSDK() {
        addLog(null, GCTrackEvent.INIT_SUCCESS)
    }

    override fun callLogin() {
        addLog(null, GCTrackEvent.CALL_LOGIN)
    }

    /**
     * Like its neighbours, this only picks the GCTrackEvent name. The methods without a map
     * parameter send an empty Bundle to Firebase and null to AppsFlyer.
     */
    override fun loginSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.LOGIN_SUCCESS)
    }

    override fun loginFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.LOGIN_FAILED)
    }

    override fun callBind() {
        addLog(null, GCTrackEvent.CALL_BIND)
    }

    override fun bindSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.BIND_SUCCESS)
    }

    override fun bindFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.BIND_FAILED)
    }

    override fun callUnbind() {
        addLog(null, GCTrackEvent.CALL_UNBIND)
    }

    override fun unbindSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.UNBIND_SUCCESS)
    }

    override fun unbindFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.UNBIND_FAILED)
    }

    override fun payInitSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.PAY_INIT_SUCCESS)
    }

    override fun payInitFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.PAY_INIT_FAILED)
    }

    override fun callPay() {
        addLog(null, GCTrackEvent.CALL_PAY)
    }

    override fun paySuccess() {
        addLog(null, GCTrackEvent.PAY_SUCCESS)
    }

    override fun payFailed() {
        addLog(null, GCTrackEvent.PAY_FAILED)
    }

    override fun callLogout() {
        addLog(null, GCTrackEvent.CALL_LOGOUT)
    }

    override fun logoutSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.LOGOUT_SUCCESS)
    }

    override fun logoutFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.LOGOUT_FAILED)
    }

    override fun callDeleteAccount(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.CALL_DELETE_ACCOUNT)
    }
    override fun deleteAccountSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.DELETE_ACCOUNT_SUCCESS)
    }

    override fun deleteAccountFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.DELETE_ACCOUNT_FAILED)
    }

    override fun callRestoreAccount(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.CALL_RESTORE_ACCOUNT)
    }
    override fun restoreAccountSuccess(map: HashMap<String, out Any?>?) {
        addLog(map, GCTrackEvent.RESTORE_SUCCESS)
    }

    override fun restoreAccountFailed(map: HashMap<String, out Any?>?) {
        addLog(map,GCTrackEvent.RESTORE_FAILED)
    }



    // 辅助类，便于管理 AF 的回调
    private val conversionDataListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {

        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            Log.i("GCTrack", "onConversionDataSuccess: $conversionData")
            if(conversionData!=null){
                // Only a Boolean true matches; a missing key or any other value, even the string
                // "true", skips the event.
                if(conversionData.containsKey("is_first_launch") && conversionData.get("is_first_launch")==true){
                    firstOpen()
                }
            }
        }

        override fun onConversionDataFail(errorMessage: String?) {
            Log.e("GCTrack", "error onConversionDataFail :  $errorMessage")
        }

        // Deep-link attribution data is only logged, one line per key.
        override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {
            conversionData?.forEach {
                Log.i("GCTrack", "onAppOpenAttribution: ${it.key} = ${it.value}")
            }
        }

        override fun onAttributionFailure(errorMessage: String?) {
            Log.e("GCTrack", "error onAttributionFailure :  $errorMessage")
        }
    }

}
