/*
 * Extension functions on GCCore that take a Context: one loads the SDK's local config from the app
 * assets, the other returns the device's ANDROID_ID.
 */
package com.lorvanor.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.IOException
import java.io.InputStream
import java.io.StringReader

/**
 * Reads gocross-sdk.json from the app assets; if it can't be opened, read or parsed, LocalConfig()
 * defaults are used.
 */
internal fun GCCore.readConfig(context: Context): LocalConfig {
    var config: LocalConfig

    try {
        val inputStream: InputStream = context.assets.open("gocross-sdk.json")

        // The buffer is sized by available() on the asset stream.
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()

        // Decodes with the platform default charset, which is UTF-8 on Android.
        val jsonAsString = String(buffer)

        val parser = Klaxon().parser(LocalConfig::class)
        val json = parser.parse(StringReader(jsonAsString)) as JsonObject
        // If Klaxon yields null, this cast throws and the generic catch below falls back to
        // LocalConfig().
        config = Klaxon().fromJsonObject(json, LocalConfig::class.java, LocalConfig::class) as LocalConfig
    }
    catch (exception: IOException) {
        exception.printStackTrace()

        config = LocalConfig()
    }
    catch (exception: Exception) {
        config = LocalConfig()
    }

    return config
}

@SuppressLint("HardwareIds")
internal fun GCCore.getDeviceId(context: Context): String {
    // The HardwareIds suppression above covers this read of ANDROID_ID.
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
