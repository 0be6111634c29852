/*
 * Holds the SDK's process-wide state. init fills it from a Context with local config, device
 * identity, app version, signature info, the AES key and the region. configure then stores the API
 * base URL and channel and runs the signature check. init must come before configure and
 * deviceUUID, because device and the other lateinit fields stay unset until then.
 */
package com.lorvanor.sdk

import android.content.Context
import com.lorvanor.sdk.utils.PhoneInfoUtils
import com.lorvanor.sdk.utils.PreferenceUtils
import com.lorvanor.sdk.utils.SignCheckUtils
import kotlin.system.exitProcess

object GCCore {
    internal lateinit var device: Device
    internal lateinit var appVersion: String
    internal lateinit var apkSignInfo: APKSignInfo
    var apiBaseURL: String? = null

    var event: EventInterface? = null
    internal var localConfig = LocalConfig()

    var appsflyerID: String = ""
    internal var gaid: String = ""
    internal var region: String = ""

    val deviceUUID: String
        get() = device.uuid

    val sdkVersion: String
        get() = "1.4.5"

    fun init(context: Context) {
        PreferenceUtils.init(context)

        this.localConfig = readConfig(context);
        // 以下顺序不要调整
        this.device = getDeviceId(context).let { Device(uuid = it) }
        this.appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        this.apkSignInfo = SignCheckUtils.packageSign(context).let { sign -> APKSignInfo(sign, context.packageName) }
        // Takes the key from localConfig, so readConfig must have run above.
        AESCrypt.init(this.localConfig.key)

        PhoneInfoUtils.getGAID(context)

        this.region = PhoneInfoUtils.getCountryCode(context)
    }

    fun configure(baseUrl: String, channel: OS = OS.ANDROID) {
        this.apiBaseURL = baseUrl
        this.device.os = channel

        // 验证签名的有效性
        SignCheckUtils.checkSign(listener = {
            // 验证成功，可以做一些业务
            GCCore.event?.initSDK()
        }, errorListener = { error ->
            when (error.error) {
                // A bad signature ends the process at once. Every other error is ignored, and
                // initSDK is not sent.
                GCError.InvalidSignature -> {
                    exitProcess(0)
                }
                else -> {
                    // continue
                }
            }
        })
    }
}
