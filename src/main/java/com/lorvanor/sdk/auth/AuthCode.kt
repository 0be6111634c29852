/*
 * Integer codes, one login value and one bind value each for Google, Twitter and Line.
 */
package com.lorvanor.sdk.auth

object AuthCode {
    const val googleLoginCode = 531
    const val googleBindCode = 532

    const val twitterLoginCode = 541
    const val twitterBindCode = 542

    const val lineLoginCode = 551
    const val lineBindCode = 552
}
