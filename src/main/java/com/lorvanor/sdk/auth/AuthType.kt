/*
 * String keys naming login providers; bind and unbind accept only google, facebook and line.
 */
package com.lorvanor.sdk.auth

object AuthType {
    const val guest = "guest"
    const val facebook = "facebook"
    const val google = "google"
    const val line = "line"
    const val twitter = "twitter"
}
