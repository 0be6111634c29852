/*
 * model and version default from android.os.Build, and os stays mutable so configure can set it.
 */
package com.lorvanor.sdk

data class  Device(
    var os: OS = OS.ANDROID,
    val uuid: String = "",
    val model: String = android.os.Build.MODEL,
    val version: String = android.os.Build.VERSION.RELEASE
)
