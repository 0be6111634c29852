/*
 * Computes the app's signing-certificate fingerprint and asks the backend to verify it.
 * packageSign reads the first signer through the PackageManager API suited to the SDK level and
 * hashes it. checkSign sends the package name and fingerprint held in GCCore.apkSignInfo as
 * headers to an auth endpoint, then routes the outcome to its two callbacks. checkSign does not
 * call packageSign, so apkSignInfo must be filled beforehand.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.lorvanor.sdk.Errors
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object SignCheckUtils {
    // SHA-1 fingerprint of the signing certificate as colon-separated upper-case hex
    @JvmStatic
    fun packageSign(context: Context): String {
        try {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                ).signatures
            }
            // Only the first signer is hashed; if signatures is null, cert stays null, and the !!
            // below throws a NullPointerException that neither catch handles.
            val cert = if (signatures != null && signatures[0] != null) {
                signatures[0].toByteArray()
            } else {
                null
            }
            val publicKey = MessageDigest.getInstance("SHA1").digest(cert!!)
            val hexString = StringBuffer()
            for (i in publicKey.indices) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "FF" rather than
                // "FFFFFFFF"; single digits get a leading zero, so 0x0A becomes "0A".
                val appendString = Integer.toHexString(0xFF and publicKey[i].toInt()).uppercase(Locale.US)
                if (appendString.length == 1) {
                    hexString.append("0")
                }
                hexString.append(appendString)
                hexString.append(":")
            }
            val result = hexString.toString()
            // Drops the trailing colon, so the 20 SHA-1 bytes give 59 characters, for example
            // "AB:0C:…".
            return result.substring(0, result.length - 1)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only after a caught package-lookup or digest-algorithm failure.
        return ""
    }


    /**
     * Posts an empty body; the success callback receives no response data, and failures reach
     * errorListener as Errors.
     */
    internal fun checkSign(listener: () -> Unit, errorListener: (Errors) -> Unit) {
        val headers = mapOf(
            "APK-PkgName" to GCCore.apkSignInfo.pkgName,
            "APK-SignSHA1" to GCCore.apkSignInfo.signSHA1
        )
        Http.postAPIAsync("/v1/auth/apk_signature", "", headers, {
            listener()
        }, errorListener)
    }
}
