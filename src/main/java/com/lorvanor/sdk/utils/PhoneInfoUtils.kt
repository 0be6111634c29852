/*
 * Resolves the device's country code and advertising ID, caching both through PreferenceUtils
 * under gc_region and gc_gaid so later calls reuse them. PreferenceUtils.init must have run first.
 * getCountryCode works through a fallback chain on the calling thread and may block on a
 * synchronous HTTP request. getGAID publishes any cached ID to GCCore.gaid at once, then refreshes
 * it on a background thread.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.CountryRequest
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object PhoneInfoUtils {

    @Throws(InterruptedException::class)
    fun getCountryCode(context: Context): String {
        // A cached value wins, and only a null or empty one triggers the lookup chain.
        var regionCode = PreferenceUtils.getString("gc_region")
        if (regionCode.isNullOrEmpty()) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The sources are tried in order: network country, then the ip-api.com lookup, then
            // the SIM country if the SIM is ready, then the first locale's country.
            regionCode = if (!telephonyManager.networkCountryIso.isNullOrBlank()) {
                telephonyManager.networkCountryIso
            } else {
                val params = Http.getSync("http://ip-api.com/json")
                if (params.isNullOrBlank()) {
                    if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                        telephonyManager.simCountryIso
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            context.resources.configuration.locales.get(0).country
                        else
                            context.resources.configuration.locale.country
                    }
                } else {
                    // A parse failure, or a null result making the !! throw, falls back to the
                    // same SIM and locale chain as an empty response.
                    try {
                        val klaxon = Klaxon()
                        val result = klaxon.parse<CountryRequest>(params)
                        result!!.countryCode
                    } catch (e: Exception) {
                        if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
                            telephonyManager.simCountryIso
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                context.resources.configuration.locales.get(0).country
                            else
                                context.resources.configuration.locale.country
                        }
                    }
                }
            }
            // Blank results are not cached, so the next call retries the whole chain.
            if (!regionCode.isNullOrBlank()) {
                PreferenceUtils.setString("gc_region", regionCode)
            }
        }
        // For example, a cached "us" is returned as "US"; a null regionCode here makes the !!
        // throw a NullPointerException.
        return regionCode!!.uppercase()
    }

    fun getGAID(context: Context) {
        try {
            val oldGAID = PreferenceUtils.getString("gc_gaid")
            // The cached ID is published immediately, so GCCore.gaid is set before the background
            // thread finishes.
            if (!oldGAID.isNullOrBlank()) {
                GCCore.gaid = oldGAID
            }

            Thread(Runnable {
                try {
                    // getAdvertisingIdInfo blocks and may not run on the main thread, hence the
                    // separate thread; any failure only logs and leaves the cached ID in place.
                    val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    val gaid = adInfo.id
                    if (!gaid.isNullOrBlank()) {
                        // Ignore zeroed-out placeholder IDs
                        if (oldGAID != gaid && !(gaid.startsWith("000") && gaid.endsWith("000"))) {
                            GCCore.gaid = gaid
                            PreferenceUtils.setString("gc_gaid", gaid)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PhoneInfoUtils", "getGAID: $e")
                }
            }).start()
        } catch (e: Exception) {
            Log.e("PhoneInfoUtils", "getGAID: $e")
        }
    }
}
