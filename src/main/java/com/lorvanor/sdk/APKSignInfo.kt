/*
 * Pairs the signature string from SignCheckUtils.packageSign with the package name.
 */
package com.lorvanor.sdk

data class APKSignInfo(val signSHA1: String,
                       val pkgName: String
)
